package com.BrimeVik.JWOnlineL;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache map for the current cache file. It starts the loader, saver, downloader
 * and updater services and tracks their results through local broadcasts.
 */
public class AudioCacheService extends Service implements CacheSource
{
   // the map listener reports the results of delete operations
   private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
   {
      // Results of deletions carried out by the map itself. A failure is reported as an error
      // naming the path.
      @Override public final void onDeleteFinished(String file, String path, boolean deleted)
      {
         if (deleted) AudioCacheService.this.broadcastDeleted(file, path);
         else AudioCacheService.this.broadcastError(
         file, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
      }
   };

   // the cache map contains the current file's data
   AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);

   // the name of the cache file currently in use
   private String currentFile = "";

   // the name of the cache file that is being saved
   private String savingFile;

   // a cache file to load once the running save operation finishes
   private String pendingFile = "";

   // receiver for when save operations finish
   private AudioCacheSaverReceiver saverReceiver;

   // the name of the cache file that is being loaded
   private String loadingFile;

   // receiver for when load operations finish
   private AudioCacheLoaderReceiver loaderReceiver;

   /**
    * The cache counts as unsaved while lastChangeMillis is later than lastSaveMillis. A save counts
    * from the time it started (saveStartMillis): a save started at 4000 and a change at 5000 leave
    * it dirty even when the save's result arrives at 6000.
    */
   private long lastChangeMillis, lastSaveMillis, saveStartMillis;

   private CacheSource.StatusListener statusCallback = new CacheSource.StatusListener()
   {
      @Override public void onStatusChanged(String file, CacheItem.CacheStatus status)
      {
         // Stamping the change time marks the cache dirty, so requestSave, saveCurrent and the
         // ONLY_IF_CHANGED save all write it later.
         AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();

         Intent intent = new Intent();
         intent.setAction(AUDIO_CACHE_BROADCAST_STATUS_CHANGE);
         // An intent carrying a category matches only filters that list it. Every receiver filter
         // here adds CATEGORY_DEFAULT for that reason.
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_STATUS, status.name());
         intent.putExtra(EXTRA_FILE, file);
         AudioCacheService.this.broadcastManager.sendBroadcast(intent);

         if (AudioCacheService.this.listener != null)
            AudioCacheService.this.listener.onStatusChanged(file, status);
      }
   };

   private CacheSource.StatusListener listener;

   // receiver for when the updating service finishes
   private AudioCacheUpdaterReceiver updaterReceiver;

   private NotificationCompat.Builder notificationBuilder;

   // a global map of the audio caches by file name
   private static Map<String, AudioCacheMap> cacheMaps;

   // receiver for when downloads finish
   private FileDownloaderReceiver downloaderReceiver;

   // broadcast manager sends local broadcasts to internal receivers
   LocalBroadcastManager broadcastManager;

   /**
    * Holds the URIs of downloads in flight. Every removal sets the set back to null once it is
    * empty, so each reader must check for null first.
    */
   private Set<String> pendingDownloads;

   /**
    * Counts the started downloads. The completion paths for counted downloads decrement it
    * and clamp it at zero. When it reaches zero the cache is saved and the foreground notification
    * is removed.
    */
   private int activeDownloads;

   private NotificationManager notificationManager;

   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (AUDIO_CACHE_LOADER_BROADCAST_LOADED.equals(action))
         {
            String file = intent.getStringExtra(EXTRA_FILENAME);

            if (file != null && file.length() > 0)
            {
               // if the merge extra is true, merge the loaded file with the current file, then delete it
               boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

               // In a merge the other file's map absorbs the current entries and becomes the
               // current map under the current file name. The other file is then deleted and
               // flagged as missing, so mergeFile never requests it again.
               if (merge)
               {
                  boolean ok = false;
                  if (file.length() > 0 && !file.equals(AudioCacheService.this.currentFile))
                  {
                     AudioCacheMap map = findCacheMap(file);
                     if (map != null)
                     {
                        if (map != null)
                        {
                           // assign the callbacks to the loaded map
                           map.deleteListener = AudioCacheService.this.mapListener;
                           map.statusListener = AudioCacheService.this.statusCallback;

                           // merge the current map into the loaded map
                           if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                              map.merge(AudioCacheService.this.cacheMap);

                           // set the loaded map to be current
                           AudioCacheService.this.cacheMap = map;
                           // register the loaded map under the current file name
                           registerCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                        }

                        // the merged cache file is no longer needed, so delete it
                        File cacheFile = getFileStreamPath(file);
                        final String path = cacheFile.getAbsolutePath();
                        if (cacheFile.exists())
                        {
                           // The merge has already taken this file's entries, so a failed delete
                           // changes nothing here.
                           new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                           {
                              // the result of deleting the merged cache file is ignored
                              @Override
                              public final void onDeleteResult(boolean ok)
                              {
                              }
                           }).execute(path);
                        }

                        // The flag is set even though the file is only about to be deleted;
                        // mergeFile checks this flag and skips the file from then on.
                        markNotFound(AudioCacheService.this, file);

                        // remove the file from the cache maps
                        if (file.length() > 0 && cacheMaps != null)
                           cacheMaps.remove(file);

                        ok = true;
                     }
                  }

                  if (ok)
                  {
                     // A completed merge changes the current cache, so it is stamped as unsaved.
                     AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
                     AudioCacheService.this.broadcastLoaded(file);
                  }
               }
               else if (file.equals(AudioCacheService.this.currentFile))
               {
                  // the loaded cache file is the current one
                  AudioCacheService.this.setCurrentFile(file, true);

                  // also clear any pending file name
                  if (file.equals(AudioCacheService.this.pendingFile))
                     AudioCacheService.this.pendingFile = "";

                  AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();

                  AudioCacheService.this.broadcastLoaded(file);

                  AudioCacheService.this.loadingFile = "";
               }
               // a load that finished after a switch to another file must not block a later load
               else if (file.equals(AudioCacheService.this.loadingFile))
                  AudioCacheService.this.loadingFile = "";
            }
         }
         else if (AUDIO_CACHE_LOADER_BROADCAST_CANCELLED.equals(action))
         {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file != null && file.equals(AudioCacheService.this.loadingFile))
            {
               AudioCacheService.this.broadcastCancelled(file);
               AudioCacheService.this.loadingFile = "";
            }
         }
         else if (AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
         {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // a missing file of a merge operation is remembered so it is not merged again
            boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
            // A missing file during a merge is not an error for the user. Outside a merge, an
            // error is reported only for the file this service is loading.
            if (!merge)
            {
               if (file != null && file.equals(AudioCacheService.this.loadingFile))
               {
                  AudioCacheService.this.broadcastGenericError();
                  AudioCacheService.this.loadingFile = "";
               }
            }
            else
               AudioCacheService.markNotFound(AudioCacheService.this, file);
         }
         else if (AUDIO_CACHE_LOADER_BROADCAST_ERROR.equals(action))
         {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // only process the event if this is NOT a merge operation
            boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
            if (!merge && file != null && file.equals(AudioCacheService.this.loadingFile))
            {
               AudioCacheService.this.broadcastGenericError();
               AudioCacheService.this.loadingFile = "";
            }
         }
      }
   }

   // constant action names for service operations
   private static final String AUDIO_CACHE_SERVICE_ACTION_START =
   "com.BrimeVik.JWOnlineL.AudioCache.action.START",

   AUDIO_CACHE_SERVICE_ACTION_SAVE_CACHE =
   "com.BrimeVik.JWOnlineL.AudioCache.action.SAVE_CACHE",

   AUDIO_CACHE_SERVICE_ACTION_LOAD_CACHE =
   "com.BrimeVik.JWOnlineL.AudioCache.action.LOAD_CACHE",

   AUDIO_CACHE_SERVICE_ACTION_SET_ITEM =
   "com.BrimeVik.JWOnlineL.AudioCache.action.SET_ITEM",

   AUDIO_CACHE_SERVICE_ACTION_DOWNLOAD =
   "com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",

   AUDIO_CACHE_SERVICE_ACTION_DELETE =
   "com.BrimeVik.JWOnlineL.AudioCache.action.DELETE",

   // status broadcast sent by service when the status value changes
   AUDIO_CACHE_BROADCAST_STATUS_CHANGE =
   "com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE",

   AUDIO_CACHE_BROADCAST_LOADED =
   "com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED",

   AUDIO_CACHE_BROADCAST_CANCELLED =
   "com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED",

   AUDIO_CACHE_BROADCAST_ERROR =
   "com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR",

   AUDIO_CACHE_BROADCAST_DOWNLOADED =
   "com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED",

   AUDIO_CACHE_BROADCAST_DELETED =
   "com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED",

   AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE =
   "com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE",

   AUDIO_CACHE_BROADCAST_SAVED =
   "com.BrimeVik.JWOnlineL.AudioCache.broadcast.SAVED",

   AUDIO_CACHE_BROADCAST_DOWNLOADING =
   "com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADING";

   // actions of the helper services
   private static final String FILEDOWNLOADER_ACTION_CANCEL =
   "com.BrimeVik.JWOnlineL.FileDownloader.action.CANCEL",

   FILEDOWNLOADER_BROADCAST_DOWNLOADED =
   "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.DOWNLOADED",

   FILEDOWNLOADER_BROADCAST_DOWNLOADING =
   "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.DOWNLOADING",

   FILEDOWNLOADER_BROADCAST_PROGRESS =
   "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS",

   FILEDOWNLOADER_BROADCAST_CANCELLED =
   "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.CANCELLED",

   FILEDOWNLOADER_BROADCAST_ERROR =
   "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.ERROR",

   AUDIO_CACHE_SAVER_BROADCAST_SAVED =
   "com.BrimeVik.JWOnlineL.AudioCacheSaver.broadcast.SAVED",

   AUDIO_CACHE_SAVER_BROADCAST_CANCELLED =
   "com.BrimeVik.JWOnlineL.AudioCacheSaver.broadcast.CANCELLED",

   AUDIO_CACHE_SAVER_BROADCAST_ERROR =
   "com.BrimeVik.JWOnlineL.AudioCacheSaver.broadcast.ERROR",

   AUDIO_CACHE_LOADER_BROADCAST_LOADED =
   "com.BrimeVik.JWOnlineL.AudioCacheLoader.broadcast.LOADED",

   AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND =
   "com.BrimeVik.JWOnlineL.AudioCacheLoader.broadcast.FILE_NOT_FOUND",

   AUDIO_CACHE_LOADER_BROADCAST_CANCELLED =
   "com.BrimeVik.JWOnlineL.AudioCacheLoader.broadcast.CANCELLED",

   AUDIO_CACHE_LOADER_BROADCAST_ERROR =
   "com.BrimeVik.JWOnlineL.AudioCacheLoader.broadcast.ERROR",

   AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED =
   "com.BrimeVik.JWOnlineL.AudioCacheUpdater.action.SET_DOWNLOADED",

   AUDIO_CACHE_UPDATER_BROADCAST_SAVED =
   "com.BrimeVik.JWOnlineL.AudioCacheUpdater.broadcast.SAVED",

   AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED =
   "com.BrimeVik.JWOnlineL.AudioCacheUpdater.broadcast.CANCELLED",

   AUDIO_CACHE_UPDATER_BROADCAST_ERROR =
   "com.BrimeVik.JWOnlineL.AudioCacheUpdater.broadcast.ERROR";

   // extras include properties associated with the service's operation
   private static final String EXTRA_STATUS =
   "com.BrimeVik.JWOnlineL.extra.STATUS",

   EXTRA_FILENAME =
   "com.BrimeVik.JWOnlineL.extra.FILENAME",

   EXTRA_ONLY_IF_CHANGED =
   "com.BrimeVik.JWOnlineL.extra.ONLY_IF_CHANGED",

   EXTRA_FILE =
   "com.BrimeVik.JWOnlineL.extra.FILE",

   EXTRA_FROM_URI =
   "com.BrimeVik.JWOnlineL.extra.FROM_URI",

   EXTRA_TO_PATH =
   "com.BrimeVik.JWOnlineL.extra.TO_PATH",

   EXTRA_PROGRESS_BYTES =
   "com.BrimeVik.JWOnlineL.extra.PROGRESS_BYTES",

   EXTRA_TOTAL_BYTES =
   "com.BrimeVik.JWOnlineL.extra.TOTAL_BYTES",

   EXTRA_MERGE_AND_DELETE =
   "com.BrimeVik.JWOnlineL.extra.MERGE_AND_DELETE",

   EXTRA_ACCEPT_HEADER =
   "com.BrimeVik.JWOnlineL.extra.ACCEPT_HEADER",

   EXTRA_AUTOPLAY =
   "com.BrimeVik.JWOnlineL.extra.AUTOPLAY",

   EXTRA_AUTOPLAY_INTENT =
   "com.BrimeVik.JWOnlineL.extra.AUTOPLAY_INTENT",

   EXTRA_OVERWRITE =
   "com.BrimeVik.JWOnlineL.extra.OVERWRITE",

   EXTRA_UNACCEPTABLE_MIME_TYPES =
   "com.BrimeVik.JWOnlineL.extra.UNACCEPTABLE_MIME_TYPES",

   EXTRA_KEY =
   "com.BrimeVik.JWOnlineL.extra.KEY",

   EXTRA_PATH =
   "com.BrimeVik.JWOnlineL.extra.PATH";

   static final String EXTRA_ERROR_MESSAGE =
   "com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE";

   /**
    * An empty or null file name is ignored. A null map removes the entry. The registry is created
    * on first use and is static, so maps outlive any single service instance.
    */
   public static void registerCacheMap(String file, AudioCacheMap map)
   {
      if (file != null && file.length() > 0)
      {
         if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

         if (cacheMaps != null)
         {
            if (map != null) cacheMaps.put(file, map);
            else cacheMaps.remove(file);
         }
      }
   }

   /**
    * Stores "notfound_" plus the file name as true. For example, "a.cache" becomes the key
    * "notfound_a.cache". apply() writes the preference asynchronously.
    */
   private static void markNotFound(Context context, String file)
   {
      if (file != null && file.length() > 0)
      {
         SharedPreferences sp = context.getSharedPreferences(
         PREFERENCES_NAME, Context.MODE_PRIVATE);
         if (sp != null)
         {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
               editor.putBoolean(PREFERENCE_NOTFOUND_PREFIX + file, true);
               editor.apply();
            }
         }
      }
   }

   private static final String PREFERENCES_NAME = "AudioCacheService";

   private static final String PREFERENCE_NOTFOUND_PREFIX = "notfound_";

   // saves the cache directly if the service is available, otherwise asks the service to save it if it changed
   static void requestSave(Context context, AudioCacheService service)
   {
      if (context != null)
      {
         if (service != null) service.saveCurrent();
         else
         {
            Intent intent = new Intent(
            AUDIO_CACHE_SERVICE_ACTION_SAVE_CACHE, null, context.getApplicationContext(),
            AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
         }
      }
   }

   /**
    * Saves only when there are unsaved changes. The request is dropped if the current file is
    * already being saved.
    */
   private void saveCurrent()
   {
      if (isDirty())
      {
         this.startSaver(this.currentFile, this.cacheMap);
      }
   }

   /**
    * Only one save per file name runs at a time. A repeat request for the file in savingFile is
    * dropped until the saver receiver clears savingFile. Empty names and a null map are ignored.
    */
   private void startSaver(String file, AudioCacheMap map)
   {
      if (file != null && file.length() > 0 && map != null && !file.equals(this.savingFile))
      {
         Intent intent = new Intent(this, AudioCacheSaver.class);
         // register the map so the saver can find it by file name
         registerCacheMap(file, map);
         intent.putExtra(EXTRA_FILENAME, file);
         this.savingFile = file;
         this.saveStartMillis = System.currentTimeMillis();

         // startForegroundService means that on Android O and later the started service must call
         // startForeground promptly, or the system stops it.
         ContextCompat.startForegroundService(this, intent);
      }
   }

   /**
    * Only one load per file name runs at a time. loadingFile is cleared by the loader receiver
    * when the load finishes, is cancelled or fails.
    */
   final void loadFile(String file)
   {
      if (file != null && file.length() > 0 && !file.equals(this.loadingFile))
      {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra(EXTRA_FILENAME, file);
         this.loadingFile = file;

         this.startService(intent);

         // clear the pending file if it is the one being loaded
         if (file.equals(this.pendingFile)) this.pendingFile = "";
      }
   }

   final void broadcastLoaded(String file)
   {
      Intent intent = new Intent();
      intent.setAction(AUDIO_CACHE_BROADCAST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, file);
      this.broadcastManager.sendBroadcast(intent);
   }

   final void broadcastCancelled(String file)
   {
      Intent intent = new Intent();
      intent.setAction(AUDIO_CACHE_BROADCAST_CANCELLED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, file);
      this.broadcastManager.sendBroadcast(intent);
   }

   final void broadcastError(String file, String message)
   {
      Intent intent = new Intent();
      intent.setAction(AUDIO_CACHE_BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_ERROR_MESSAGE, message);
      intent.putExtra(EXTRA_FILE, file);
      this.broadcastManager.sendBroadcast(intent);
   }

   // loads another cache file to merge it into the current one, unless it is known to be missing
   public final void mergeFile(String file)
   {
      // The name must not be null.
      if (file.length() > 0)
      {
         boolean missing = false;
         if (file.length() > 0)
         {
            SharedPreferences sp = this.getSharedPreferences(
            PREFERENCES_NAME, MODE_PRIVATE);
            if (sp != null)
               missing = sp.getBoolean(PREFERENCE_NOTFOUND_PREFIX + file, false);
         }

         // Files flagged as missing and the current file are never requested.
         if (!missing && !file.equals(this.currentFile))
         {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, file);
            // use the merge flag to avoid the default behavior
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            this.startService(intent);
         }
      }
   }

   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Results are acted on only for the file in savingFile. Every outcome clears savingFile
         // and then starts any load that was waiting for the save.
         if (AUDIO_CACHE_SAVER_BROADCAST_SAVED.equals(action))
         {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file != null && file.equals(AudioCacheService.this.savingFile))
            {
               AudioCacheService.this.lastSaveMillis = AudioCacheService.this.saveStartMillis;

               // re-broadcast the saved message
               Intent external = new Intent();
               external.setAction(AUDIO_CACHE_BROADCAST_SAVED);
               external.addCategory(Intent.CATEGORY_DEFAULT);
               external.putExtra(EXTRA_FILENAME, file);
               AudioCacheService.this.broadcastManager.sendBroadcast(external);

               AudioCacheService.this.savingFile = "";

               // attempt to load a pending file if there is one
               if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
               {
                  AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                  AudioCacheService.this.pendingFile = "";
               }
            }
         }
         else if (AUDIO_CACHE_SAVER_BROADCAST_CANCELLED.equals(action))
         {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file != null && file.equals(AudioCacheService.this.savingFile))
            {
               AudioCacheService.this.broadcastCancelled(file);

               AudioCacheService.this.savingFile = "";

               // attempt to load a pending file if there is one
               if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
               {
                  AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                  AudioCacheService.this.pendingFile = "";
               }
            }
         }
         else if (AUDIO_CACHE_SAVER_BROADCAST_ERROR.equals(action))
         {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file != null && file.equals(AudioCacheService.this.savingFile))
            {
               AudioCacheService.this.broadcastGenericError();

               AudioCacheService.this.savingFile = "";

               // attempt to load a pending file if there is one
               if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
               {
                  AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                  AudioCacheService.this.pendingFile = "";
               }
            }
         }
      }
   }

   final void broadcastGenericError()
   {
      Intent intent = new Intent();
      intent.setAction(AUDIO_CACHE_BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // no specific error message is included in the broadcast
      intent.putExtra(EXTRA_FILE, "");
      this.broadcastManager.sendBroadcast(intent);
   }

   private boolean isDirty()
   {
      return this.lastChangeMillis > this.lastSaveMillis;
   }

   /**
    * When merge is true, the in-memory entries are folded into the file's registered map, or into
    * the new map made when none is registered, before it becomes current.
    */
   private void setCurrentFile(String file, boolean merge)
   {
      AudioCacheMap loaded = findCacheMap(file);
      if (loaded == null)
      {
         AudioCacheMap previous = this.cacheMap;
         // if no map was found, a new cache must be created
         this.cacheMap = new AudioCacheMap(this.mapListener);
         if (merge && previous != null) this.cacheMap.merge(previous);
         // must assign callbacks for new maps
         this.cacheMap.statusListener = this.statusCallback;
         registerCacheMap(file, this.cacheMap);

         this.loadFile(file);
      }
      else
      {
         // assign the callbacks to the registered map
         loaded.deleteListener = this.mapListener;
         loaded.statusListener = this.statusCallback;

         // merge the in-memory current map into the registered map if requested
         if (merge && this.cacheMap != null && loaded != this.cacheMap)
            loaded.merge(this.cacheMap);

         // set the registered map as the current map
         this.cacheMap = loaded;
      }

      this.currentFile = file;
   }

   private void saveFile(String file)
   {
      startSaver(file, this.cacheMap);
   }

   public final boolean download(String fromUri, boolean autoplay)
   { return this.startDownload(fromUri, false, autoplay, null); }

   /**
    * Returns true when the URI is already pending, already downloaded to an existing file, or a
    * download was started. Returns false when there is no map, the URI is empty, or storage is not
    * writable.
    */
   public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent)
   {
      // ignore downloads that are already pending
      if (this.isPending(fromUri)) return true;

      if (this.cacheMap != null && fromUri != null && fromUri.length() > 0)
      {
         if (!overwrite && this.cacheMap.hasFile(fromUri))
         {
            String existing = this.cacheMap.getPath(fromUri);
            // An entry whose file is gone from disk falls through and is downloaded again.
            if ((new File(existing)).exists())
            {
               this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

               Intent intent = new Intent();
               intent.setAction(AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra(EXTRA_FROM_URI, fromUri);
               intent.putExtra(EXTRA_TO_PATH, existing);
               this.broadcastManager.sendBroadcast(intent);
               return true;
            }
         }

         // check for writable storage before downloading here
         if (StorageUtils.isExternalAvailable())
         {
            // set the status of the cache entry
            this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

            // make sure the folder exists
            new File(this.cacheMap.getFolder()).mkdirs();

            // create the target path for the URI
            String targetPath = this.cacheMap.createPath(fromUri);

            // record the target path in the cache
            this.cacheMap.setPath(fromUri, targetPath);

            // start a file download operation
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, this.cacheMap.getPath(fromUri));
            // only audio content is accepted
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // include the filename in case the current item is switched while a lengthy download continues
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (playIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);

            // never overwrite an existing file
            intent.putExtra(EXTRA_OVERWRITE, false);

            // HTML responses are rejected
            ArrayList<String> unacceptableTypes = new ArrayList<String>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);

            // The builder is shared with the progress updates, so the text is reset here in case an
            // earlier file name is still set.
            Notification notification =
            this.getNotificationBuilder().setContentText("").build();

            ++activeDownloads;

            // Progress updates notify with the same id, so they replace this foreground notification
            // rather than adding new ones.
            this.startForeground(R.id.audio_download_notification, notification);

            this.startService(intent);

            // track the pending download in case of duplicated requests for the same file
            this.addPending(fromUri);
            return true;
         }
      }

      return false;
   }

   private void addPending(String fromUri)
   {
      if (this.pendingDownloads == null)
         this.pendingDownloads = new ArraySet<String>();
      this.pendingDownloads.add(fromUri);
   }

   final boolean isPending(String uri)
   { return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri); }

   // this receiver handles broadcasts from file downloader to keep the audio cache map up to date
   // and to run the autoplay intent when an item is downloaded
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // the cache file that was current when the download was started
         String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
         // Events for other cache files are still applied when the current map happens to contain
         // the URI.
         boolean current = filename != null && filename.equals(AudioCacheService.this.currentFile);

         if (FILEDOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
         {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            if (fromUri != null && fromUri.length() > 0)
            {
               if (current || AudioCacheService.this.cacheMap.contains(fromUri))
               {
                  String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                  // update status of the current cache map to DOWNLOADING
                  AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                  // track the download as pending
                  AudioCacheService.this.addPending(fromUri);

                  Intent downloading = new Intent();
                  downloading.setAction(AUDIO_CACHE_BROADCAST_DOWNLOADING);
                  downloading.addCategory(Intent.CATEGORY_DEFAULT);
                  downloading.putExtra(EXTRA_FROM_URI, fromUri);
                  downloading.putExtra(EXTRA_TO_PATH, toPath);
                  AudioCacheService.this.broadcastManager.sendBroadcast(downloading);
               }
            }
         }

         if (FILEDOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
         {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            if (fromUri != null && fromUri.length() > 0)
            {
               if (current || AudioCacheService.this.cacheMap.contains(fromUri))
               {
                  String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                  // update status of the current cache map to DOWNLOADED
                  AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                  AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                  // start playback if it was requested
                  boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                  if (autoplay)
                  {
                     PendingIntent safeIntent =
                     intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                     if (safeIntent != null)
                     {
                        try { safeIntent.send(); }
                        catch (PendingIntent.CanceledException ex) { /**/ }
                     }
                  }

                  // This must be computed before the URI is removed from pendingDownloads below;
                  // after the removal isPending would always be false and activeDownloads would
                  // never be decremented.
                  boolean counted = current || AudioCacheService.this.isPending(fromUri);

                  if (AudioCacheService.this.pendingDownloads != null)
                  {
                     AudioCacheService.this.pendingDownloads.remove(fromUri);
                     if (AudioCacheService.this.pendingDownloads.isEmpty())
                        AudioCacheService.this.pendingDownloads = null;
                  }

                  AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                  // Only downloads counted by this service decrement activeDownloads; others would
                  // drive the count below zero.
                  if (counted)
                  {
                     --activeDownloads;
                     if (activeDownloads <= 0)
                     {
                        activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }

               // The downloader echoes back the cache file name that was current at start. When
               // that file is no longer current, AudioCacheUpdater writes the result into that
               // file instead.
               if (!current)
               {
                  // the download belongs to another cache file, so the updating service records it there
                  String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                  if (filename != null && !filename.isEmpty() && !fromUri.isEmpty()
                  && toPath != null && !toPath.isEmpty())
                  {
                     Intent updateIntent = new Intent(AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED,
                        null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                     // add the data from the triggering intent
                     if (intent != null) updateIntent.putExtras(intent.getExtras());
                     // add the code-specific extras
                     updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                     updateIntent.putExtra(EXTRA_KEY, fromUri);
                     updateIntent.putExtra(EXTRA_PATH, toPath);
                     ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                  }
               }
            }
         }
         else if (FILEDOWNLOADER_BROADCAST_PROGRESS.equals(action))
         {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0)
            {
               if (current || AudioCacheService.this.cacheMap.contains(fromUri))
               {
                  long progressBytes = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                  long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                  String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                  // extract only the filename portion for cleaner display
                  String filePortion = "";
                  if (toPath != null)
                  {
                     // look for the location of the last part of the path
                     filePortion = toPath;
                     int slash = filePortion.lastIndexOf('/');
                     // fall back to a backslash separator
                     if (slash < 0) slash = filePortion.lastIndexOf('\\');
                     if (slash >= 0) filePortion = filePortion.substring(slash + 1);
                  }

                  // build a progress notification with the file name
                  Notification progress = AudioCacheService.this.getNotificationBuilder()
                     .setContentText(filePortion)
                     .setProgress((int)totalBytes, (int)progressBytes, false)
                     .build();

                  AudioCacheService.this.notificationManager
                     .notify(R.id.audio_download_notification, progress);
               }
            }
         }
         else if (FILEDOWNLOADER_BROADCAST_CANCELLED.equals(action))
         {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0)
            {
               if (current || AudioCacheService.this.cacheMap.contains(fromUri))
               {
                  // update status of the current cache map to indicate download cancelled
                  AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                  // Only downloads tracked by this service change the pending set and the active
                  // count.
                  boolean counted = current || AudioCacheService.this.isPending(fromUri);

                  if (counted)
                  {
                     if (AudioCacheService.this.pendingDownloads != null)
                     {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                           AudioCacheService.this.pendingDownloads = null;
                     }

                     --activeDownloads;
                     if (activeDownloads <= 0)
                     {
                        activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }
            }
         }
         else if (FILEDOWNLOADER_BROADCAST_ERROR.equals(action))
         {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0)
            {
               if (current || AudioCacheService.this.cacheMap.contains(fromUri))
               {
                  // update status of the current cache map to indicate an error
                  AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                  String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                  if (errorMessage != null && errorMessage.length() > 0)
                  {
                     Intent error = new Intent();
                     error.setAction(AUDIO_CACHE_BROADCAST_ERROR);
                     error.addCategory(Intent.CATEGORY_DEFAULT);
                     error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                     error.putExtra(EXTRA_FILE, fromUri);
                     AudioCacheService.this.broadcastManager.sendBroadcast(error);
                  }
                  else AudioCacheService.this.broadcastGenericError();

                  boolean counted = current || AudioCacheService.this.isPending(fromUri);

                  if (counted)
                  {
                     if (AudioCacheService.this.pendingDownloads != null)
                     {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                           AudioCacheService.this.pendingDownloads = null;
                     }

                     --activeDownloads;
                     if (activeDownloads <= 0)
                     {
                        activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * The name must not be null, because length() is called on it. Switching to the current file
    * does nothing. With no current file, the in-memory entries are merged into the new file's map.
    * Otherwise the old map is saved in the background and the new file is opened without a merge.
    */
   public final void switchFile(String file)
   {
      if (file.length() > 0)
      {
         if (this.cacheMap != null)
         {
            // if the file is the same, there isn't much point in switching
            if (file.equals(this.currentFile)) return;

            // without a current file, the current map is merged into the new file's map
            if (this.currentFile == null || this.currentFile.length() <= 0)
            {
               this.setCurrentFile(file, true);
               return;
            }

            // before loading the new cache for this file, save the old cache from
            // this.cacheMap to this.currentFile
            registerCacheMap(this.currentFile, this.cacheMap);

            // trigger a background save
            this.saveFile(this.currentFile);
         }

         this.setCurrentFile(file, false);
      }
   }

   final void broadcastDownloaded(String fromUri, String toPath)
   {
      Intent intent = new Intent();
      intent.setAction(AUDIO_CACHE_BROADCAST_DOWNLOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, fromUri);
      intent.putExtra(EXTRA_TO_PATH, toPath);
      this.broadcastManager.sendBroadcast(intent);
   }

   final void broadcastDeleted(String fromUri, String toPath)
   {
      Intent intent = new Intent();
      intent.setAction(AUDIO_CACHE_BROADCAST_DELETED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, fromUri);
      intent.putExtra(EXTRA_TO_PATH, toPath);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Returns true whenever the map has an entry for the name. Deletion of an existing file happens
    * in the background, and its outcome arrives as a deleted or error broadcast. Returns false
    * with no map, an empty name, storage that is not writable, or no entry.
    */
   public final boolean deleteCachedFile(final String file)
   {
      if (this.cacheMap != null && file != null && file.length() > 0)
      {
         if (StorageUtils.isExternalAvailable())
         {
            if (this.cacheMap.hasFile(file))
            {
               final String path = this.cacheMap.getPath(file);
               // An entry with an empty path is left unchanged but still reports true.
               if (path != null && path.length() > 0)
               {
                  File target = new File(path);
                  if (target.exists())
                  {
                     new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                     {
                        @Override public void onDeleteResult(boolean success)
                        {
                           // success indicates the physical file was deleted OK
                           if (success)
                           {
                              AudioCacheService.this.cacheMap.setDownloaded(file, false);
                              AudioCacheService.this.cacheMap.setStatus(file, CacheItem.CacheStatus.READY);
                              // broadcast the deleted item
                              AudioCacheService.this.broadcastDeleted(file, path);
                           }
                           else AudioCacheService.this.broadcastError(
                           file, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                     }).execute(path);
                     return true;
                  }
                  // the file is already gone, so only the cache entry is reset
                  this.cacheMap.setDownloaded(file, false);
                  this.cacheMap.setStatus(file, CacheItem.CacheStatus.READY);
               }

               return true;
            }
         }
      }
      return false;
   }

   public final boolean isInCache(String fromUri)
   {
      if (this.cacheMap != null)
         return this.cacheMap.contains(fromUri);
      return false;
   }

   public final boolean hasCacheEntry(String fromUri)
   {
      if (this.cacheMap != null)
         return this.cacheMap.hasFile(fromUri);
      return false;
   }

   public final String getFilePath(String fromUri)
   {
      if (this.cacheMap != null)
         return this.cacheMap.getPath(fromUri);
      return "";
   }

   public final CacheItem getItem(String fromUri)
   {
      if (this.cacheMap != null)
         return this.cacheMap.getItem(fromUri);
      return CacheItem.empty();
   }

   @Override
   public final CacheItem.CacheStatus getStatus(String fromUri)
   {
      if (this.cacheMap != null)
         return this.cacheMap.getStatus(fromUri);
      return CacheItem.CacheStatus.NONE;
   }

   /**
    * The builder is created once and reused. Text and progress set on it persist into later
    * notifications until they are overwritten.
    */
   private NotificationCompat.Builder getNotificationBuilder()
   {
      NotificationCompat.Builder builder = this.notificationBuilder;
      if (builder == null)
      {
         // The channel id must match the channel created in onCreate, or notifications are not
         // shown on Android O and later.
         this.notificationBuilder = builder = new NotificationCompat.Builder(
         this.getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL)
            .setContentTitle(this.getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
      }

      return builder;
   }

   private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

   /**
    * Returns null for an empty name or when no map has been registered yet.
    */
   public static AudioCacheMap findCacheMap(String file)
   {
      if (file != null && file.length() > 0 && cacheMaps != null)
       return cacheMaps.get(file);
      return null;
   }

   @Override
   public IBinder onBind(Intent intent) { return new ServiceBinder<AudioCacheService>(this); }

   /**
    * Each receiver is created and registered once. onDestroy unregisters it and sets it back to
    * null.
    */
   @Override
   public void onCreate()
   {
      super.onCreate();

      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

      // on Android O+, create the notification channel for download notifications
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         // use a low importance channel
         NotificationChannel channelObject = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL,
            this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

         // hide the notification on the lock screen
         channelObject.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

         // disable notification features that are visible in the status bar
         channelObject.setShowBadge(false);
         channelObject.enableLights(false);
         channelObject.enableVibration(false);

         this.notificationManager.createNotificationChannel(channelObject);
      }

      // create and initialize the cache map if it no longer exists
      if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
         this.cacheMap = new AudioCacheMap(this.mapListener);
      // always assign the status callback
      this.cacheMap.statusListener = this.statusCallback;

      // create and register a listener for local file downloading status changes
      if (this.downloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter(FILEDOWNLOADER_BROADCAST_DOWNLOADED);
         filter.addAction(FILEDOWNLOADER_BROADCAST_DOWNLOADING);
         filter.addAction(FILEDOWNLOADER_BROADCAST_PROGRESS);
         filter.addAction(FILEDOWNLOADER_BROADCAST_CANCELLED);
         filter.addAction(FILEDOWNLOADER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.downloaderReceiver = new FileDownloaderReceiver();
         if (this.downloaderReceiver != null)
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
      }

      if (this.saverReceiver == null)
      {
         IntentFilter filter = new IntentFilter(AUDIO_CACHE_SAVER_BROADCAST_SAVED);
         filter.addAction(AUDIO_CACHE_SAVER_BROADCAST_CANCELLED);
         filter.addAction(AUDIO_CACHE_SAVER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.saverReceiver = new AudioCacheSaverReceiver();
         if (this.saverReceiver != null)
         {
            // no file is being saved yet
            this.savingFile = "";
            // register the listener itself
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
         }
      }

      if (this.loaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter(AUDIO_CACHE_LOADER_BROADCAST_LOADED);
         filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND);
         filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_CANCELLED);
         filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.loaderReceiver = new AudioCacheLoaderReceiver();
         if (this.loaderReceiver != null)
         {
            // no file is being loaded yet
            this.loadingFile = "";
            // register the listener itself
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
         }
      }

      // create a broadcast receiver for the updating service
      if (this.updaterReceiver == null)
      {
         IntentFilter filter = new IntentFilter(AUDIO_CACHE_UPDATER_BROADCAST_SAVED);
         filter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED);
         filter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.updaterReceiver = new AudioCacheUpdaterReceiver();
         if (this.updaterReceiver != null)
         {
            // register the listener itself
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
         }
      }
   }

   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   }

   /**
    * Receivers are unregistered first, so no result arrives while the service is being torn down.
    * saveCurrent then runs while cacheMap is still set. The map may remain in the static registry
    * after this, so its callbacks are cleared to stop it calling back into this service.
    */
   @Override
   public void onDestroy()
   {
      if (this.downloaderReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if (this.saverReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.savingFile = "";
      }

      if (this.loaderReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loadingFile = "";
      }

      if (this.updaterReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.updaterReceiver);
         this.updaterReceiver = null;
      }

      // before losing track of the current cache map, always try to ensure
      // that its data gets written back out to internal storage
      this.saveCurrent();

      // always clear callbacks when destroying the service
      if (this.cacheMap != null)
      {
         this.cacheMap.statusListener = null;
         this.cacheMap.deleteListener = null;
      }

      // allow garbage collection of the cache map
      this.cacheMap = null;

      super.onDestroy();
   }

   /**
    * Handles results from AudioCacheUpdater for downloads recorded into a cache file that was not
    * current when they finished.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         if (AUDIO_CACHE_UPDATER_BROADCAST_SAVED.equals(action))
         {
            String key = intent.getStringExtra(EXTRA_KEY);
            if (key != null && key.length() > 0)
            {
               String path = intent.getStringExtra(EXTRA_PATH);

               // run the autoplay intent if one was requested
               boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
               if (autoplay)
               {
                  PendingIntent safeIntent =
                  intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                  if (safeIntent != null)
                  {
                     try { safeIntent.send(); }
                     catch (PendingIntent.CanceledException ex) { /**/ }
                  }
               }

               // check if this item is in the pending status list
               if (AudioCacheService.this.isPending(key))
               {
                  if (AudioCacheService.this.pendingDownloads != null)
                  {
                     AudioCacheService.this.pendingDownloads.remove(key);
                     if (AudioCacheService.this.pendingDownloads.isEmpty())
                        AudioCacheService.this.pendingDownloads = null;
                  }

                  AudioCacheService.this.broadcastDownloaded(key, path);

                  --activeDownloads;
                  if (activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     AudioCacheService.this.saveCurrent();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
               else AudioCacheService.this.broadcastDownloaded(key, path);
            }
         }
         else if (AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED.equals(action))
         {
            String key = intent.getStringExtra(EXTRA_KEY);
            if (key != null && key.length() > 0)
            {
               // check if this item is in the pending status list
               if (AudioCacheService.this.isPending(key))
               {
                  if (AudioCacheService.this.pendingDownloads != null)
                  {
                     AudioCacheService.this.pendingDownloads.remove(key);
                     if (AudioCacheService.this.pendingDownloads.isEmpty())
                        AudioCacheService.this.pendingDownloads = null;
                  }

                  --activeDownloads;
                  if (activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     AudioCacheService.this.saveCurrent();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }
         }
         else if (AUDIO_CACHE_UPDATER_BROADCAST_ERROR.equals(action))
         {
            String key = intent.getStringExtra(EXTRA_KEY);
            if (key != null && key.length() > 0)
            {
               // check if this item is in the pending status list
               if (AudioCacheService.this.isPending(key))
               {
                  if (AudioCacheService.this.pendingDownloads != null)
                  {
                     AudioCacheService.this.pendingDownloads.remove(key);
                     if (AudioCacheService.this.pendingDownloads.isEmpty())
                        AudioCacheService.this.pendingDownloads = null;
                  }

                  --activeDownloads;
                  if (activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     AudioCacheService.this.saveCurrent();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }
         }
      }
   }

   /**
    * Every start intent must carry an action, since getAction() is dereferenced directly.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      final String action = intent.getAction();

      if (action.equals(AUDIO_CACHE_SERVICE_ACTION_START))
      {

      }
      else if (action.equals(AUDIO_CACHE_SERVICE_ACTION_SAVE_CACHE))
      {
         // look for an override filename that might be different than the current one
         String file = intent.getStringExtra(EXTRA_FILENAME);
         // An empty name falls back to the current file. If both are empty, startSaver ignores the
         // request.
         if ((file == null || file.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
            file = this.currentFile;

         // if the map isn't dirty, there isn't anything to do here
         boolean save = true;
         boolean ifDirty = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
         // requestSave sets ONLY_IF_CHANGED, so a save with no changes since the last one is
         // skipped.
         if (ifDirty && !this.isDirty()) save = false;

         if (save) this.saveFile(file);
      }
      else if (action.equals(AUDIO_CACHE_SERVICE_ACTION_LOAD_CACHE))
      {
         // without a file name, the current file is reloaded
         String file = intent.getStringExtra(EXTRA_FILENAME);
         String currentFile = this.currentFile;
         if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
            file = currentFile;

         // loadFile ignores null or empty names and a file that is already loading.
         this.loadFile(file);
      }
      else if (action.equals(AUDIO_CACHE_SERVICE_ACTION_SET_ITEM))
      {
      }
      else if (action.equals(AUDIO_CACHE_SERVICE_ACTION_DOWNLOAD))
      {
         String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
         boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
         boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
         PendingIntent safeIntent =
         intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

         this.startDownload(fromUri, overwrite, autoplay, safeIntent);
      }
      else if (action.equals(AUDIO_CACHE_SERVICE_ACTION_DELETE))
      {
         String key = intent.getStringExtra(EXTRA_FROM_URI);
         this.deleteCachedFile(key);
      }

      // With START_NOT_STICKY the system does not recreate the service after killing it,
      // so onStartCommand never sees a null intent from a restart.
      return Service.START_NOT_STICKY;
   }

   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }

   /**
    * Returning true makes later binds call onRebind instead of onBind.
    */
   @Override public boolean onUnbind(Intent intent)
   {
      // returning true indicates that binding can be repeated, with onRebind
      return true;
   }

   // constants for service inter-communication
   static final String EXTRA_AUDIO_CACHE_FILENAME =
   "com.BrimeVik.JWOnlineL.extra.AUDIO_CACHE_FILENAME",

   EXTRA_TIMESTAMP = "com.BrimeVik.JWOnlineL.extra.TIMESTAMP";

   @Override
   public final int getProgress(String file)
   {
      if (this.cacheMap != null)
         return this.cacheMap.getProgress(file);
      // -1 means there is no map to ask.
      return -1;
   }

   public final void setProgress(String file, int progress)
   {
      if (this.cacheMap != null)
         this.cacheMap.setProgress(file, progress);
   }

   public final void setProgressAndStatus(String file, int progress, CacheItem.CacheStatus status)
   {
      if (this.cacheMap != null)
         this.cacheMap.setProgressAndStatus(file, progress, status);
   }

   public final void setStatus(String file, CacheItem.CacheStatus status)
   {
      if (this.cacheMap != null)
         this.cacheMap.setStatus(file, status);
   }

   /**
    * Only QUEUED or DOWNLOADING items are cancelled. The outcome returns as a downloader CANCELLED
    * broadcast handled by FileDownloaderReceiver.
    */
   public final void cancelDownload(String file)
   {
      if (this.cacheMap != null && file != null && file.length() > 0)
      {
         CacheItem.CacheStatus status = this.cacheMap.getStatus(file);
         if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
         {
            Intent intent = new Intent(
            FILEDOWNLOADER_ACTION_CANCEL, null,
            this.getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, file);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);

            this.startService(intent);
         }
      }
   }

   /**
    * Pinning is stored as the item's downloaded flag.
    */
   public final void setPinned(String file, boolean pinned)
   {
      if (this.cacheMap != null)
         this.cacheMap.setDownloaded(file, pinned);
   }
}
