/*
 * Work runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * three extras. copyToSoundFolder writes the audio to public storage through openAudio,
 * addToMediaStore registers the copy, and a non-null media store URI is set as the default.
 * Whatever happens, one local broadcast is sent at the end.
 */
package com.BrimeVik.JWOnlineL;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an item the phone's ringtone, notification or alarm sound: its audio is copied to the
 * storage folder of that kind of sound, added to the media store and set as the default. Ends
 * with the local broadcast RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
   static final String PREFIX = "com.BrimeVik.JWOnlineL.SetRingtoneService.";
   static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
   // The asset folder of the item's playlist.
   static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
   // RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
   static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
   static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
   static final String BROADCAST_ERROR = PREFIX + "ERROR";

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null)
         return;
      AudioItem item = (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      // A missing type falls back to the ringtone slot.
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
      // action starts as the error broadcast and changes only after the default was set. A null
      // item, a live stream, a thrown exception or a null insert therefore all report ERROR.
      String action = BROADCAST_ERROR;
      try {
         // Live streams are never copied; they end as ERROR.
         if ((item != null) && !item.isLiveStream()) {
            File file = copyToSoundFolder(item, folder, type);
            Uri soundUri = addToMediaStore(file, item, type);
            if (soundUri != null) {
               RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
               action = BROADCAST_RINGTONE_SET;
            }
         }
      }
      catch (IOException | RuntimeException e) {
         // IOException covers storage and network failures, and RuntimeException covers any
         // runtime failure from the media store or settings calls. Both are printed and end as
         // ERROR.
         e.printStackTrace();
      }
      Intent result = new Intent(action);
      // A receiver's filter must list CATEGORY_DEFAULT for this intent to match it.
      result.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
   }

   private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
      // For example, type 2 (TYPE_NOTIFICATION) picks DIRECTORY_NOTIFICATIONS. Any value that is
      // neither notification nor alarm, including an unknown one, picks DIRECTORY_RINGTONES.
      String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
         : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      // An existing folder is used as it is. A missing folder that mkdirs cannot create aborts the
      // copy with an IOException.
      if (!dir.isDirectory() && !dir.mkdirs())
         throw new IOException("Cannot create " + dir);
      // The file is named after the URI's last path segment, so a URI ending in /b.mp3 is saved as
      // b.mp3. A URI with no path gives "sound". A file of the same name already in the folder is
      // overwritten.
      String name = Uri.parse(item.uri).getLastPathSegment();
      File file = new File(dir, (name != null) ? name : "sound");
      // The source is opened before the output file is created, so a source that cannot be opened
      // leaves no empty file behind.
      InputStream in = openAudio(item, folder);
      try {
         OutputStream out = new FileOutputStream(file);
         try {
            // The copy works in 8 KiB chunks. read returns -1 only at the end, and only count
            // bytes of each chunk are written.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
               out.write(buffer, 0, count);
         }
         finally {
            // The nested finally blocks always close the output and then the input, even when the
            // copy throws.
            out.close();
         }
      }
      finally {
         in.close();
      }
      return file;
   }

   // An asset lies in the playlist's folder, a local file at its path, anything else at its URL.
   private InputStream openAudio(AudioItem item, String folder) throws IOException {
      // For folder "x" and uri "a.mp3" the asset path is "x/a.mp3"; a null or empty folder opens
      // "a.mp3" at the asset root.
      if (item.isAsset())
         return getAssets().open(((folder != null) && (folder.length() > 0)) ? (folder + "/" + item.uri) : item.uri);
      if (item.isLocalFile())
         return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
      // A URI with an unknown scheme fails here with MalformedURLException, which is an
      // IOException.
      return new URL(item.uri).openStream();
   }

   /**
    * Inserts file into the audio table chosen for its path. Whichever of IS_RINGTONE,
    * IS_NOTIFICATION and IS_ALARM matches type is true, and IS_MUSIC is false. The returned row
    * URI, or null, decides success in onHandleIntent.
    */
   private Uri addToMediaStore(File file, AudioItem item, int type) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
   }
}
