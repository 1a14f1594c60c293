/*
 * Shows one podcast episode from the current playlist and drives its playback, download and cache
 * state through two bound services. onStart fetches the playlist, shows a track, binds the audio
 * and cache services and registers three local broadcast receivers; onStop saves the cache, undoes
 * the binds and unregisters the receivers. Player, downloader and cache broadcasts are checked
 * against the shown track's uri before they touch the status text, seek bar, play/pause buttons or
 * menu items. Commands from the buttons and both menus reach the services by direct calls when
 * bound, or by start intents otherwise.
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

import com.BrimeVik.JWOnlineL.AudioService.PlayerState;
import com.BrimeVik.JWOnlineL.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast33681_Episode extends AndromoActivity {
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getPlaylistPrefix() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast33681_activity_title);
	}

	@Override
	protected final boolean isAdsEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected final boolean isLegacyMode() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setTitleResource(R.string.Podcast33681_activity_title);

		// Inflate the episode controls into the stub
		ViewStub viewStub = findViewById(R.id.music_controls);
		// findViewById returns null once the stub has been replaced by its layout, so a second
		// pass skips the inflation.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);

			// Keep the inflated layout's own ID
			viewStub.setInflatedId(View.NO_ID);

			View view = viewStub.inflate();
			if (view == null)
				viewStub.setVisibility(View.GONE);
		}

		// The buttons are looked up once and cached in fields that updatePlayPauseButtons also
		// fills. They are registered for the context menu, so a long press opens the play and
		// download choices built in onCreateContextMenu.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The index saved under "Track" by onSaveInstanceState is put back here. onStart, which
		// fetches the playlist, then shows that track because trackIndex is no longer -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null) {
				if (trackIndex != -1)
					showTrack(trackIndex);
			}
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();

				if (intent != null) {
					int trackNumber = intent
							.getIntExtra("TRACK_INDEX", -1);

					playlist = Podcast33681_PlaylistManager.getCurrentPlaylist();

					showTrack(trackNumber);
				}
			}
		}

		AdManager.loadBanner(this,
				findViewById(R.id.contentAdLayout));

		// The hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyColorTheme(-1);
	}

	@Override
	public final void onAdLayoutReady() {
		super.onAdLayoutReady();

		AdManager.loadBanner(this,
				findViewById(R.id.contentAdLayout));
	}

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receives player broadcasts and mirrors them onto the episode controls. Each action is
	 * checked against the shown track, so events about other tracks reset the controls or are
	 * ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateStr = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent
						.getParcelableExtra("com.BrimeVik.JWOnlineL.extra.CURRENT_ITEM");

				// Any broadcast from another player type, with no playlist or item, or for a
				// playlist position other than the shown track puts the controls in the idle
				// state: progress 0:00, play button shown, no blinking.
				if (playerType != 2
						|| playlist == null
						|| currentItem == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !currentItem.matches(playlist.getCurrentItem())) {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				} else if (playerType == 2) {
					// Enum.valueOf throws when the state extra is missing or names no PlayerState,
					// so the sender must always put a valid name.
					PlayerState currentPlayerState = PlayerState
							.valueOf(playerStateStr);

					updatePlayPauseButtons(currentPlayerState == PlayerState.Playing);

					if (currentPlayerState == PlayerState.Playing) {
						updateSeekBar();
						stopBlinking();
						// While playing, a known cache status such as DOWNLOADED is shown in place
						// of PLAYING; see resolveCacheStatus.
						setStatusText(resolveCacheStatus(getCurrentFileName(),
								CacheStatus.PLAYING));
					} else if (currentPlayerState == PlayerState.Paused) {
						// Paused playback is marked by blinking the current-time text through
						// progressBlinker.
						startBlinking();
						setStatusText(CacheStatus.PAUSED);
					} else if (currentPlayerState == PlayerState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileName(),
								CacheStatus.STOPPED));
					} else if (currentPlayerState == PlayerState.Preparing) {
						stopBlinking();

						// Preparing shows the buffering text only for a downloadable item with no
						// cache entry, because a cached file needs no buffering.
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(trackIndex);
							if (playItem != null && playItem.isDownloadable()) {
								if (audioCacheService == null
										|| !audioCacheService
												.hasCacheEntry(playItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The goto-current-track menu item is refreshed only when playback reaches
					// Playing.
					if (PlayerState.valueOf(playerStateStr) == PlayerState.Playing) {
						updateGotoItem();
					}
				}
			} else if ("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FILE");

				// Positions for other files are dropped. For the shown file the seek bar and time
				// text follow the player, and the cache stores the position so it can be restored
				// later by updateProgressFor or updateSeekBar.
				if (isCurrentTrack(fileName)) {
					int seekPosition = intent.getIntExtra(
							"com.BrimeVik.JWOnlineL.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.formatPosition(seekPosition));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName,
								seekPosition);
					}
				}
			} else if ("com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

			} else if ("com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED".equals(action)) {
				int currentTrack = intent.getIntExtra(
						"com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", -1);

				// The screen follows the service to a new track; a broadcast for the track already
				// shown is skipped so the views are not rebuilt.
				if (currentTrack != trackIndex) {
					showTrack(currentTrack);
				}
			} else if ("com.BrimeVik.JWOnlineL.broadcast.ERROR".equals(action)) {

				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}

			}
		}
	}

	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Shows download progress, cancellation and errors for the shown file only; each action first
	 * compares the FROM_URI extra with getCurrentFileName, and an empty uri never matches.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileName())) {
					long bytesRetrieved = intent.getLongExtra(
							"com.BrimeVik.JWOnlineL.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra(
							"com.BrimeVik.JWOnlineL.extra.TOTAL_BYTES", 0);

					// A total of 0 or less means the size is unknown, so only the byte count is
					// shown and the progress bar is left as it was.
					if (bytesTotal > 0) {
						String statusMsg = TimeFormat.formatProgress(
								context, bytesRetrieved, bytesTotal,
								context.getString(R.string.downloading_x_of_y_bytesize));

						setStatusMessage(statusMsg);

						// Both counts pass through the same scaleBytes call, so the bar's max and
						// progress stay on one scale.
						int progress = TimeFormat.scaleBytes(bytesRetrieved);
						int progressTotal = TimeFormat.scaleBytes(bytesTotal);

						// Update the download progress bar
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(progressTotal);
							downloadProgress.setProgress(progress);

							// The bar hides itself once progress reaches the total. For example,
							// when all bytes have arrived both values scale to the same number,
							// progress < progressTotal is false and the bar goes GONE.
							boolean shouldBeVisible = progress < progressTotal;

							int progressVisibility = shouldBeVisible ? View.VISIBLE
									: View.GONE;
							downloadProgress
									.setVisibility(progressVisibility);
						}
					} else {
						String statusMsg = TimeFormat
								.formatBytes(context, bytesRetrieved, context.getString(R.string.downloading_x_bytesize));

						setStatusMessage(statusMsg);
					}

					// Download progress can change which download, cancel and delete items should
					// be visible.
					updateMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileName())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileName())) {
					// A non-empty error message from the downloader is shown in place of the
					// generic ERROR label.
					String errorMessage = intent
							.getStringExtra("com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message,
								errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * The bound cache service and its binding flags. cacheServiceBound is set by the connection
	 * callbacks; cacheBindPending is set when onStart asks for the bind and is cleared only in
	 * onStop, which uses it to decide whether to unbind.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * On connect the cache files are selected, then the shown track's status, saved progress and
	 * menu items are refreshed, since they could not be read while the service was missing.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			// get service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();

			cacheServiceBound = true;

			if (audioCacheService != null) {
				// switchFile runs before mergeFile on every connect and on every later onStart
				// while bound, so both files named here are loaded in that order.
				audioCacheService
						.switchFile("audio_cache.dat");
				audioCacheService
						.mergeFile("Podcast33681_cache.dat");

				if (playlist != null) {
					AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null) {
						refreshCacheStatus(playItem.uri);

						// When the audio service is on this exact track, its live position is used
						// by updateSeekBar, so the saved cache progress is applied only when some
						// other track is playing.
						boolean playingThis = false;

						if (audioService != null) {
							Playlist playingPlaylist = audioService
									.getPlaylist();

							if (playlist.isSamePlaylist(playingPlaylist)
									&& audioService.trackIndex == trackIndex) {
								playingThis = true;
							}
						}

						if (!playingThis)
							updateProgressFor(playItem.uri);
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Follows cache service broadcasts for the shown file. Most actions end in updateMenuItems,
	 * since cache state decides which download, cancel and delete items appear.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Loading either of the two cache files selected in onStart and onServiceConnected can
			// change cache entries, so the menu is refreshed.
			if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FILENAME");

				if (fileName != null) {
					if (fileName
							.equals("audio_cache.dat")
							|| fileName
									.equals("Podcast33681_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");

				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentFileName())) {
					updateMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished or already cached download hides the progress bar, refreshes the menu
				// and records DOWNLOADED in the cache.
				final String uri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");

				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentFileName())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);

					if (uri != null) {
						if (audioCacheService != null) {
							if (playlist != null) {
								int progress = -1;

								// -1 means no position of this track is known (the service is unbound
								// or on another track). Then only the status is stored, so no saved
								// progress is overwritten.
								if (audioService != null && uri.equals(audioService.getCurrentItem().uri)) {
									// Example: the service is playing this uri at 42000, so
									// progress 42000 is stored with DOWNLOADED; if it plays
									// another uri, progress stays -1 and only the status is set.
									progress = audioService
											.getPosition();
								}

								if (progress != -1) {
									audioCacheService.setProgressAndStatus(uri,
											progress, CacheStatus.DOWNLOADED);
								} else {
									audioCacheService.setStatus(uri,
											CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");

				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentFileName())) {
					setStatusMessage(context.getString(R.string.status_deleted));

					// The deleted message stays for 4500 ms, then is replaced by the player's
					// state if it is playing or paused, or else by the cache status of the shown
					// file.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										CacheStatus status = audioCacheService
												.getStatus(getCurrentFileName());
										setStatusText(status);
									}
								} else if (audioCacheService != null) {
									CacheStatus status = audioCacheService
											.getStatus(getCurrentFileName());
									setStatusText(status);
								}
								updateMenuItems();
							}
						}, 4500);
					}

					// The toast confirms the deletion in addition to the temporary status text.
					Toast.makeText(Podcast33681_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");

				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentFileName())) {
					setStatusText(CacheStatus.CANCELLED);

					updateMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");

				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentFileName())) {
					String errorMessage = intent
							.getStringExtra("com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message,
								errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}

					updateMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.FILE");

				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentFileName())) {
					String statusStr = intent
							.getStringExtra("com.BrimeVik.JWOnlineL.extra.STATUS");

					if (statusStr != null) {
						// Enum.valueOf throws on a name that is not a CacheStatus, so only valid
						// names may be sent; a missing status extra is skipped.
						CacheStatus status = CacheStatus.valueOf(statusStr);

						setStatusText(status);

						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Returns the cache status of fileName, or defaultStatus when it is NONE or the cache service
	 * is unbound. Example: DOWNLOADED with default PLAYING returns DOWNLOADED; NONE with default
	 * STOPPED returns STOPPED.
	 */
	private CacheStatus resolveCacheStatus(String fileName,
			CacheStatus defaultStatus) {
		CacheStatus status = (audioCacheService != null) ? audioCacheService
				.getStatus(fileName) : CacheStatus.NONE;

		if (status == CacheStatus.NONE) {
			return defaultStatus;
		}

		return status;
	}

	/**
	 * Fetches the playlist if none is held and shows either the restored trackIndex or the
	 * intent's TRACK_INDEX extra. A -1 from either leaves the views untouched.
	 */
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast33681_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					int trackNumber = intent.getIntExtra(
							"TRACK_INDEX", -1);

					if (trackNumber != -1)
						showTrack(trackNumber);
				}
			}
		}

		// The play mode is read again on each start, so preference changes take effect when the
		// user comes back.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// A bind is requested only when neither connected nor pending; onStop clears both flags,
		// so each start after a stop binds again.
		if (!audioServiceConnected && !audioBindPending) {
			audioBindPending = true;

			Intent audioIntent = new Intent("com.BrimeVik.JWOnlineL.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// Player type 2 is the value this screen sends with every PLAY intent and compares
			// with in its receivers and connection callback.
			audioIntent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE",
					2);
			bindService(audioIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after this screen
		// unbinds.
		if (!cacheServiceBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			// Already bound with no new bind: the same two files are selected again, as in
			// onServiceConnected.
			if (audioCacheService != null) {
				audioCacheService
						.switchFile("audio_cache.dat");
				audioCacheService
						.mergeFile("Podcast33681_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and resets the field, so a receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.BrimeVik.JWOnlineL.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver,
						intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter
					.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver,
						intentFilter);
			}
		}

		// Fills the seek bar from the player, or from saved cache progress when this track is not
		// the one playing.
		updateSeekBar();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		super.onStop();

		// The save is requested before the service reference is cleared below.
		AudioCacheService.requestSave(this,
				audioCacheService);

		// A requested bind is undone even before it connected.
		if (audioBindPending) {
			// audioBindPending stays true after the connection arrives and is cleared only here,
			// so any bind made by onStart or startAudioService is undone on every stop.
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBindPending) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clearing these forces fresh lookups on the next start; with seekBar null,
		// progressUpdater returns without posting itself again.
		statusText = null;
		seekBar = null;
	}

	protected void onDestroy() {
		// The blinker is stopped before destruction so its task does not keep changing the view.
		progressBlinker.stop();
		super.onDestroy();
	}

	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls in onStart see the new extras.
			setIntent(intent);

			Playlist newPlaylist = Podcast33681_PlaylistManager.getCurrentPlaylist();

			// A null current playlist keeps the one already held, so the screen is not emptied.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int trackNumber = intent.getIntExtra("TRACK_INDEX",
					-1);

			if (trackNumber != -1) {
				showTrack(trackNumber);
			}
		}
	}

	/**
	 * Index of the shown item in playlist; -1 means none has been shown yet.
	 */
	private int trackIndex = -1;

	/**
	 * Shows the item at selectedTrack. An index with no item, or no playlist, changes nothing, so
	 * trackIndex keeps its old value. It then fills the text views, the cache status, the saved
	 * progress and the duration, and mirrors the player's state when the audio service is bound.
	 */
	private void showTrack(int selectedTrack) {
		if (playlist != null) {
			AudioItem selectedItem = playlist.getItem(selectedTrack);

			if (selectedItem != null) {
				trackIndex = selectedTrack;

				String elementTitle = selectedItem.title;
				String elementDescription = selectedItem.description;
				String elementDate = "";

				// A parsed date is shown as a relative time with minute resolution and abbreviated
				// units and months; an unparseable date string is shown as it stands, and a
				// missing one hides the date view.
				if (selectedItem.date != null
						&& selectedItem.date.length() > 0) {
					Date episodeDate = DateParser.parse(selectedItem.date);
					Date todayDate = new Date();

					if (episodeDate != null) {
						elementDate = DateUtils.getRelativeTimeSpanString(
								episodeDate.getTime(), todayDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						elementDate = selectedItem.date;
					}
				}

				TextView titleTextView = findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(elementTitle);
				}

				TextView trackTextView = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is shown one-based: trackIndex 2 in a 10-item playlist passes 3
					// and 10 to the x_of_y string.
					String trackText = getString(
							R.string.x_of_y, trackIndex + 1, playlist.size());

					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null)
						trackTextView.setVisibility(View.GONE);
				}

				TextView dateTextView = findViewById(R.id.date_text);
				if (elementDate != null && elementDate.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(elementDate);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}

				TextView descriptionTextView = findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					String description = elementDescription;

					// A null description falls back to the no_description text; an empty one is
					// shown as it is.
					if (description == null)
						description = getString(R.string.no_description);

					descriptionTextView.setText(description);
				}

				TextView artistLabel = findViewById(R.id.artist_heading);
				View artistSeparator = findViewById(R.id.artist_line);
				TextView artistTextView = findViewById(R.id.artist_text);

				String artistText = "";

				if (artistText.length() > 0) {
					if (artistLabel != null)
						artistLabel.setVisibility(View.VISIBLE);
					if (artistSeparator != null)
						artistSeparator.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null)
						artistLabel.setVisibility(View.GONE);
					if (artistSeparator != null)
						artistSeparator.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				String audioFileUrl = selectedItem.uri;
				// The stored cache status is shown first; the player state below can overwrite it
				// when the audio service is bound.
				refreshCacheStatus(audioFileUrl);

				CacheStatus cacheStatus = audioCacheService != null ? audioCacheService
						.getStatus(audioFileUrl) : CacheStatus.NONE;

				// The download bar is kept only while this file is downloading, so a bar left from
				// the previous track disappears.
				if (cacheStatus != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				updateProgressFor(selectedItem.uri);

				// The item's duration is multiplied by 1000 for the seek bar's max, so 90 gives
				// 90000. A duration of 0 or less leaves the total time and max unchanged.
				if (selectedItem.duration > 0) {
					setTotalTime(TimeFormat.formatDuration(selectedItem.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(selectedItem.duration * 1000);
					}
				}

				updateGotoItem();
				updateMenuItems();

				// This mirrors the player state the same way the STATE_CHANGED broadcast does, so
				// a newly shown track shows its state at once.
				if (audioService != null) {
					boolean isPlaying = audioService.isPlaying();
					updatePlayPauseButtons(isPlaying);

					PlayerState currentPlayerState = audioService
							.getState();

					if (currentPlayerState == PlayerState.Playing) {
						updateSeekBar();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileName(),
								CacheStatus.PLAYING));
					} else if (currentPlayerState == PlayerState.Paused) {
						startBlinking();
						setStatusText(CacheStatus.PAUSED);
					} else if (currentPlayerState == PlayerState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileName(),
								CacheStatus.STOPPED));
					} else if (currentPlayerState == PlayerState.Preparing) {
						stopBlinking();

						if (playlist != null) {
							AudioItem playItem = playlist.getItem(trackIndex);
							if (playItem != null && playItem.isDownloadable()) {
								if (audioCacheService == null
										|| !audioCacheService
												.hasCacheEntry(playItem.uri)) {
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
	 * True only when fileName is non-empty and equals the shown item's uri; because
	 * getCurrentFileName returns "" with no item, an empty name never counts as a match.
	 */
	private boolean isCurrentTrack(String fileName) {
		if (fileName != null) {
			if (fileName.length() > 0) {
				String currentFileName = getCurrentFileName();

				if (fileName.equals(currentFileName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True when the service holds the same playlist and its trackIndex is the shown one.
	 */
	private boolean isCurrentTrackActive() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Like isCurrentTrackActive but for any track of this playlist. Stop and rewind use it, so
	 * they also act while another episode of the list is playing.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Item ids for the context menu; they only need to differ from each other, since
	 * onContextItemSelected switches on them.
	 */
	private static boolean downloadsEnabled = true;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;

	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_REWIND = 18;

	private static final int CONTEXT_DELETE = 19;

	/**
	 * Builds the play, download and cache choices for the shown track each time the menu opens.
	 * With the cache service unbound only the header title is set.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem playItem = playlist.getItem(trackIndex);

			// The first branch is for a remote item not yet in the cache: download choices,
			// cancel, stream, pause and stop. The other branch, for cached or local items, offers
			// play, pause and stop.
			if (playItem != null && playItem.isDownloadable()
					&& !audioCacheService.hasCacheEntry(getCurrentFileName())) {
				if (downloadsEnabled) {
					if (canDownload(getCurrentFileName())) {
						addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_DOWNLOAD,
								R.string.audio_context_menu_download);
					}
				}
				if (isDownloading(getCurrentFileName()))
					addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);

				String fileName = getCurrentFileName();
				CacheStatus status = audioCacheService != null ? audioCacheService
						.getStatus(fileName) : CacheStatus.NONE;

				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean showStream = status != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED;

				if (showStream)
					addMenuItem(menu, CONTEXT_STREAM,
							R.string.audio_context_menu_stream);

				// isCurrentTrackActive is true only with a non-null audioService, so the calls
				// after && cannot see null.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PAUSE,
							R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItem(menu, CONTEXT_STOP,
							R.string.audio_context_menu_stop);
				}
			} else {
				// isCurrentTrackActive returns false while audioService is null, so the ||
				// short-circuits before audioService.isPlaying is reached.
				if (audioService == null) {
					if (!isCurrentTrackActive()
							|| !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_PLAY,
								R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive()
							|| !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_PLAY,
								R.string.audio_context_menu_play);
					}

					if (isCurrentTrackActive()
							&& audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_PAUSE,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu, CONTEXT_STOP,
								R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears once the seek bar is past zero, and delete whenever the cache holds
			// the file.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXT_REWIND,
						R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.hasCacheEntry(getCurrentFileName())) {
				addMenuItem(menu, CONTEXT_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only if its id is not present yet, so a menu that already holds an id keeps one
	 * copy.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleId);
	}

	/**
	 * Runs the chosen context action and returns true; unknown ids go to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case CONTEXT_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(trackIndex);

				if (playItem != null) {
					// A fresh request code gives each PendingIntent its own identity, so a later
					// one does not replace an earlier one with equal intents.
					int requestCode = UniqueIdGenerator.nextId();

					PendingIntent pendingIntent = Podcast33681
							.createPlayIntent(this, playlist,
									trackIndex, playItem.title, requestCode);

					// When bound, the service starts the download directly; otherwise a DOWNLOAD
					// intent carries the uri, autoplay flag and play intent to a new service
					// start.
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFileName(),
								false, true, pendingIntent);
					} else {
						Intent intent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
								getCurrentFileName());
						intent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", true);
						intent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
				}
			}

			break;
		case CONTEXT_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileName(), false);
			} else {
				Intent intent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentFileName());
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case CONTEXT_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileName());
			}
			break;
		case CONTEXT_PLAY:
			// Play uses the mode from preferences, while the stream choice always streams.
			startPlayerMode(playerMode);
			break;
		case CONTEXT_STREAM:
			startPlayerMode(PlaybackMode.STREAM);
			break;
		case CONTEXT_PAUSE:
			if (!isCurrentTrackActive())
				break;
			pausePlayback();
			break;
		case CONTEXT_STOP:
			// Stop is sent to the service only while this playlist is loaded there, so it never
			// stops another screen's playback.
			if (!isPlaylistActive())
				break;

			Intent stopIntent = new Intent("com.BrimeVik.JWOnlineL.audio.action.STOP", null,
					getApplicationContext(), AudioService.class);
			startService(stopIntent);
			break;
		case CONTEXT_REWIND:
			if (!isPlaylistActive())
				break;

			// The service rewinds; the cache progress reset goes to the playlist's current item,
			// and the seek bar is reset only if that item is the shown track.
			audioService.seekTo(0);

			if (audioCacheService != null) {
				if (playlist != null) {
					AudioItem playItem = playlist.getCurrentItem();

					if (playItem != null) {
						audioCacheService.setProgress(playItem.uri, 0);
					}
				}
			}

			if (getSeekBar() != null) {
				if (isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		case CONTEXT_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileName());
			} else {
				Intent intent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentFileName());
				startService(intent);
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Last accent colour applied to the controls and header; tintColor starts with a fixed ARGB
	 * value that applyColorTheme replaces once a theme colour is found.
	 */
	private int accentColor;
	private int tintColor = 0xDFFFFFFF;

	@Override
	protected final void applyThemeColors(int accentColor, int tintColor) {
		// An accent of -1 leaves the backgrounds alone; the tint is always passed on to
		// applyColorTheme.
		if (accentColor != -1) {
			this.accentColor = accentColor;

			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(this.accentColor);

			LinearLayout headerLayout = findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(this.accentColor);
		}

		applyColorTheme(tintColor);
	}

	// -1 takes the tint from the toolbar theme
	private void applyColorTheme(int tintColor) {
		if (tintColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttribute(this,
					R.attr.toolbar_theme);

			// A theme id of 0 means the toolbar theme attribute was not resolved, so the current
			// tint stays in use.
			if (themeId != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this,
						themeId);
				this.tintColor = ThemeUtils.getPrimaryTextColor(themedContext);
			}
		} else {
			this.tintColor = tintColor;
		}

		// SRC_IN paints the icons in the tint colour while keeping their shape.
		ImageView playControl = findViewById(R.id.play);
		if (playControl != null)
			playControl.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseControl = findViewById(R.id.pause);
		if (pauseControl != null)
			pauseControl.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.tintColor);

		TextView statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(this.tintColor);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.tintColor);

		TextView trackTextView = findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(this.tintColor);

		TextView dateTextView = findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(this.tintColor);
	}

	/**
	 * Set true only after a non-null service arrives in onServiceConnected; startAudioService
	 * reads it to choose between binding and refreshing the seek bar.
	 */
	private boolean audioServiceConnected;
	private AudioService audioService;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private Playlist playlist;

	/**
	 * Set when a bind to the audio service is requested; onStart checks it to avoid a second bind
	 * and onStop to decide whether to unbind.
	 */
	private boolean audioBindPending;

	/**
	 * Replaced in onStart by the preference value; STREAM is the value until then.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;

	/**
	 * Created with the activity, so delayed runnables such as the DELETED status restore run on
	 * its thread.
	 */
	private final Handler handler = new Handler();

	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	/**
	 * Flips the current-time text between visible and invisible each time the repeating task runs,
	 * marking paused playback; textBlinkVisible holds the state for the next run.
	 */
	private boolean textBlinkVisible;
	private RepeatingTask progressBlinker = new RepeatingTask(
			new Runnable() {
				public void run() {
					if (currentTimeText != null) {
						int visibility = textBlinkVisible ? View.VISIBLE
								: View.INVISIBLE;

						currentTimeText.setVisibility(visibility);

						textBlinkVisible = !textBlinkVisible;
					}
				}
			});

	/**
	 * Takes the service from the binder and reconciles playlists. A null service reference leaves
	 * audioServiceConnected false.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			// get service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			if (audioService == null)
				return;

			audioServiceConnected = true;

			updateSeekBar();

			if (playlist != null) {
				Playlist playingPlaylist = audioService.getPlaylist();

				// The service gets this screen's playlist when it has none or an empty one, or
				// when its playlist is not preparing, playing or paused. For the same playlist the
				// service's instance is adopted, so both share current index and state.
				if (playingPlaylist == null
						|| playingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(playingPlaylist)) {
					playlist = playingPlaylist;
				} else if (playingPlaylist.state != PlayerState.Preparing
						&& playingPlaylist.state != PlayerState.Playing
						&& playingPlaylist.state != PlayerState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				if (audioService != null) {
					if (playlist.getCurrentIndex() == trackIndex
							&& audioService.currentState == PlayerState.Paused) {
						AudioItem playItem = playlist.getCurrentItem();
						if (playItem != null)
							if (playItem.matches(audioService
									.getCurrentItem())) {
								startBlinking();
							}
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's playlist only if it
				// holds items, player type is 2 and its class name fields match this activity's
				// class name.
				Playlist playingPlaylist = audioService.getPlaylist();

				if (playingPlaylist != null && playingPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String clsName = getClass().getName();

					if (clsName.equals(playingPlaylist.className)
							|| clsName.contains(playingPlaylist.classNamePart)) {
						playlist = playingPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Shows free text in the status view, which is looked up once and cached until onStop clears
	 * it.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void setStatusText(CacheStatus status) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);

		if (statusText != null) {
			// STOPPED and READY clear the status line; any other status shows its label.
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * True for QUEUED or DOWNLOADING; always false while the cache service is unbound.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null)
			return false;

		CacheStatus status = audioCacheService
				.getStatus(uri);

		if (status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING) {
			return true;
		}

		return false;
	}

	/**
	 * False while the cache service is unbound or the file is queued, downloading, downloaded or
	 * playing; any other status, such as NONE or CANCELLED, allows a download.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null)
			return false;

		CacheStatus status = audioCacheService
				.getStatus(uri);

		if (status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING
				|| status == CacheStatus.DOWNLOADED
				|| status == CacheStatus.PLAYING) {
			return false;
		}

		return true;
	}

	private void refreshCacheStatus(String fileName) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileName);

			setStatusText(status);
		}
	}

	/**
	 * Restores the seek bar and time text from saved cache progress; a value of 0 or less leaves
	 * the current display as it is.
	 */
	private void updateProgressFor(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileName);

			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.formatPosition(progress));
				}
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			startPlayerMode(playerMode);
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private void pausePlayback() {
		if (!isCurrentTrackActive() || audioService == null) {
			return;
		}

		// The cache is marked PAUSED before the PAUSE intent reaches the service.
		if (audioCacheService != null)
			audioCacheService.setStatus(getCurrentFileName(),
					CacheStatus.PAUSED);

		Intent intent = new Intent("com.BrimeVik.JWOnlineL.audio.action.PAUSE", null, getApplicationContext(),
				AudioService.class);
		startService(intent);
	}

	/**
	 * Does nothing unless the playlist holds the shown index. Local files, resources and live
	 * streams play at once. A remote file plays from cache when an entry exists, or streams in
	 * STREAM mode. In any other mode the file is downloaded with autoplay requested.
	 */
	private void startPlayerMode(PlaybackMode playerMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// The service is given this playlist before the PLAY intent, so the TRACK_INDEX extra
		// refers to the list shown here.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			audioService.setPlaylistActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);

		if (item != null) {
			if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
				Intent intent = new Intent("com.BrimeVik.JWOnlineL.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE",
						2);
				// Playback resumes from the seek bar's position, and that position is also stored
				// as the file's cache progress.
				int seekPosition = getSeekPosition();
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.SEEK_TO", seekPosition);

				if (audioCacheService != null)
					audioCacheService.setProgress(item.uri, seekPosition);
				setStatusText(CacheStatus.PLAYING);

				startAudioService(intent);

			} else if (!item.isLiveStream() && item.isDownloadable()) {
				if (audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}

				if (audioCacheService.hasCacheEntry(item.uri)) {
					Intent intent = new Intent("com.BrimeVik.JWOnlineL.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE",
							2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.BrimeVik.JWOnlineL.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);

					// Example: if the service is already on this file and streaming, the status
					// shows STREAMING; in every other case, including an unbound service, it shows
					// PLAYING.
					CacheStatus statusBefore = audioService != null
							&& isCurrentTrack(audioService.getCurrentItem().uri) ? audioService
							.isStreaming() ? CacheStatus.STREAMING
							: CacheStatus.PLAYING
							: CacheStatus.PLAYING;

					setStatusText(statusBefore);

					startAudioService(intent);
				} else if (playerMode == PlaybackMode.STREAM) {
					Intent intent = new Intent("com.BrimeVik.JWOnlineL.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE",
							2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.BrimeVik.JWOnlineL.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);

					// The reverse of the cached case: STREAMING unless the service is already on
					// this file and playing it from the cache.
					CacheStatus statusBefore = audioService != null
							&& isCurrentTrack(audioService.getCurrentItem().uri) ? audioService
							.isPlayingFromCache() ? CacheStatus.PLAYING
							: CacheStatus.STREAMING
							: CacheStatus.STREAMING;

					setStatusText(statusBefore);

					startAudioService(intent);
				} else {
					// Not cached and not in stream mode: the seek position is saved first, then a
					// download with autoplay is requested. A false return from download, or no
					// external storage, is reported by a toast.
					if (canDownload(item.uri)) {
						final String fromUri = item.uri;

						if (fromUri != null && fromUri.length() > 0) {
							if (StorageUtils.isExternalAvailable()) {
								audioCacheService.setProgress(item.uri,
										getSeekPosition());
								if (!audioCacheService.download(fromUri, true)) {
									Toast.makeText(this,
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
	 * Reads the seek bar's progress, or 0 when the bar is not in the layout.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;

		if (getSeekBar() != null)
			seekPosition = seekBar.getProgress();
		return seekPosition;
	}

	/**
	 * Starts the service with the intent, then binds if not yet connected; when already connected,
	 * refreshes the seek bar so the progress updater starts.
	 */
	private void startAudioService(Intent audioIntent) {
		startService(audioIntent);

		if (!audioServiceConnected) {
			audioBindPending = true;
			bindService(audioIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Shows the pause button while playing and the play button otherwise. The buttons area gets
	 * the matching click listener, so a tap on it does the same as the visible button.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			buttonsView
					.setOnClickListener(showPauseButton ? pauseClickListener
							: playClickListener);
		}

		if (playButton != null)
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE
					: View.GONE);
	}

	/**
	 * Looks the seek bar up again on each call. A live position and duration are used only when
	 * the service is prepared and on this exact track; otherwise saved cache progress is shown.
	 * The method then installs the user-drag listener and syncs the buttons.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean playingThis = false;

			if (playlist != null) {
				Playlist playingPlaylist = audioService.getPlaylist();

				if (playlist.isSamePlaylist(playingPlaylist)
						&& audioService.trackIndex == trackIndex) {
					playingThis = true;
				}
			}

			if (audioService.isPrepared() && playingThis) {
				seekBar.setMax(audioService.getDuration());

				int seekPosition = audioService.getPosition();
				String currentText;
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					currentText = TimeFormat.formatPosition(seekPosition);
				} else {
					seekBar.setProgress(0);
					currentText = "0:00";
				}

				setCurrentTime(currentText);

				int duration = audioService.getDuration();
				String totalText = duration > 0 ? TimeFormat
						.formatPosition(duration) : "0:00";
				setTotalTime(totalText);

				if (audioService.isPlaying()) {
					// The first progressUpdater run is posted one second later; it reposts itself
					// while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// The stored progress is shown for a track that is not playing; without a cache
				// service or item the bar is reset to 0.
				AudioItem item = null;

				if (playlist != null)
					item = playlist.getItem(trackIndex);

				if (audioCacheService != null && item != null) {
					int progress = audioCacheService
							.getProgress(item.uri);

					String currentTime = "0:00";
					if (progress > 0) {
						seekBar.setProgress(progress);
						currentTime = TimeFormat.formatPosition(progress);
					} else {
						seekBar.setProgress(0);
					}

					setCurrentTime(currentTime);
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar bar, int progress,
						boolean fromUser) {
					// Only user drags act. They seek the service only when it is on this track,
					// but always update the time text and save progress, so a later play starts
					// from the dragged point.
					if (fromUser && audioService != null) {
						boolean playingThis = false;

						if (playlist != null) {
							Playlist playingPlaylist = audioService.getPlaylist();

							if (playlist.isSamePlaylist(playingPlaylist)) {
								playingThis = true;
							}
						}

						if (playingThis && audioService.trackIndex == trackIndex) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormat.formatPosition(progress));

						if (audioCacheService != null) {
							audioCacheService.setProgress(
									getCurrentFileName(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar bar) {
				}

				public void onStopTrackingTouch(SeekBar bar) {
				}
			});

			// The pause button is shown only while the service plays this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && playingThis);
		}
	}

	/**
	 * Shows goto-current-track when this playlist is loaded in the service and its current index
	 * is not the shown track. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();

			boolean shouldBeVisible = audioService != null
					&& trackIndex != -1 && isPlaylistActive()
					&& (playlist != null && playlist.getCurrentIndex() != trackIndex);

			if (isVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);

				supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept in fields so updateMenuItems and onPrepareOptionsMenu can change
		// their visibility later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private boolean showShareItem = true;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto-current-track is visible only with the service bound, this playlist loaded there
		// and a current index other than -1 and not the shown one.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int playlistTrack = playlist.getCurrentIndex();
				boolean shouldBeVisible = playlistActive
						&& playlistTrack != -1 && playlistTrack != trackIndex;

				gotoCurrentTrackItem.setVisible(shouldBeVisible);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// downloadable is true only for a remote item without a cache entry. Each entry then adds
		// its own status check.
		if (downloadsEnabled && audioCacheService != null
				&& playlist != null) {
			String fileName = getCurrentFileName();
			AudioItem playItem = playlist.getItem(trackIndex);
			boolean downloadable = false;

			if (playItem != null) {
				if (playItem.isDownloadable()) {
					boolean alreadyInCache = audioCacheService
							.hasCacheEntry(fileName);

					if (!alreadyInCache) {
						downloadable = true;
					}
				}
			}

			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canDownload(fileName));
			if (cancelDownloadItem != null)
				cancelDownloadItem
						.setVisible(downloadable && isDownloading(fileName));
			if (deleteItem != null)
				deleteItem.setVisible(!downloadable
						&& audioCacheService
								.hasCacheEntry(getCurrentFileName()));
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
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.goto_current_track:

			// The error text starts as no-playlist and becomes no-current-track once a playlist
			// exists but has no current index.
			int trackNumber = -1;
			int errorId = R.string.error_no_playlist;

			if (playlist != null) {
				trackNumber = playlist.getCurrentIndex();

				if (trackNumber != -1) {
					showTrack(trackNumber);
					return true;
				}

				errorId = R.string.no_current_track;
			}

			Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
			return true;

		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileName(), false);
			} else {
				intent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentFileName());
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", false);
				startService(intent);
			}

			return true;

		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileName());
			}

			return true;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileName());
			} else {
				intent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentFileName());
				startService(intent);
			}

			return true;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.BrimeVik.JWOnlineL.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.rewind:
			if (!isPlaylistActive())
				return true;

			// Same rewind as the context menu: the service seeks to 0, the current item's cache
			// progress is reset, and the seek bar resets only for the shown track.
			audioService.seekTo(0);

			if (audioCacheService != null) {
				if (playlist != null) {
					AudioItem playItem = playlist.getCurrentItem();

					if (playItem != null) {
						audioCacheService.setProgress(playItem.uri, 0);
					}
				}
			}

			if (getSeekBar() != null) {
				if (isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			return true;

		case R.id.share:
			String episodeText = "";
			// Without a playlist the activity title is shared; with a playlist but no item at
			// trackIndex the shared text is empty.
			String shareText = getTitle().toString();

			if (playlist != null) {
				AudioItem playItem = playlist.getItem(trackIndex);

				if (playItem != null) {
					String artistName = "";
					String albumTitle = "";
					String releaseDate = "";

					if (playItem.artist != null
							&& playItem.artist.length() > 0) {
						artistName = playItem.artist;
					}

					if (playItem.album != null
							&& playItem.album.length() > 0) {
						albumTitle = playItem.album;
					}

					if (playItem.date != null
							&& playItem.date.length() > 0) {
						releaseDate = playItem.date;
					}

					boolean hasArtist = artistName.length() > 0;
					boolean hasAlbum = albumTitle.length() > 0;
					boolean hasDate = releaseDate.length() > 0;

					String extra = playItem.title;

					// Builds "title (artist, album, date) uri" from the parts present. Example:
					// artist A, no album and a parsed date give "Title (A, <date>) uri"; a lone
					// date that fails to parse leaves "Title () uri".
					if (hasArtist || hasAlbum || hasDate) {
						extra += " (";

						if (hasArtist) {
							extra += artistName;

							if (hasAlbum) {
								extra += ", " + albumTitle;
							}

							if (hasDate) {
								Date date = DateParser.parse(releaseDate);

								if (date != null) {
									extra += ", "
											+ DateUtils
													.formatDateTime(
															Podcast33681_Episode.this,
															date.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							extra += albumTitle;

							if (hasDate) {
								Date date = DateParser.parse(releaseDate);

								if (date != null) {
									extra += ", "
											+ DateUtils
													.formatDateTime(
															Podcast33681_Episode.this,
															date.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(releaseDate);

							if (date != null) {
								extra += DateUtils.formatDateTime(this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						extra += ")";
					}

					episodeText += extra + " ";
					episodeText += playItem.uri;
				}

				shareText = episodeText;
			}

			intent = new Intent(Intent.ACTION_SEND);

			intent.setType("text/plain");
			// The text is wrapped in the listening_to string and offered to any app that accepts
			// plain text.
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, shareText));
			startActivity(intent);

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored under "Track", the key onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = findViewById(R.id.time_total);

		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = findViewById(R.id.time_current);

		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Sets the seek bar to 0 and the time text to "0:00"; the max is left unchanged.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Returns the cached seek bar, looking it up again after onStop has cleared it; null when the
	 * layout has none.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * Refreshes the position once a second while this playlist's shown track plays. It reposts
	 * itself only while playing, so a pause, stop or seek bar cleared by onStop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar == null)
				return;

			if (audioService != null
					&& (audioService.isPlaying() || audioService
							.isPaused())) {
				boolean playingThis = false;

				if (playlist != null) {
					Playlist playingPlaylist = audioService.getPlaylist();

					if (playlist.isSamePlaylist(playingPlaylist)) {
						playingThis = true;
					}
				}

				if (playingThis && audioService.trackIndex == trackIndex) {
					int seekPosition = audioService.getPosition();

					String currentText;

					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						currentText = TimeFormat.formatPosition(seekPosition);
					} else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}

					setCurrentTime(currentText);
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * The blinker is started even if the time view is not found yet; stopBlinking acts only when
	 * it has been found.
	 */
	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void stopBlinking() {
		if (progressBlinker != null) {
			if (currentTimeText != null) {
				// After stopping, the time text is made visible so the blink cannot leave it
				// hidden.
				progressBlinker.stop();

				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Recomputes visibility of the download, cancel and delete items from cache state and
	 * invalidates the options menu only when one of them changed. With the cache service or
	 * playlist missing all three are hidden.
	 */
	private void updateMenuItems() {
		boolean invalidateOptionsMenu = false;

		if (audioCacheService != null && playlist != null) {
			String fileName = getCurrentFileName();
			AudioItem playItem = playlist.getItem(trackIndex);
			boolean downloadable = false;

			if (playItem != null) {
				if (playItem.isDownloadable()) {
					boolean alreadyInCache = audioCacheService
							.hasCacheEntry(fileName);

					if (!alreadyInCache) {
						downloadable = true;
					}
				}
			}

			boolean downloadItemChanged = false;

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = downloadable && canDownload(fileName);

				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);

					downloadItemChanged = true;
				}
			}

			boolean cancelDownloadItemChanged = false;

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Unlike the download item, cancel here needs DOWNLOADING exactly; a QUEUED file
				// does not show it in this refresh.
				boolean shouldBeVisible = downloadable
						&& audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING;

				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);

					cancelDownloadItemChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = !downloadable
						&& audioCacheService
								.hasCacheEntry(getCurrentFileName());

				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);

					invalidateOptionsMenu = true;
				}
			}

			if (downloadItemChanged) {
				invalidateOptionsMenu = true;
			} else if (cancelDownloadItemChanged) {
				invalidateOptionsMenu = true;
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
		}

		if (invalidateOptionsMenu)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Returns the shown item's uri, or "" when there is no playlist or item; receivers and
	 * isCurrentTrack reject empty uris, so "" never matches a broadcast.
	 */
	private String getCurrentFileName() {
		if (playlist != null) {
			AudioItem playItem = playlist.getItem(trackIndex);

			if (playItem != null) {
				return playItem.uri;
			}
		}

		return "";
	}
}
