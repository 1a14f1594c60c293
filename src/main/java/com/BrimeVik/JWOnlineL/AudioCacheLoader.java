/*
 * Runs as an IntentService, so load requests are handled one at a time on its worker thread. Each
 * request reads a cache file from the app's private files and places the map in
 * AudioCacheService's registry. The result goes out as a local LOADED, FILE_NOT_FOUND or ERROR
 * broadcast carrying the file name and the MERGE_AND_DELETE flag, so a receiver can match it to
 * its request. readFile is also used by AudioCacheUpdater.
 */
package com.BrimeVik.JWOnlineL;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into a new map, registers the map with
 * AudioCacheService under the file's name and reports the outcome.
 */
public class AudioCacheLoader extends IntentService
{
   private static final String BROADCAST_LOADED =
   "com.BrimeVik.JWOnlineL.AudioCacheLoader.broadcast.LOADED",

   BROADCAST_FILE_NOT_FOUND =
   "com.BrimeVik.JWOnlineL.AudioCacheLoader.broadcast.FILE_NOT_FOUND",

   BROADCAST_ERROR =
   "com.BrimeVik.JWOnlineL.AudioCacheLoader.broadcast.ERROR",

   EXTRA_FILENAME = "com.BrimeVik.JWOnlineL.extra.FILENAME",

   EXTRA_MERGE_AND_DELETE = "com.BrimeVik.JWOnlineL.extra.MERGE_AND_DELETE";

   public AudioCacheLoader()
   {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String file = intent.getStringExtra(EXTRA_FILENAME);
      boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
      // A request without a file name is dropped, and no broadcast goes out for it.
      if (file == null || file.length() == 0) return;

      String result = BROADCAST_LOADED;
      try
      {
         // the map must be registered before LOADED goes out, since the service looks it up
         AudioCacheService.registerCacheMap(file, readFile(this, file));
      }
      catch (FileNotFoundException e)
      {
         // On FILE_NOT_FOUND, as on ERROR, no map is registered.
         result = BROADCAST_FILE_NOT_FOUND;
      }
      catch (IOException e)
      {
         result = BROADCAST_ERROR;
      }

      Intent broadcast = new Intent(result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, file);
      broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }

   // reads a cache file of the app's files into a new map; FileNotFoundException when there is none
   static AudioCacheMap readFile(Context context, String file) throws IOException
   {
      // The map starts with a null delete listener, so it reports no deletions until one is set.
      AudioCacheMap map = new AudioCacheMap(null);
      InputStream in = context.openFileInput(file);
      try
      {
         map.readFrom(in);
      }
      finally
      {
         // The stream is closed even when readFrom throws. readFrom adds nothing on a failed read,
         // and the partly built map is then dropped along with the exception.
         in.close();
      }
      return map;
   }
}
