/*
 * Handles SET_DOWNLOADED requests in the foreground. Each request takes the cache file's
 * registered map, or else reads the file, or else starts an empty map. It then marks the key as
 * downloaded at the given path and writes the file through AudioCacheSaver.writeFile. A local
 * SAVED or ERROR broadcast follows with all of the request's extras copied in. Intents with any
 * other action are ignored and get no reply.
 */
package com.BrimeVik.JWOnlineL;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one: the file's
 * registered map, or else the file itself, gets the entry as downloaded, and the file is saved.
 */
public class AudioCacheUpdater extends IntentService
{
   private static final String ACTION_SET_DOWNLOADED =
   "com.BrimeVik.JWOnlineL.AudioCacheUpdater.action.SET_DOWNLOADED",

   BROADCAST_SAVED =
   "com.BrimeVik.JWOnlineL.AudioCacheUpdater.broadcast.SAVED",

   BROADCAST_ERROR =
   "com.BrimeVik.JWOnlineL.AudioCacheUpdater.broadcast.ERROR",

   EXTRA_KEY = "com.BrimeVik.JWOnlineL.extra.KEY",

   EXTRA_PATH = "com.BrimeVik.JWOnlineL.extra.PATH";

   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // a service started with startForegroundService must call startForeground promptly
      this.startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

      String file = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
      String key = intent.getStringExtra(EXTRA_KEY);
      String path = intent.getStringExtra(EXTRA_PATH);

      String result = BROADCAST_SAVED;
      try
      {
         if (file == null || file.length() == 0) throw new IOException("No cache file");
         AudioCacheMap map = AudioCacheService.findCacheMap(file);
         if (map == null)
         {
            try
            {
               // A map read here is never registered, so it serves this one write and is then
               // dropped.
               map = AudioCacheLoader.readFile(this, file);
            }
            catch (FileNotFoundException e)
            {
               // a file not written yet starts empty
               map = new AudioCacheMap(null);
            }
         }

         // Path, flag and status are set in this order. If the map is a registered one with a
         // status listener, a changed status is reported to it.
         map.setPath(key, path);
         map.setDownloaded(key, true);
         map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
         // Any IOException here, such as a failed rename, becomes ERROR below.
         AudioCacheSaver.writeFile(this, file, map);
      }
      catch (IOException e)
      {
         result = BROADCAST_ERROR;
      }

      // the reply carries the download's extras, AUTOPLAY and AUTOPLAY_INTENT among them
      Intent broadcast = new Intent(result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The request's extras are copied in, so the receiver finds the file name, KEY and PATH
      // under the same keys as in the request.
      broadcast.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
