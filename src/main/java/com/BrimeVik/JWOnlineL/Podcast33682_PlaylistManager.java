package com.BrimeVik.JWOnlineL;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on its worker thread. Progress is kept as a
 * PlaylistStatus both in the status field and in a private preferences file, so the static helpers
 * can answer without a service instance. Each outcome is announced by an intent carrying the
 * filename, playlist id or status name.
 */
public class Podcast33682_PlaylistManager extends IntentService {
   // Static constants.
   // Preferences file and key under which the status is stored.
   private static final String PREFERENCE_FILE_KEY = "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";
   // Default maximum age of the playlist (one day).
   private static final long DEFAULT_PLAYLIST_UPDATE_TIME_MILLISECS = DateUtils.DAY_IN_MILLIS;
   // Actions.
   private static final String ACTION_LOAD = "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.action.CANCEL";
   // Broadcast actions.
   private static final String BROADCAST_PLAYLIST_LOADED = "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_ERROR = "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.ERROR";
   // Extra parameters.
   // The name of the file.
   private static final String EXTRA_FILENAME = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILENAME";
   // The resource id for the array containing the files.
   private static final String EXTRA_FILES_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILES_RES_ID";
   // The resource id for the array containing the titles.
   private static final String EXTRA_TITLES_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   // The resource id for the array containing the types of tracks included in the playlist.
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   // The maximum age of the playlist. Whether the playlist is older or not than this time determines if it is up to date or not.
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.MAX_AGE_MILLISECS";
   // Whether to store on disk the playlist after expanding or not.
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   // Extra broadcast parameters.
   private static final String EXTRA_PLAYLIST_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.STATUS";
   // Static methods.
   public static String getActionPrefix() {
      // Everything before "action" in ACTION_LOAD, dot included:
      // "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.". Every action and broadcast name
      // here starts with it; the extra keys do not.
      return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action"));
   }
   // Static creators.
   static Intent createLoadIntent(Context context, String filename) {
      // Prepare intent to load the playlist.
      // A maximum age of zero accepts the stored playlist whatever its age.
      Intent intent = new Intent(ACTION_LOAD, null, context, Podcast33682_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Passing 0L explicitly overrides the one-day default that onHandleIntent uses when this
      // extra is absent.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   // Members.
   // Whether to cancel loading or expanding the playlist.
   // volatile to ensure that updates to this variable propagate predictably to other threads.
   private volatile boolean cancelled;
   // The most recently loaded or expanded Playlist.
   private static Playlist currentPlaylist;
   /**
    * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
    * and onDestroy to cancel the running job, hence volatile.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   // In-memory status of the playlist.
   // volatile to ensure that updates to this variable propagate predictably to other threads.
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private android.support.v4.content.LocalBroadcastManager broadcaster;
   // Static accessors.
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   // Static utility methods.
   static boolean isExpanding(ContextWrapper wrapper) {
      // These helpers read the persisted status, not the in-memory field, so they report the last
      // stored value even when no service instance is running.
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      // Default status in case we are unable to read shared preferences.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Read status from preferences.
      SharedPreferences pref = wrapper.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
      if (pref != null && pref.contains(PREF_STATUS)) {
         // The stored string must be an exact PlaylistStatus constant name, as storeStatus writes
         // it.
         status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   // Static methods.
   static void setCurrentPlaylist(Playlist playlist) {
      // Shared across service instances. ACTION_EXPAND and ACTION_SAVE both work on whatever is
      // set here when their intent is handled.
      currentPlaylist = playlist;
   }
   // Constructors.
   public Podcast33682_PlaylistManager() {
      super("Podcast33682_PlaylistManager");
   }
   // IntentService's lifecycle.
   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         // Cancel is acted on here, on the main thread. onHandleIntent handles queued intents one
         // at a time and would only see a cancel after the running load or expansion had ended.
         // The cancelled flag is never reset, so later loads and expansions handled by this same
         // instance also end as cancelled.
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      // The cancel intent is still queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
   @Override
   public void onDestroy() {
      // Make sure that we don't have any operations running at shut down time.
      // A running save is left to finish.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED; // Cancel loading.
         }
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel(); // Cancel expanding.
      }
      super.onDestroy();
   }
   // Intent handling.
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         Playlist playlist = null;
         if (ACTION_LOAD.equals(action)) {
            // Signal start of loading process.
            storeStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra the stored playlist may be at most one day old. createLoadIntent
            // always passes 0, which accepts any age.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_UPDATE_TIME_MILLISECS);
            // A missing or empty filename fails at once with ERROR_LOADING, without a load
            // attempt.
            if (filename == null || "".equals(filename)) {
               storeStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            } else {
               playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Checked after the load returns, so a cancel that arrives mid-load discards even a
               // successfully loaded playlist.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  storeStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
               } else if (playlist != null) {
                  // Signal completion.
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before the broadcast goes out so a receiver calling getCurrentPlaylist
                     // sees the new playlist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }

               } else {
                  // Make sure to signal error in case the playlist could not be loaded.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries whatever loadPlaylist stored: STALE, NOT_FOUND or ERROR_LOADING.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcastIntent);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            storeStatus(PlaylistStatus.EXPANDING);
            // The playlist to expand.
            Playlist current = currentPlaylist;
            // Expansion needs a playlist from an earlier load or from setCurrentPlaylist. Without
            // one it ends in ERROR_EXPANDING.
            if (current == null) {
               storeStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String playlistId = current.id;
            // All four ids must be supplied. A missing extra yields 0, for which getStringArray
            // throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables saving here. A null one with the flag set reaches
            // savePlaylist, which reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
               storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else {
               final Resources resources = getResources();
               if (resources != null) {
                  expander = new Playlist.PlaylistExpander(current.id, current.title);
                  if (expander != null) {
                     final String[] files = resources.getStringArray(filesResId);
                     final String[] titles = resources.getStringArray(titlesResId);
                     final String[] descriptions = resources.getStringArray(descriptionsResId);
                     final String[] trackTypes = resources.getStringArray(trackTypesResId);
                     expander.author = current.author;
                     expander.imageUrl = current.imageUrl;
                     expander.description = current.description;
                     expander.language = current.language;
                     // The expanded result replaces currentPlaylist only after the cancel check
                     // below passes.
                     playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                  } else {
                     playlist = null;
                  }
               }
            }
            // A cancel during expand wins over a produced playlist, which is then dropped.
            if ((expander != null) && expander.isCancelled()) {
               storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else {
               if (playlist != null) {
                  storeStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  // We signal completion.
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
                  // Save the expanded playlist if requested.
                  if (saveAfterExpanding) {
                     // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                     savePlaylist(playlist, filename);
                  }
               } else if (!cancelled) {
                  storeStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         } else if (ACTION_SAVE.equals(action)) {
            storeStatus(PlaylistStatus.SAVING);
            // Saves currentPlaylist as it stands when this intent is handled. A null playlist or
            // filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }
   }
   // Private methods.
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      // The loader is kept in the field so onStartCommand and onDestroy can cancel it while the
      // load runs.
      if ((loader = new Playlist.PlaylistLoader()) != null) {
         try {
            // Taken before loading, so the time spent reading the file does not count towards the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load stores no new status here and returns null; a failed one stores
            // ERROR_LOADING.
            if (!(loader.isCancelled() || loader.hasFailed())) {
               long age = now - loader.timestamp;
               // Zero or negative maxAge accepts any age. With the one-day default 86400000, a
               // playlist stamped an hour ago (age 3600000) is FRESH and one stamped two days ago
               // is STALE. A timestamp later than now gives a negative age, which is also STALE.
               if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                  playlist = loader.toPlaylist(this);
                  storeStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  storeStatus(PlaylistStatus.STALE);
               }
            } else if (loader.hasFailed()) {
               storeStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException fileNotFoundException) {
            storeStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException exception) {
            exception.printStackTrace();
            storeStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         storeStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         storeStatus(PlaylistStatus.SAVING);
         // Replacing the loader field makes this save the target of later cancel requests.
         // onDestroy leaves it alone while status is SAVING.
         if ((loader = new Playlist.PlaylistLoader(playlist)) != null)
         try {
            loader.save(this, filename);
            storeStatus(PlaylistStatus.SAVED);
            // Signal completion.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
         } catch (IOException exception) {
            exception.printStackTrace();
            storeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }
   // Update the status and store it in the preferences file.
   private void storeStatus(PlaylistStatus status) {
      // The field is set first because broadcastError and the not-loaded broadcast read status
      // from it.
      this.status = status;
      // If we put the status in the preferences file we make the application more resilient to crashes during either process.
      SharedPreferences pref = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
      if (pref != null) {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            // commit writes synchronously, so readStatus already sees the new value by the time
            // any following broadcast is sent.
            editor.commit();
         }
      }
   }
   /**
    * Status always comes from the in-memory field. Filename and playlist id are added only when
    * non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(broadcastIntent);
   }
}
