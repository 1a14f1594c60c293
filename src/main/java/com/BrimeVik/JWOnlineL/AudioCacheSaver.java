/*
 * Each request writes one map to a cache file. onStartCommand first shows the notification.
 * onHandleIntent then finds the map in AudioCacheService's registry by file name and writes it. A
 * local SAVED or ERROR broadcast then carries the file name back. writeFile and createNotification
 * are shared with AudioCacheUpdater, which writes under the same class lock and shows the same
 * notification.
 */
package com.BrimeVik.JWOnlineL;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a cache file's name to that file of the
 * app's files. It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService
{
   private static final String BROADCAST_SAVED =
   "com.BrimeVik.JWOnlineL.AudioCacheSaver.broadcast.SAVED",

   BROADCAST_ERROR =
   "com.BrimeVik.JWOnlineL.AudioCacheSaver.broadcast.ERROR",

   EXTRA_FILENAME = "com.BrimeVik.JWOnlineL.extra.FILENAME",

   // the channel AudioCacheService shows its downloads in
   NOTIFICATION_CHANNEL = "audio_cache";

   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // a service started with startForegroundService must call startForeground promptly
      this.startForeground(R.id.audio_cache_saver_notification, createNotification(this));
      // IntentService then queues the intent for onHandleIntent on its worker thread. It stops
      // itself once the queue is empty, which also removes the foreground notification.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String file = intent.getStringExtra(EXTRA_FILENAME);
      AudioCacheMap map = AudioCacheService.findCacheMap(file);

      String result = BROADCAST_SAVED;
      try
      {
         // A missing map counts as a failed write, so the caller hears ERROR rather than SAVED.
         if (map == null) throw new IOException("No cache map for " + file);
         writeFile(this, file, map);
      }
      catch (IOException e)
      {
         result = BROADCAST_ERROR;
      }

      Intent broadcast = new Intent(result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, file);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }

   /**
    * Writes the map to the cache file through a temporary file, so a failed write leaves the old
    * file whole. Writes of the saver and the updater take turns.
    */
   static synchronized void writeFile(Context context, String file, AudioCacheMap map) throws IOException
   {
      File target = context.getFileStreamPath(file);
      // The temporary file sits beside the target as "name.tmp", so the rename stays inside one
      // directory.
      File temp = new File(target.getPath() + ".tmp");
      // A leftover "name.tmp" from an earlier write is truncated and reused.
      FileOutputStream out = new FileOutputStream(temp);
      try
      {
         map.writeTo(out);
      }
      finally
      {
         // The stream is closed before the rename so the file being renamed holds the complete
         // write.
         out.close();
      }
      // When writeTo throws, the exception leaves before this point and the target stays
      // untouched. When the rename fails, the temporary file is removed and the old target stays
      // as it was.
      if (!temp.renameTo(target))
      {
         temp.delete();
         throw new IOException("Unable to replace " + target);
      }
   }

   // the notification the cache's foreground services show while they write a cache file
   static Notification createNotification(Context context)
   {
      // Channels exist only from API 26. Creating the same channel again on later calls adds no
      // second channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
         manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
            context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
      }
      // Below API 26, the builder ignores the channel id.
      return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
         .setContentTitle(context.getString(R.string.audio_cache_saving))
         .setCategory(Notification.CATEGORY_SERVICE)
         .setSmallIcon(android.R.drawable.stat_notify_sync)
         .setOngoing(true)
         .setShowWhen(false)
         .build();
   }
}
