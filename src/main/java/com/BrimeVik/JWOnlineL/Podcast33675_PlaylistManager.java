/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each result as a local broadcast plus a status name stored in private SharedPreferences.
 * A load reads an XML file through Playlist.PlaylistLoader, checks its age and keeps the result in
 * the static currentPlaylist. An expand builds a new playlist from currentPlaylist and four
 * string-array resources, and may save it afterwards. A save writes currentPlaylist to a file.
 * Cancel requests are handled on the main thread in onStartCommand, which sets the volatile
 * cancelled flag and cancels the active loader or expander while the worker is busy.
 */
package com.BrimeVik.JWOnlineL;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast33675_PlaylistManager extends IntentService {

  /**
   * Preferences key that holds the PlaylistStatus constant name written by setStatus.
   */
  static final String STATUS = "STATUS";

  private static final String EXTRA = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.";
  static final String EXTRA_FILENAME = EXTRA + "FILENAME";
  
  static final String BROADCAST = "com.BrimeVik.JWOnlineL.Podcast33675.PlaylistManager.broadcast.";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
  
  private static final String ACTION = "com.BrimeVik.JWOnlineL.Podcast33675.PlaylistManager.action.";
  private static final String ACTION_LOAD = ACTION + "LOAD";
  private static final String ACTION_EXPAND = ACTION + "EXPAND";
  private static final String ACTION_SAVE = ACTION + "SAVE";
  /**
   * ACTION_CANCEL is acted on in onStartCommand, so it can reach work that is already running
   * instead of waiting in the queue.
   */
  private static final String ACTION_CANCEL = ACTION + "CANCEL";

  public Podcast33675_PlaylistManager() {
    super("Podcast33675_PlaylistManager");
  }
  
  /**
   * Explicit intent for this service; passing it to startService queues an ACTION_LOAD for
   * onHandleIntent.
   */
  static Intent createLoadIntent (Context context, String xmlFilename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast33675_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, xmlFilename);
    // A maximum age of 0 disables the age check when loading
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null unless the file loaded, was not cancelled or failed, and is fresh. Status is set
   * to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was cancelled.
   */
  private Playlist loadPlaylist(String xmlFilename, long maxAgeMilliSecs) {
    
    Playlist playlist = null;
    // The loader is kept in a field so that onStartCommand and onDestroy, running on the main
    // thread, can cancel it mid-load.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The age is measured from when this load started, not from when the file was read.
        long start = System.currentTimeMillis();
        loader.load(this, xmlFilename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: with the one-day default of 86,400,000 ms and a timestamp two hours before
          // start, age is 7,200,000, so the playlist is fresh; a timestamp later than start gives
          // a negative age and counts as stale; a max age of 0 always counts as fresh.
          long age = start - loader.timestamp;
          boolean fresh =  maxAgeMilliSecs <= 0L || age >= 0L && age <= maxAgeMilliSecs;
          if (fresh) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
            // A stale file yields null, so onHandleIntent sends PLAYLIST_NOT_LOADED with status
            // STALE.
            playlist = null;
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  

  private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =  EXTRA + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
  

  /**
   * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus (ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This must match the preferences name in setStatus, or readers would never see the written
    // status.
    String name = "com.BrimeVik.JWOnlineL.Podcast33675.PlaylistManager";
    SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS)) {
      String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }
  

  static final String BROADCAST_ERROR = BROADCAST + "ERROR";
  private static final String EXTRA_STATUS = EXTRA + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
  /**
   * In-memory copy of the last status, used by broadcasts and by onDestroy; volatile because the
   * worker writes it while main-thread callbacks read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static so it outlives each service instance; expand and save both start from it.
   */
  private static Playlist currentPlaylist;
  /**
   * Only ever set to true, never cleared, for the life of the instance; load and expand jobs check
   * it.
   */
  private volatile boolean cancelled;
  
  /**
   * BROADCAST and ACTION names begin with this prefix; EXTRA names do not.
   */
  public static String getActionPrefix() {
    return "com.BrimeVik.JWOnlineL.Podcast33675.PlaylistManager.";
  }

  /**
   * commit() writes synchronously, so a readStatus call made right after this returns sees the new
   * value.
   */
  private void setStatus (PlaylistStatus status) {
    // The field is set first, so broadcasts on this thread carry the new status even when the
    // preferences cannot be written.
    this.status = status;
    String name = "com.BrimeVik.JWOnlineL.Podcast33675.PlaylistManager";
    SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError (String xmlFilename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (xmlFilename != null)
      intent.putExtra(EXTRA_FILENAME, xmlFilename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    // broadcaster is set in onCreate, which runs before any intent is handled.
    broadcaster.sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Used when the extra is absent;
        // createLoadIntent always sends 0 instead.
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (xmlFilename == null || "".equals(xmlFilename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(xmlFilename, null);
        }
        else {
          Playlist playlist = loadPlaylist(xmlFilename, maxAgeMilliSecs);
          // A cancelled loader leaves the status at LOADING inside loadPlaylist, so it is replaced
          // here with CANCELLED_LOADING; an expander left over from an earlier expand also counts.
          if (cancelled || 
              (loader != null && loader.isCancelled()) || 
              (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(xmlFilename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only by a successful load.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, xmlFilename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
          }
          else {
            // Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells receivers which
            // one happened.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, xmlFilename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = currentPlaylist;
        if (current == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else {
          Playlist playlist = null;
          String id = current.id;
          // Each of the four ids falls back to 0 when its extra is absent, so callers need to
          // supply all four.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off; a null filename keeps the extra's value, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(xmlFilename) ? false : 
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
          }
          else if (current != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander is stored in the field so that a cancel can reach it; the copied
              // sourceUrl, folder, cacheDir and version carry the current playlist's location data
              // into the expanded one.
              expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(trackTypesResId);
                expander.sourceUrl = current.sourceUrl;
                expander.folder = current.folder;
                expander.cacheDir = current.cacheDir;
                expander.version = current.version;
                playlist = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }
          // The id was captured before expanding, so error broadcasts name the playlist that was
          // being expanded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            // The save runs on this same worker thread, so the status goes EXPANDED, then SAVING,
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(playlist, xmlFilename);
          }
          else if (!cancelled) {
            // When cancelled was already set before expanding, the branch above has already
            // broadcast, so no second error is sent.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds; a null playlist makes savePlaylist report
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, xmlFilename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override 
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // This runs on the main thread before the intent is queued, which lets it interrupt a job
      // the worker is still running.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // The super call still queues the intent, including a cancel, which onHandleIntent then
    // ignores.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is left alone, so a save in progress is not marked
    // cancelled.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isLoading() || loader.isSaving()))
      loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  static Playlist getCurrentPlaylist () {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist (Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * These read the stored status, so they work from any context without a bound service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void savePlaylist (Playlist playlist, String xmlFilename) {
    if (playlist == null || xmlFilename == null || "".equals(xmlFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(xmlFilename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // The new loader wraps the playlist for writing and replaces the field, so onDestroy checks
      // this one instead of the earlier load's loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, xmlFilename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, xmlFilename);
          broadcaster.sendBroadcast(intent);
        }
        catch (IOException e) {
          // Any IOException from the write, including a missing path, ends in ERROR_SAVING and an
          // error broadcast carrying the filename.
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(xmlFilename, null);
        }
      }
    }
  }

}
