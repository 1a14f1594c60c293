/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. It also records a status name in private shared
 * preferences so other components can query progress. Load reads a named file through a
 * PlaylistLoader, rejects it when it is older than a maximum age, and stores the result in a
 * static current playlist shared across the process. Expand rebuilds that current playlist from
 * four string-array resources through a PlaylistExpander and can save it afterwards, and save
 * writes the current playlist to a filename. Cancel requests arrive through onStartCommand on the
 * main thread, where they set a flag and cancel the active loader or expander, and the worker
 * checks for this after each step.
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

public class Podcast33678_PlaylistManager extends IntentService {
    public Podcast33678_PlaylistManager() {
        super("Podcast33678_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives any one service instance. Expand and save read it, and only
     * a successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value passed to setStatus. onDestroy reads it on the main thread while the
     * worker thread writes it, and broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy, so
     * a cancel can reach the loader or expander in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared in this instance, so later load and expand
     * requests in the same queue also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Actions are built from getActionPrefix(). The extra keys below use a shorter prefix without
     * the podcast part, so callers must use these constants rather than derive the keys.
     */
    private static final String ACTION_LOAD = "com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.STATUS";

    /**
     * Builds an explicit intent for this service. Without the max-age extra, onHandleIntent would
     * fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Podcast33678_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of 0 disables the expiry check.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled, and sets STALE, NOT_FOUND
     * or ERROR_LOADING for the first three. A cancelled load that has not failed leaves the status
     * at LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a CANCEL arriving during load() can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Record the time at which the load starts so the file's
                // age can be measured.
                long loadingStart = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastUpdateTime = loader.timestamp; // millisecs since Jan
                                                                  // 1, 1970
                    long age = loadingStart - lastUpdateTime;
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told of the new playlist here, before
                        // onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Also serves as the preferences file name once its trailing dot is dropped. readStatus and
     * setStatus must both derive the name this way to share one file.
     */
    public static String getActionPrefix() {
        return "com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.";
    }
    
    /**
     * True only while an expand request is between its EXPANDING status and its result.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets any component read the status, possibly after the service has gone. It returns UNKNOWN
     * when no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix()
                                                                                           .substring(0,getActionPrefix().length()-1),
                                                         MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                       PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the last successfully loaded or expanded playlist, or null if none exists yet or one
     * was set to null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException during saving all end in
     * ERROR_SAVING and an error broadcast. On success it sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so onDestroy can see the loader while a save is running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the shared preference together. commit() writes before
     * returning, so a readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix()
                                                                                           .substring(0,getActionPrefix().length()-1),
                                                       MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, which lets CANCEL act
     * while a load or expand is still running. The CANCEL intent is still passed on and queued,
     * and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // only supported commands are CANCEL at this point
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast33678_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancels loading
                }
                if (expander != null) {
                    expander.cancel(); // cancels expanding
                }
                // Stopping leads to onDestroy, which also cancels a loader or expander that is
                // still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast33678_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set before the extras are read, so isLoadingOrExpanding reports true for the
                // whole request, including a missing-filename failure.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename =
                    intent.getStringExtra(Podcast33678_PlaylistManager.EXTRA_FILENAME);
                final long maxFileAge = 
                    intent.getLongExtra(Podcast33678_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxFileAge);
                    // A cancel can show up as the flag, as a cancelled loader, or as a cancelled
                    // expander left from an earlier request. Any of these sends the request to
                    // CANCELLED_LOADING instead of a result.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Podcast33678_PlaylistManager.ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a load that was
                                // neither stale nor cancelled.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached for stale, missing or failed files. The status extra tells
                            // receivers which one occurred.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is how we let caller know what went wrong
                            // (e.g. stale or file not found)
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
            } else if (Podcast33678_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion always starts from the static current playlist, so a load must have
                // succeeded first.
                setStatus(PlaylistStatus.EXPANDING);
                // Only the playlist currently held by the service is expanded.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                final String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(Podcast33678_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
                        !"".equals(filename);

                    // A cancel that arrived before this request ran skips building an expander
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // Stored in the field before expanding, so onStartCommand or
                                // onDestroy can cancel it mid-run.
                                expander = new Playlist.PlaylistExpander(playlist.id,
                                                                         playlist.title);
                                if (expander != null) {
                                    String[] files =
                                        resources.getStringArray(filesResId);
                                    String[] titles =
                                        resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    String[] trackTypeStrings =
                                        resources.getStringArray(trackTypesResId);
                                    // Before calling the expander set all the other
                                    // playlist-level stuff.
                                    expander.category = playlist.category;
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.flag = playlist.flag;
                                    // The four arrays are passed in the same order, which suggests
                                    // entries at the same index describe one track.
                                    expandedPlaylist = expander.expand(files, titles, descriptions,
                                                                       trackTypeStrings).build();
                                }
                            }
                        }
                    }
                    // An interrupted expansion must not hand over a
                    // possibly incomplete playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // On success the order is: status EXPANDED, notify the audio service,
                            // replace the shared playlist, broadcast, and then optionally save.
                            // Saving moves the status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Podcast33678_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Podcast33678_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist, so isSavingOrExpanding is true from the
                // moment the request starts.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this request runs, which may be an
                // expanded one from an earlier request in the queue.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(Podcast33678_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (Podcast33678_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // no-op; handled in onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread, possibly while the worker is still busy. It cancels the active
     * loader unless a save is in progress, and cancels any expander that is running or pending.
     */
    @Override
    public void onDestroy() {
        // A save in progress must not be interrupted.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancels
                                                                                 // loading
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The status extra carries the current status, so callers must call setStatus before this. The
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is how we let caller know what went wrong
        // (e.g. not found or cancelled)
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
