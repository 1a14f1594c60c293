/*
 * Loads, expands and saves a playlist one request at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Callers send an intent with an action and extras.
 * onHandleIntent passes it to loadPlaylist, expandPlaylist or savePlaylist, and each step records
 * progress through setStatus. setStatus writes the status name to private shared preferences, so
 * the static is* helpers can read it from any context. The playlist from the last successful load
 * or expand sits in the static currentPlaylist, which expand and save then act on, while cancel
 * requests set volatile flags on the main thread that the worker checks after each step.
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

public class Podcast33681_PlaylistManager extends IntentService {
	
	public static final String ACTION_EXPAND = "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager.action.LOAD";
	
	public static final String ACTION_SAVE = "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager.action.CANCEL";
	
	public static final String PLAYLIST_LOADED = "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager";
	/**
	 * Applies only when a load intent carries no EXTRA_MAX_AGE extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so it outlives a single service instance. Load and expand replace it only on
	 * success, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These three are set on the main thread by onStartCommand or on the worker thread by the
	 * load, expand and save methods, so they must be volatile to be seen across both.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 turns off the staleness check, since loadPlaylist treats a playlist as stale
	 * only when maxAge > 0.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast33681_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus curStatus = readStatus(ctx);
		return curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus curStatus = readStatus(ctx);
		return curStatus == PlaylistStatus.LOADING || 
				curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus curStatus = readStatus(ctx);
		return curStatus == PlaylistStatus.SAVING || 
				curStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	public Podcast33681_PlaylistManager() {
		super(Podcast33681_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread as each intent arrives. A cancel therefore reaches a load or
	 * expand that is already running, whereas onHandleIntent would see it only after the queued
	 * jobs finish.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled when the status is SAVING, so destroying the
		// service does not cut off a save.
		if (status != PlaylistStatus.SAVING && 
				loader != null && 
				(loader.isLoading() || loader.isSaving())) {
				loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows.
	 * A receiver that calls readStatus then sees it.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", st.name());
			    edit.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the status at the moment of the error, which tells receivers which step
	 * failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_PLAYLIST_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation can arrive through the service flag, the loader state or the
					// expander, so all three are checked.
					boolean stop = cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled());
					if (stop) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only when a playlist was really
								// loaded.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// The playlist is null without a cancel, so loadPlaylist set STALE,
							// NOT_FOUND, ERROR_LOADING or left LOADING. Receivers tell these apart
							// by EXTRA_STATUS, not by an ERROR broadcast.
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing resource IDs default to 0.
					final int filesResId = intent.getIntExtra(Podcast33681_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Podcast33681_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Podcast33681_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Podcast33681_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Podcast33681_PlaylistManager.EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(Podcast33681_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					// The ID is captured before expansion, so the error broadcast can name the
					// playlist even when expandPlaylist returns null.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist before receivers
							// get PLAYLIST_EXPANDED.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no loaded playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Podcast33681_PlaylistManager.EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The loader is kept in a field so that onStartCommand and onDestroy can cancel it. The method
	 * returns null unless the playlist is loaded and fresh.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: start 10,000 and timestamp 9,000 give an age of 1,000. That is
					// under the one-day default of 86,400,000, so the playlist is fresh. A
					// negative age, meaning a timestamp after the start, also counts as stale.
					long age = start - loader.timestamp;
					boolean stale = maxAge > 0 && (age < 0 || age > maxAge);
					if (stale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private Playlist expandPlaylist(Playlist current, int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {
		Playlist playlist = null;
		// A cancel that arrived before expansion starts skips all resource reads.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, current.id);
			return playlist;
		}
		Resources res = getResources();
		if (current != null && res != null) {
			expander = new Playlist.PlaylistExpander(current.id, current.title);
			if (expander != null) {
				// files, titles, descriptions and trackTypes are read from string-array resources
				// and passed to expander.expand in that order.
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
				// The expanded playlist keeps the channel metadata of the current playlist.
				expander.author = current.author;
				expander.link = current.link;
				expander.category = current.category;
				expander.imageUrl = current.imageUrl;
				expander.expand(files, titles, descriptions, trackTypes);
				playlist = expander.build();
			}
		}
		return playlist;
	}
	
	
	/**
	 * On success the status moves from SAVING to SAVED and PLAYLIST_SAVED carries the filename.
	 * Any IOException gives ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this save through loader.isSaving().
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

}
