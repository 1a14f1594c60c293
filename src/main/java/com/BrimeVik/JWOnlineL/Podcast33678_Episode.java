/*
 * Shows one episode of a playlist and drives its playback and its offline copy. onStart picks the
 * playlist and track, binds the audio service and the audio cache service, and registers three
 * local broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers, so each start is paired with one stop. The shared state is the playlist plus
 * trackIndex: getCurrentUri derives the episode URI from them, and most broadcasts are ignored
 * unless their URI or index matches. User actions go to a bound service directly or, without a
 * binding, as explicit intents that start it, and the screen is then refreshed from the broadcasts
 * that come back.
 */
package com.BrimeVik.JWOnlineL;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast33678_Episode extends AndromoActivity {
	/**
	 * Static and only read in this class; when false, onCreateContextMenu and onPrepareOptionsMenu
	 * leave out the download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by every instance of this screen; isAdsEnabled passes it this activity and the key
	 * "none".
	 */
	private static ActivityHelper adHelper = new ActivityHelper();

	/**
	 * Mirrors the audio service onto this screen. State changes set the play/pause buttons, the
	 * blinking time and the status line, position changes move the seek bar and store the position
	 * in the cache, and a track change loads the new index.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 0);
				AudioItem item = intent
						.getParcelableExtra("com.BrimeVik.JWOnlineL.extra.CURRENT_ITEM");
				/*
				 * If player is of the correct type and the track is the one
				 * being played by this activity set the play/pause appropriate
				 * for the state
				 */
				if (playerType == 2
						&& playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.matches(playlist.getCurrentItem())) {
					// Enum.valueOf throws NullPointerException for a missing state extra and
					// IllegalArgumentException for a name that is not a PlayerState constant.
					AudioService.PlayerState state = AudioService.PlayerState
							.valueOf(stateName);
					// Only Playing shows the pause button; Paused, Stopped and Preparing all show
					// the play button.
					updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
					if (state == AudioService.PlayerState.Playing) {
						setupSeekBar();
						startBlinking();
						// resolveCacheState lets the cache's own status win, for example
						// DOWNLOADED; PLAYING is shown only when the cache reports NONE or is not
						// bound.
						showCacheStatus(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlayerState.Paused) {
						// Paused is the only state in this receiver that stops the blinking time
						// label.
						stopBlinking();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlayerState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist
									.getItem(trackIndex);
							if (currentItem != null
									&& currentItem.isDownloadable()) {
								if (audioCacheService == null
										|| !audioCacheService
												.hasCacheEntry(currentItem.uri)) {
									// The buffering text appears only for a downloadable item with
									// no cache entry; an item with an entry keeps its earlier
									// status text while preparing.
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					state = AudioService.PlayerState.valueOf(stateName);
					if (state == AudioService.PlayerState.Playing) {
						// Starting playback can make the service's current index differ from or
						// match the shown track, so the goto item is re-evaluated.
						updateGotoTrackItem();
					}
				} else {
					// A different player type, a missing item, or another track means this episode
					// is not the one playing, so its controls go back to the idle look: seek bar
					// and time at 0:00 and the play button shown.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.FILE");
				// Only the displayed episode's position is applied; it is also written to the
				// cache so restoreCachedProgress can show it when the episode is opened again.
				if (isCurrentTrack(uri)) {
					int position = intent.getIntExtra(
							"com.BrimeVik.JWOnlineL.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatPosition(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, position);
					}
				}
			} else if ("com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED".equals(action)) {
				// The extra defaults to -1; loadTrack changes nothing when the playlist has no
				// item for the index, so the screen then stays on its old track.
				int index = intent.getIntExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX",
						-1);
				// Reloading only on a different index avoids redrawing the same episode on every
				// repeated broadcast.
				if (index != trackIndex)
					loadTrack(index);
			} else if ("com.BrimeVik.JWOnlineL.broadcast.ERROR".equals(action)) {
				// Shown whichever track failed, but only while the audio service is bound.
				if (audioService != null)
					showCacheStatus(CacheItem.CacheStatus.ERROR);
			}
		}

	}

	/**
	 * Tracks the cache service: loading a cache file, download start, finish, cancel and error,
	 * deletion and status changes. Every event except LOADED applies only when its URI equals the
	 * displayed episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FILENAME");
				// Either of the two files this screen loads into the cache (see
				// audioCacheConnection) refreshes the download menu entries once loaded.
				if (filename != null
						&& (filename.equals(AUDIO_CACHE_FILENAME) || filename
								.equals("Podcast33678_cache.dat")))
					updateDownloadMenuItems();
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
				// The length test keeps an empty extra from matching the empty URI that
				// getCurrentUri returns when no track is loaded.
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar goes
					// away, the menu switches to delete, and the status is recorded in the cache.
					hideDownloadProgress();
					updateDownloadMenuItems();
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 means no live position of this episode is available (the service is
						// unbound or on another track), so only the status is stored.
						int currentPosition = -1;
						if (audioService != null && fromUri.equals(audioService.getCurrentItem().uri)) {
							currentPosition = audioService.getPosition();
						}
						if (currentPosition != -1) {
							audioCacheService
									.setProgressAndStatus(fromUri,
											currentPosition,
											CacheItem.CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri,
									CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					// The deletion message stays for 4500 ms; the posted runnable then replaces it
					// with whatever the player or the cache reports.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// The player is checked before the cache, so a playing or paused
								// episode shows PLAYING or PAUSED even though its cached file was
								// just removed.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService
												.getStatus(getCurrentUri()));
									}
								} else {
									if (audioCacheService != null) {
										showCacheStatus(audioCacheService
												.getStatus(getCurrentUri()));
									}
								}
								// Runs after the delay so the menu reflects the cache entry being
								// gone by then.
								updateDownloadMenuItems();
							}

						}, 4500);
					}
					// Shown at once, independently of the delayed status update above.
					Toast.makeText(Podcast33678_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					// A cancel reported by the cache only updates status and menu; the byte-level
					// progress bar is hidden by FileDownloaderReceiver's own CANCELLED handling.
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					String errorMessage = intent
							.getStringExtra("com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE");
					// A non-empty message from the service is shown through the error_message
					// string; an empty or absent one falls back to the generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FILE");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					String status = intent
							.getStringExtra("com.BrimeVik.JWOnlineL.extra.STATUS");
					if (status != null) {
						// valueOf throws IllegalArgumentException when the status name is not a
						// CacheStatus constant.
						CacheItem.CacheStatus statusEnum = CacheItem.CacheStatus
								.valueOf(status);
						showCacheStatus(statusEnum);
						updateDownloadMenuItems();
					}
				}
			}
		}

	}

	/**
	 * Follows the byte-level download of the displayed episode: progress text and bar,
	 * cancellation and errors, each filtered by the FROM_URI extra.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					long downloadedBytes = intent.getLongExtra(
							"com.BrimeVik.JWOnlineL.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra(
							"com.BrimeVik.JWOnlineL.extra.TOTAL_BYTES", 0);
					// A known total gives "downloaded of total" text and a filled bar; a total of
					// 0 means the size is unknown, so only the downloaded amount is shown and the
					// bar is left as it was.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormat.formatProgress(context,
								downloadedBytes, totalBytes, context
										.getString(R.string.downloading_x_of_y_bytesize)));
						// Looked up lazily because the view may not exist until the controls are
						// inflated.
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							// Both byte counts pass through TimeFormat.scaleBytes before reaching
							// the ProgressBar, whose max and progress are ints.
							int progress = TimeFormat
									.scaleBytes(downloadedBytes);
							int total = TimeFormat.scaleBytes(totalBytes);
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides itself once the scaled progress reaches the scaled
							// total, for example on a final event where both counts are equal.
							downloadProgress
									.setVisibility(progress < total ? View.VISIBLE
											: View.GONE);
						}
					} else {
						setStatusMessage(TimeFormat
								.formatBytes(
										context,
										downloadedBytes,
										context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					String errorMessage = intent
							.getStringExtra("com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}

	}

	/**
	 * Bound to the pause button and, while playing, to the whole buttons area through
	 * updatePlayPauseButtons.
	 */
	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Uses playMode as it is at click time; onStart reloads it from the preferences.
	 */
	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playWithMode(playMode);
		}
	}

	/**
	 * The cache file this screen switches the cache service to on every bind or start; the
	 * class-specific file is then merged into it.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Intent extra naming the playlist index to show, read in onCreate, onStart and onNewIntent.
	 */
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
	/**
	 * Stays -1 until loadTrack accepts an index with an item; saved under "Track" by
	 * onSaveInstanceState. Every URI, menu and broadcast check compares against it.
	 */
	private int trackIndex = -1;
	private AudioCacheService audioCacheService;
	/**
	 * cacheBindRequested is set as soon as bindService is called and cacheBound only when the
	 * connection arrives; onStart tests both so a pending bind is not requested twice.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioService audioService;
	/**
	 * audioConnected and audioBindRequested pair up the same way for the audio service; onStop
	 * clears both together.
	 */
	private boolean audioConnected;
	private boolean audioBindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private boolean showShare = true;
	/**
	 * Initial value only; onStart replaces it with the default play mode from the preferences
	 * before any click can use it.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;

	private TextView statusText;

	private SeekBar seekBar;

	private TextView totalTimeText;
	private TextView currentTimeText;
	/**
	 * Flipped on every blink tick; true means the next tick shows the current-time label.
	 */
	private boolean blinkOn;
	/**
	 * The three download MenuItems are kept from onCreateOptionsMenu so later updates can toggle
	 * them without a Menu argument.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Created with the activity, so it posts to the looper of the thread that builds the activity;
	 * used for the delayed status restore after a deletion.
	 */
	private final Handler handler = new Handler();
	/**
	 * Obtained from the playlist manager, or swapped for the service's own instance in
	 * onServiceConnected when isSamePlaylist holds.
	 */
	private Playlist playlist;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Replaced by applyThemeColor; the initial value is kept only when the toolbar theme attribute
	 * resolves to 0 and no explicit color is passed.
	 */
	private int tintColor = -536870913;
	private int themeColor;

	private MenuItem gotoCurrentItem;
	/**
	 * Decides, once the audio service is bound, whether the service takes this screen's playlist
	 * or this screen adopts the service's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceReference.get() may return null; then the connection stays unmarked and
			// nothing else runs.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				audioConnected = true;
			} else {
				return;
			}
			setupSeekBar();
			// With a playlist of its own, this screen decides what the service keeps: an empty
			// service takes this playlist; the same playlist makes this screen adopt the service's
			// instance; a different playlist that is preparing, playing or paused is left alone;
			// any other is replaced.
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					/* New playlist */
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					/* The current sublist is being played or loaded */
					playlist = currentPlaylist;
				} else if (currentPlaylist.state == AudioService.PlayerState.Preparing
						|| currentPlaylist.state == AudioService.PlayerState.Playing
						|| currentPlaylist.state == AudioService.PlayerState.Paused) {
					/* A different sublist is being played. Do nothing */
				} else {
					/* Current playlist not playing */
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Asks the framework to call onPrepareOptionsMenu again, now that the goto and
				// download items can be computed with the service bound.
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// Paused on this very episode: stopping the blink matches what the Paused
					// state broadcast does in AudioServiceReceiver.
					if (playlist.getCurrentIndex() == trackIndex
							&& audioService.currentState == AudioService.PlayerState.Paused) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null
								&& audioItem.matches(audioService
										.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			} else {
				// Without a playlist here, the screen adopts the service's non-empty playlist only
				// if it has the same player type and was built for this class, by exact class name
				// or by a fragment of it, and then shows its current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null
						&& currentPlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					if (className.equals(currentPlaylist.className)
							|| className
									.contains(currentPlaylist.classNamePart)) {
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes every audioService != null check treat the service as
			// gone until it reconnects.
			audioConnected = false;
			audioService = null;
		}

	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceReference.get() may return null; cacheBound is set before that is checked.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The same switch-then-merge pair, in the same order, runs in onStart when the
				// cache service is already bound.
				audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
				audioCacheService.mergeFile("Podcast33678_cache.dat");
				if (playlist != null) {
					boolean isSamePlaylist = false;
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Shows the stored cache status of the displayed episode as soon as the
						// cache is available.
						updateCacheState(item.uri);
						if (audioService != null
								&& playlist.isSamePlaylist(audioService
										.getPlaylist())
								&& audioService.trackIndex == trackIndex) {
							isSamePlaylist = true;
						}
						// The stored progress is restored only when the service is not on this
						// exact track, since then setupSeekBar and progressUpdater show the live
						// position instead.
						if (!isSamePlaylist) {
							restoreCachedProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}

	};

	/**
	 * Each tick toggles currentTimeText between visible and invisible, using blinkOn for the next
	 * state; the tick timing is left to RepeatingTask.
	 */
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {

		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}

	});
	/**
	 * Refreshes the seek bar from the service about once a second while it plays, rescheduling
	 * itself through seekBar.postDelayed. When paused it updates once and does not reschedule; it
	 * also ends when seekBar or the service is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null)
				return;
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isSamePlaylist = false;
				if (playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())) {
					isSamePlaylist = true;
				}
				// Only the bar of the episode the service is on is moved, but the rescheduling
				// below continues while the service plays any track.
				if (isSamePlaylist && audioService.trackIndex == trackIndex) {
					int position = audioService.getPosition();
					// A position of 0 or below resets to 0:00 instead of being formatted.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatPosition(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected final boolean isLegacyMode() {
		return true;
	}

	@Override
	public final String[] getActivityClasses() {
		// The array comes from resources, not from code in this class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getPlaylistPrefix() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast33678_activity_title);
	}

	@Override
	protected final boolean isAdsEnabled() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void onAdLayoutReady() {
		super.onAdLayoutReady();
		// The banner goes into contentAdLayout, the same container onCreate passes to loadBanner.
		AdManager.loadBanner(this,
				findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids that onCreateContextMenu adds: play 15, stream 14, download 12, download and
	 * play 11, cancel 13, pause 16, stop 17, rewind 18, delete 19. Downloads and deletes go
	 * through the bound cache service when there is one, otherwise through an explicit intent that
	 * starts it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 15:
			playWithMode(playMode);
			break;
		case 14:
			playWithMode(PlaybackMode.STREAM);
			break;
		case 12:
			if (audioCacheService != null) {
				// The second argument false asks for a download without autoplay, like the
				// AUTOPLAY extra of the intent below.
				audioCacheService.download(getCurrentUri(), false);
				return true;
			} else {
				intent = new Intent(
						"com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						com.BrimeVik.JWOnlineL.AudioCacheService.class);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentUri());
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			}
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A new request code per call keeps PendingIntent matching, which compares
					// request codes, from reusing one created earlier.
					final int requestCode = UniqueIdGenerator.nextId();
					PendingIntent autoplayIntent = Podcast33678.createPlayIntent(
							this, playlist, trackIndex, audioItem.title, requestCode);
					if (audioCacheService != null) {

						// Download with autoplay: the PendingIntent is handed over so the cache
						// can start playback of this track when the file is ready.
						audioCacheService.startDownload(getCurrentUri(), false,
								true, autoplayIntent);
					} else {
						intent = new Intent(
								"com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								com.BrimeVik.JWOnlineL.AudioCacheService.class);
						intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
								getCurrentUri());
						intent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", true);
						intent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY_INTENT",
								autoplayIntent);
						startService(intent);
					}
					// Leaves the switch to the final return true; without a playlist or item the
					// case returns true at once.
					break;
				}
			}
			return true;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
				return true;
			}
			return true;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
				return true;
			} else {
				intent = new Intent(
						"com.BrimeVik.JWOnlineL.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						com.BrimeVik.JWOnlineL.AudioCacheService.class);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentUri());
				startService(intent);
				return true;
			}
		case 16:
			// Pause acts only when the service is on this playlist and on this track index.
			if (isCurrentTrackActive()) {
				pausePlayback();
				return true;
			}
			return true;
		case 17:
			// Stop needs only the same playlist, not the same track, and goes to the service as a
			// STOP intent.
			if (isPlaylistActive()) {
				intent = new Intent(
						"com.BrimeVik.JWOnlineL.audio.action.STOP",
						null,
						getApplicationContext(),
						com.BrimeVik.JWOnlineL.AudioService.class);
				startService(intent);
				return true;
			}
			return true;
		case 18:
			if (isPlaylistActive()) {
				// seekTo(0) acts on the service's track; the stored progress reset targets the
				// playlist's current item, and the seek bar moves only when that track is the one
				// shown here.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					return true;
				}
				return true;
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before onStart runs, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setTitleResource(R.string.Podcast33678_activity_title);
		// Inflates the episode controls into the music_controls stub; a null result hides the stub
		// instead.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long presses on play, pause and the buttons area all open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// The restored index is used by onStart, which calls loadTrack(trackIndex) whenever it is
		// not -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int currentTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX,
						-1);
				playlist = Podcast33678_PlaylistManager.getCurrentPlaylist();
				loadTrack(currentTrackIndex);
			}
		}
		AdManager.loadBanner(this,
				findViewById(R.id.contentAdLayout));
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyThemeColor resolve the tint from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Builds the long-press menu from the cache status and the player state. Without a bound cache
	 * service or a playlist only the header title is set. addMenuItem skips ids already present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null)
			return;
		AudioItem item = playlist.getItem(trackIndex);
		// A downloadable episode with no cache entry offers download, cancel, stream, pause and
		// stop as the statuses allow; this branch never adds the plain play entry.
		if (item != null && item.isDownloadable()
				&& !audioCacheService.hasCacheEntry(getCurrentUri())) {
			// canDownload rules out QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so a cancelled or
			// failed download can be started again.
			if (downloadEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, 11,
						R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12,
						R.string.audio_context_menu_download);
			}
			if (isDownloadInProgress(getCurrentUri())) {
				addMenuItem(menu, 13,
						R.string.audio_context_menu_cancel_download);
			}
			// Stream is offered unless the cache already reports STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED.
			if (shouldShowAudioStream(getCurrentUri())) {
				addMenuItem(menu, 14,
						R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackActive()) {
				if (audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
			}
			if (isCurrentTrackActive()) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}
		} else {
			// With no service, isCurrentTrackActive returns false, so this branch ends up adding
			// Play.
			if (audioService == null) {
				if (isCurrentTrackActive()) {
					if (audioService.isPlaying()) {
					} else {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
				} else {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			} else {
				// Cached or not downloadable: Play unless this episode is playing, then Pause
				// while playing and Stop while playing or paused.
				if (isCurrentTrackActive()) {
					if (audioService.isPlaying()) {
					} else {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
				} else {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive()) {
					if (audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}
				}
				if (isCurrentTrackActive()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				}
			}
		}
		// Rewind appears only when the bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18,
					R.string.audio_context_menu_rewind);
		}
		// audioCacheService cannot be null here because of the early return above.
		if (audioCacheService.hasCacheEntry(getCurrentUri())) {
			addMenuItem(menu, 19,
					R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Held so updateDownloadMenuItems and updateGotoTrackItem can change visibility later;
		// findItem returns null for ids the menu lacks, and every user checks for that.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Pins the share action to the toolbar with its icon, or removes it from the menu.
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// Blinking keeps running through onStop and is stopped only here or by the Paused
		// handling.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// The reused activity takes the new intent as getIntent(), so a later onStart reads
			// its extra.
			setIntent(intent);
			Playlist newPlaylist = Podcast33678_PlaylistManager
					.getCurrentPlaylist();
			// The manager's playlist replaces the current one only when it exists; without a
			// TRACK_INDEX extra the screen keeps its track.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int currentTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			if (currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
		}
	}

	/**
	 * Options menu counterpart of the context menu: rewind, stop, download, cancel and delete
	 * behave like their context entries, plus goto current track, preferences and share.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.rewind: {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				return true;
			}
			return true;
		}
		case R.id.stop: {
			if (isPlaylistActive()) {
				intent = new Intent(
						"com.BrimeVik.JWOnlineL.audio.action.STOP",
						null,
						getApplicationContext(),
						com.BrimeVik.JWOnlineL.AudioService.class);
				startService(intent);
				return true;
			}
			return true;
		}
		case R.id.goto_current_track: {
			if (playlist != null) {
				// -1 means the playlist has no current track, which is reported with a toast
				// instead of loading.
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
		case R.id.download: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
				return true;
			} else {
				intent = new Intent(
						"com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						com.BrimeVik.JWOnlineL.AudioCacheService.class);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentUri());
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			}
		}
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
				return true;
			} else {
				intent = new Intent(
						"com.BrimeVik.JWOnlineL.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						com.BrimeVik.JWOnlineL.AudioCacheService.class);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentUri());
				startService(intent);
				return true;
			}
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		// Builds "title (artist, album, date) uri", where the parenthesis holds whichever of
		// artist, album and date are non-empty, joined by commas, and the date appears only when
		// DateParser can parse it.
		case R.id.share: {
			String stringToShare = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String itemTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					if (hasArtist || hasAlbum || hasDate) {
						itemTitle += " (";
						if (hasArtist) {
							itemTitle += artist;
							if (hasAlbum) {
								itemTitle += ", " + album;
							}
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									itemTitle += ", "
											+ DateUtils
													.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							itemTitle += album;
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									itemTitle += ", "
											+ DateUtils
													.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								itemTitle += DateUtils.formatDateTime(this,
										d.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						itemTitle += ")";
					}
					itemTitle += " ";
					itemTitle += audioItem.uri;
					stringToShare = itemTitle;
				}
				// With a playlist the title is replaced by the built text, which stays empty when
				// no item exists at trackIndex; without a playlist the activity title is shared.
				title = stringToShare;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text goes into the listening_to format and out through an ACTION_SEND
			// chooser-less intent as plain text.
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title));
		}
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			// Goto current track shows only when the service holds this playlist, the playlist has
			// a current index, and that index is not the one shown.
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isSamePlaylist
						&& currentTrackIndex != -1
						&& currentTrackIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		// Download shows for a downloadable, uncached episode that canDownload allows; cancel here
		// also shows for QUEUED, while updateDownloadMenuItems checks DOWNLOADING only; delete
		// shows once a cache entry exists.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isDownloadable() && !audioCacheService
					.hasCacheEntry(fromUri));
			if (downloadItem != null)
				downloadItem.setVisible(downloadable
						&& canDownload(fromUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable
						&& isDownloadInProgress(fromUri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable()
						&& audioCacheService.hasCacheEntry(getCurrentUri()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: playlist and track first, then the play mode, then the two binds, then the
	 * receivers, and last setupSeekBar, which changes nothing until the audio service is bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast33678_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// An index kept from an earlier start or restored in onCreate wins over the intent's
			// extra.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int currentTrackIndex = intent.getIntExtra(
							EXTRA_TRACK_INDEX, -1);
					if (currentTrackIndex != -1) {
						loadTrack(currentTrackIndex);
					}
				}
			}
		}
		// Read on every start, so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// Both flags are tested so a bind still waiting for its connection is not requested again.
		if (!audioConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent(
					"com.BrimeVik.JWOnlineL.audio.action.START",
					null,
					getApplicationContext(),
					com.BrimeVik.JWOnlineL.AudioService.class);
			// The same player type 2 is written into the service on connect and into every play
			// intent from this screen.
			intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent(
					"com.BrimeVik.JWOnlineL.AudioCache.action.START",
					null,
					getApplicationContext(),
					com.BrimeVik.JWOnlineL.AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it; BIND_IMPORTANT raises its priority while this screen is bound.
			startService(intent);
			bindService(intent, audioCacheConnection, BIND_IMPORTANT
					| BIND_AUTO_CREATE);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeFile("Podcast33678_cache.dat");
		}
		// Each receiver is created and registered only when null; onStop unregisters it and clears
		// the field, so registrations stay one per start.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED");
			audioServiceFilter
					.addAction("com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.BrimeVik.JWOnlineL.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter(
					"com.BrimeVik.JWOnlineL.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver,
						fileDownloaderFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheServiceFilter = new IntentFilter(
					"com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceFilter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED");
			audioCacheServiceFilter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADING");
			audioCacheServiceFilter
					.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceFilter
					.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceFilter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED");
			audioCacheServiceFilter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED");
			audioCacheServiceFilter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR");
			audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager
						.registerReceiver(audioCacheServiceReceiver,
								audioCacheServiceFilter);
			}
		}
		setupSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the cache state while audioCacheService still refers to the bound service, before
		// it is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);
		// A requested bind is undone even before it connected.
		if (audioBindRequested) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBindRequested) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// These cached views are dropped; the lazy getters and setupSeekBar find them again after
		// the next start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Skips an id already in the menu, so a call never adds a second entry with the same id.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * Without a bound cache service nothing can be downloaded; any status other than QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING allows a download.
	 */
	private boolean canDownload(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		return status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Stricter than isPlaylistActive: the service must hold this playlist and be on this screen's
	 * track index.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * A download counts as in progress while it is queued or downloading; an unbound cache reports
	 * false.
	 */
	private boolean isDownloadInProgress(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		return status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Empty or null URIs never match, even when no track is loaded and getCurrentUri returns an
	 * empty string.
	 */
	private boolean isCurrentTrack(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Only when the service is on this episode: the cache is marked PAUSED first, then the PAUSE
	 * intent goes to the service; for another track nothing happens.
	 */
	private void pausePlayback() {
		boolean isSamePlaylist = false;
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex) {
			isSamePlaylist = true;
		}
		if (isSamePlaylist) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(),
						CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent(
					"com.BrimeVik.JWOnlineL.audio.action.PAUSE",
					null,
					getApplicationContext(),
					com.BrimeVik.JWOnlineL.AudioService.class);
			startService(intent);
		}
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Applies the same rules as onPrepareOptionsMenu to the held MenuItems, with cancel tied to
	 * DOWNLOADING only, and calls supportInvalidateOptionsMenu only when at least one visibility
	 * actually changed.
	 */
	private void updateDownloadMenuItems() {
		boolean hasChanges = false;
		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isDownloadable() && !audioCacheService
					.hasCacheEntry(fromUri));
			if (downloadItem != null) {
				boolean show = downloadable && canDownload(fromUri);
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					hasChanges = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean show = downloadable
						&& audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					hasChanges = true;
				}
			}
			if (deleteItem != null) {
				boolean show = item != null && item.isDownloadable()
						&& audioCacheService.hasCacheEntry(getCurrentUri());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
					hasChanges = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					hasChanges = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					hasChanges = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					hasChanges = true;
				}
			}
		}
		if (hasChanges) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns an empty string without a playlist or without an item at trackIndex, for example at
	 * -1; callers comparing URIs test the length first.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Falls back to 0 when there is no seek bar; the value becomes SEEK_TO in play intents.
	 */
	private int getSeekPosition() {
		int seekPos = 0;
		if (getSeekBar() != null) {
			seekPos = seekBar.getProgress();
		}
		return seekPos;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Shows the item at the index: title, position in the list, relative date, description, cache
	 * status, saved progress and duration, then refreshes menus and the player-dependent controls.
	 * Nothing happens when the playlist has no item there, so trackIndex only ever takes indices
	 * with an item.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.title;
				String date = "";
				CharSequence description = item.description;

				if (item.date != null && item.date.length() > 0) {
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null) {
						// A parsed date is shown relative to now at minute resolution; an
						// unparsable date is shown as its raw text.
						date = DateUtils.getRelativeTimeSpanString(d.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView titleText = findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The index is shown one-based: index 0 in a playlist of 5 passes 1 and 5 to
					// the x_of_y string.
					String trackTitle = getString(R.string.x_of_y,
							this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackTitle);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateText = findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = findViewById(R.id.description_text);
				if (description == null) {
					// A missing description shows the no_description string instead of leaving the
					// old episode's text.
					description = getString(R.string.no_description);
				}
				if (descriptionText != null) {
					descriptionText.setText(description);
				}
				TextView artistHeading = findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);
				String artist = "";
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				updateCacheState(item.uri);
				CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
				if (audioCacheService != null) {
					cacheStatus = audioCacheService.getStatus(item.uri);
				}
				// The download bar stays only while this episode is downloading, so a bar left
				// from another episode disappears.
				if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				// Moves the bar only when the cache holds progress above 0; otherwise the bar
				// keeps its value.
				restoreCachedProgress(item.uri);
				if (item.duration > 0) {
					setTotalTime(TimeFormat.formatDuration(item.duration));
					if (getSeekBar() != null) {
						// The duration is multiplied by 1000, so 95 gives a max of 95000;
						// setupSeekBar later sets the max from the service's getDuration() once
						// this track is prepared.
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateGotoTrackItem();
				updateDownloadMenuItems();
				// Repeats AudioServiceReceiver's state handling, reading the state straight from
				// the service instead of a broadcast.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					AudioService.PlayerState state = audioService.getState();
					if (state == AudioService.PlayerState.Playing) {
						setupSeekBar();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlayerState.Paused) {
						stopBlinking();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlayerState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist
									.getItem(this.trackIndex);
							if (currentItem != null
									&& currentItem.isDownloadable()) {
								if (audioCacheService == null
										|| !audioCacheService
												.hasCacheEntry(currentItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Local or downloaded items and live streams play at once. Cached items play from cache.
	 * Otherwise the item streams or downloads, depending on the mode.
	 */
	private void playWithMode(PlaybackMode mode) {
		// An unset or invalid index does nothing. The service is given this playlist and marked
		// active before choosing how to play, so TRACK_INDEX in the PLAY intent refers to it.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item == null)
				return;
			if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
				Intent intent = new Intent(
						"com.BrimeVik.JWOnlineL.audio.action.PLAY",
						null,
						getApplicationContext(),
						com.BrimeVik.JWOnlineL.AudioService.class);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
				// The seek bar position becomes both SEEK_TO and the stored progress, so playback
				// starts where the bar shows.
				int seekPosition = getSeekPosition();
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, seekPosition);
				}
				showCacheStatus(CacheItem.CacheStatus.PLAYING);
				startAndBindAudio(intent);
			} else if (!item.isLiveStream() && item.isDownloadable()) {
				// Downloadable items need the cache to decide between cache, stream and download,
				// so an unbound cache stops here with a toast.
				if (audioCacheService == null) {
					Toast.makeText(this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
					return;
				}
				if (audioCacheService.hasCacheEntry(item.uri)) {
					Intent intent = new Intent(
							"com.BrimeVik.JWOnlineL.audio.action.PLAY",
							null,
							getApplicationContext(),
							com.BrimeVik.JWOnlineL.AudioService.class);
					intent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.BrimeVik.JWOnlineL.extra.SEEK_TO",
							seekPosition);
					audioCacheService
							.setProgress(item.uri, seekPosition);
					// STREAMING is shown when the service is already streaming this item,
					// otherwise PLAYING.
					boolean isStreaming = false;
					if (audioService != null
							&& isCurrentTrack(audioService
									.getCurrentItem().uri)) {
						if (audioService.isStreaming())
							isStreaming = true;
					}
					CacheItem.CacheStatus status = isStreaming ? CacheItem.CacheStatus.STREAMING
							: CacheItem.CacheStatus.PLAYING;
					showCacheStatus(status);
					startAndBindAudio(intent);
				} else {
					// Stream mode plays over the network; the status says PLAYING instead when the
					// service is already playing this item from its cache.
					if (mode == PlaybackMode.STREAM) {
						Intent intent = new Intent(
								"com.BrimeVik.JWOnlineL.audio.action.PLAY",
								null,
								getApplicationContext(),
								com.BrimeVik.JWOnlineL.AudioService.class);
						intent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX",
								trackIndex);
						intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.BrimeVik.JWOnlineL.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);
						boolean isCached = false;
						if (audioService != null
								&& isCurrentTrack(audioService.getCurrentItem().uri)) {
							if (audioService.isPlayingFromCache())
								isCached = true;
						}
						CacheItem.CacheStatus status = isCached ? CacheItem.CacheStatus.PLAYING
								: CacheItem.CacheStatus.STREAMING;
						showCacheStatus(status);
						startAndBindAudio(intent);
					} else if (canDownload(item.uri)) {
						String uri = item.uri;
						if (uri != null && uri.length() > 0) {
							// Downloads require external storage; its absence is reported with a
							// toast.
							if (StorageUtils.isExternalAvailable()) {
								audioCacheService.setProgress(item.uri,
										getSeekPosition());
								// download returns false when it could not be started, which is
								// reported with a toast.
								if (!audioCacheService.download(uri, true)) {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(
										this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Resets both the bar and the time label, even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * A stored progress of 0 leaves the bar and time label unchanged.
	 */
	private void restoreCachedProgress(String fromUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fromUri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormat.formatPosition(progress));
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setStatusMessage(String status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Always looks the bar up again, since onStop clears it. With the service prepared on this
	 * track, max and position come from the service and progressUpdater starts while playing;
	 * otherwise the cached progress for this episode is shown.
	 */
	private void setupSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = false;
			if (playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex) {
				isCurrentTrack = true;
			}
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatPosition(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int length = audioService.getDuration();
				if (length > 0) {
					setTotalTime(TimeFormat.formatPosition(length));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService == null || item == null) {
					seekBar.setProgress(0);
				} else {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.formatPosition(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			// A new listener replaces the previous one on every call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Programmatic setProgress calls from the receivers and the updater arrive
					// with fromUser false and are ignored; only drags seek.
					if (fromUser) {
						if (audioService != null) {
							boolean isSamePlaylist = false;
							if (playlist != null
									&& playlist
											.isSamePlaylist(audioService
													.getPlaylist())) {
								isSamePlaylist = true;
							}
							// The service seeks only when it is on this episode, but the time
							// label and the stored progress follow the drag either way, as long as
							// the service is bound.
							if (isSamePlaylist
									&& audioService.trackIndex == trackIndex) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.formatPosition(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentUri(),
										progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});
			// Pause shows only when the service plays this very track.
			updatePlayPauseButtons(audioService.isPlaying()
					&& isCurrentTrack);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED
					|| status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * The cache's status wins unless it is NONE: a DOWNLOADED entry shows DOWNLOADED while
	 * playing, and a NONE entry or an unbound cache returns the fallback such as PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheState(String uri,
			CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(uri);
		}
		if (status != CacheItem.CacheStatus.NONE) {
			return status;
		} else {
			return fallback;
		}
	}

	/**
	 * The service is started before binding so it runs on its own; binding only when not connected
	 * avoids a second bind, and a connected service gets setupSeekBar now since no
	 * onServiceConnected will follow.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		if (!audioConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	private void updateCacheState(String fromUri) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus cacheStatus = audioCacheService
					.getStatus(fromUri);
			showCacheStatus(cacheStatus);
		}
	}

	/**
	 * Goto shows when the service holds this playlist and its current index is not the shown
	 * track; the menu is invalidated only on a real change.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean show = audioService != null
					&& trackIndex != -1
					&& isPlaylistActive()
					&& !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (visible != show) {
				gotoCurrentItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a click on the whole buttons area does the
	 * same as the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Colors both the controls bar and the episode header background with the same color.
	 */
	private void setThemeColorEx(int color) {
		themeColor = color;
		LinearLayout controlLayout = findViewById(R.id.music_controls);
		if (controlLayout != null) {
			controlLayout.setBackgroundColor(themeColor);
		}
		LinearLayout headerLayout = findViewById(R.id.episode_header);
		if (headerLayout != null) {
			headerLayout.setBackgroundColor(themeColor);
		}
	}

	/**
	 * -1 resolves the tint from the toolbar theme's primary text color; any other value is used as
	 * is. Play and pause icons and the time, status, track and date texts all get the same tint.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttribute(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				Context themed = ThemeUtils.getThemedContext(this, themeId);
				tintColor = ThemeUtils.getPrimaryTextColor(themed);
			}
		} else {
			tintColor = color;
		}
		ImageView img = findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

	/**
	 * Offers streaming unless the cache already reports STREAMING, DOWNLOADING, DOWNLOADED,
	 * PLAYING or PAUSED; an unbound cache returns false.
	 */
	private boolean shouldShowAudioStream(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		return status != CacheItem.CacheStatus.STREAMING
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING
				&& status != CacheItem.CacheStatus.PAUSED;
	}

	/**
	 * Needs currentTimeText, which setCurrentTime looks up lazily; before that the call does
	 * nothing. The label is made visible when blinking starts.
	 */
	private void startBlinking() {
		if (blinkTask != null && currentTimeText != null) {
			blinkTask.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinkTask != null) {
			blinkTask.stop();
		}
	}

	/**
	 * Set in onCreate; onStart and onStop use it to register and unregister the three receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * A background of -1 keeps the current backgrounds; a text color of -1 makes applyThemeColor
	 * resolve it from the theme.
	 */
	@Override
	protected final void applyThemeColors(int backColor, int textColor) {
		if (backColor != -1) {
			setThemeColorEx(backColor);
		}
		applyThemeColor(textColor);
	}
}
