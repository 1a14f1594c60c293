/*
 * Shows one podcast episode from the current playlist: its title, position in the list, date,
 * description, cache status, a seek bar and play/pause controls, plus options and context menus to
 * play, stream, download, cancel, delete, rewind and share. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it, so
 * the service fields are null between a stop and the next connection callback. loadTrack sets
 * trackIndex and refreshes every view for that item, and startPlayback chooses between playing a
 * cached copy, streaming and downloading. Broadcasts from the services then drive the status text,
 * seek bar, buttons and menu items, which updateMenuItems and updateGotoItem rebuild only when a
 * visibility actually changes.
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

/**
 * The base activity calls the overridden hooks (getActivityTitle, setContentLayout, isAdsEnabled,
 * applyThemeColors and the others) to set up the page. Every helper here reads the shared fields
 * declared at the bottom, above all playlist, trackIndex, audioService and cacheService.
 */
public class Podcast33675_Episode extends AndromoActivity {

	/**
	 * Picks the track to show, then connects to both services and registers the receivers. The
	 * flag checks make repeated starts safe, because onStop clears the flags and receivers and the
	 * next start sets them up again.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		// A playlist already held from an earlier start or connection is kept. Only a missing one
		// is fetched from the playlist manager.
		if (playlist == null) {
			playlist = Podcast33675_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {

			// A trackIndex other than -1 comes from saved state or an earlier load, so loading it
			// again refreshes the views. Otherwise the TRACK_INDEX extra of the launching intent
			// is used, with -1 when the extra is absent.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					// This local trackIndex shadows the field. loadTrack copies it into the field
					// only when the playlist has an item at that index.
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Read the default play mode from preferences.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding is asynchronous, so audioBindRequested is set before the connection callback
		// arrives. Checking both flags keeps a second start from binding twice while the first
		// bind is still pending.
		if (!audioConnected && !audioBindRequested) {

			audioBindRequested = true;

			Intent audioServiceIntent = new Intent(
					"com.BrimeVik.JWOnlineL.audio.action.START", null, this
							.getApplicationContext(), AudioService.class);

			// Player type 2 is also written to the service's playerType in startPlayback and in
			// the connection callback, and STATE_CHANGED broadcasts are acted on only when they
			// carry this same type.
			audioServiceIntent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE",
					2);

			bindService(audioServiceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent i = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.START",
					null, this.getApplicationContext(), AudioCacheService.class);

			// Starting the cache service before binding keeps it running after onStop unbinds, so
			// downloads it has begun are not tied to this activity's binding.
			startService(i);

			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);

		} else if (cacheServiceBound && cacheService != null) {
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeFile("Podcast33675_cache.dat");
		}

		// Each receiver field is null after onStop, so each receiver is registered once per start
		// and never twice on the same manager.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED");

			filter.addAction("com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED");
			filter.addAction("com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED");
			filter.addAction("com.BrimeVik.JWOnlineL.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.BrimeVik.JWOnlineL.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED");
			filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED");
			filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Returns early while audioService is still null. The audio connection callback calls it
		// again once the service is bound.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * A new launch of the running activity can name another track. The playlist is replaced only
	 * when the manager returns a non-null one, and a load happens only when TRACK_INDEX is
	 * present.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast33675_PlaylistManager
					.getCurrentPlaylist();

			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are kept in fields so that onPrepareOptionsMenu, updateMenuItems and
		// updateGotoItem can toggle their visibility later without a menu reference.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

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
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent i;

		// Cases that build an Intent in i break out of the switch to startActivity at the end.
		// Every other case returns directly.
		switch (item.getItemId()) {
		case R.id.goto_current_track: {

			// Jumps to the track the playlist marks as current. When there is none, or no
			// playlist, a toast explains which of the two is missing.
			int message = 0;

			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();

				if (currentIndex != -1) {
					loadTrack(currentIndex);
					return true;
				} else {
					message = R.string.no_current_track;
				}
			} else {
				message = R.string.error_no_playlist;
			}

			Toast.makeText(this, message, Toast.LENGTH_LONG)
					.show();

			return true;
		}

		// Builds "title (artist, album, date) uri". Parts that are missing are skipped, and commas
		// appear only between parts that are present. For example, title "Ep 5", artist "Ann", no
		// album and an unparsable date give "Ep 5 (Ann) " followed by the uri. If no item exists
		// at trackIndex, name stays empty and so does the shared text.
		case R.id.share: {
			String name = "";
			String date = "";
			String shareText = getTitle().toString();

			if (playlist != null) {
				AudioItem episode = playlist.getItem(trackIndex);
				if (episode != null) {
					name = episode.title;
					String artist = episode.artist;
					String album = episode.album;
					date = episode.date;

					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;

					if (hasArtist || hasAlbum || hasDate) {
						name += " (";

						if (hasArtist) {
							name += artist;
							if (hasAlbum) {
								name += ", " + album;
							}
							if (hasDate) {
								// DateParser may return null. In that case the date is left out of
								// the text, even though hasDate is true.
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									name += ", " + DateUtils.formatDateTime(this,
											parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							name += album;
							if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									name += ", " + DateUtils.formatDateTime(this,
											parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date parsedDate = DateParser.parse(date);
							if (parsedDate != null) {
								name += DateUtils.formatDateTime(this,
										parsedDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						name += ")";
					}

					name += " ";
					name += episode.uri;
				}
				shareText = name;
			}

			i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			// The listening_to string wraps the built text, and the chooser of the ACTION_SEND
			// intent is opened by startActivity below.
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
					shareText));
			break;
		}

		case R.id.preferences:
			i = new Intent(this, PodcastPreferences.class);
			break;

		// With the cache service bound, the download is requested directly. Otherwise a DOWNLOAD
		// intent with FROM_URI and AUTOPLAY false starts the service with the same request.
		case R.id.download: {
			if (cacheService != null) {
				cacheService.download(getCurrentSource(), false);
				return true;
			} else {
				Intent downloadIntent = new Intent(
						"com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentSource());
				downloadIntent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}
		}

		// Without a bound cache service there is nothing to cancel, so the item is simply
		// consumed.
		case R.id.cancel_download: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentSource());
			}
			return true;
		}

		case R.id.delete: {
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentSource());
				return true;
			} else {
				Intent deleteIntent = new Intent(
						"com.BrimeVik.JWOnlineL.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentSource());
				startService(deleteIntent);
				return true;
			}
		}

		// A STOP is sent only when the service is playing this playlist, so a stop here never
		// halts a different playlist.
		case R.id.stop: {
			if (isPlaylistActive()) {
				i = new Intent("com.BrimeVik.JWOnlineL.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);

				startService(i);
			}
			return true;
		}

		// Seeks the service to 0 and clears the saved progress of the playlist's current item. The
		// seek bar is reset only when the displayed track is the one playing, because otherwise it
		// shows another track's saved position.
		case R.id.rewind: {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(i);

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The menu is filled only while the cache service is bound and a playlist exists.
		// Otherwise it keeps just the header title.
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// This branch is for a downloadable item that has no cache entry yet: download, cancel
			// and stream choices depend on its cache status.
			if (item != null && item.isDownloadable()
					&& !cacheService.hasCacheEntry(getCurrentSource())) {
				if (downloadsEnabled && canDownload(getCurrentSource())) {
					addMenuItem(menu, CONTEXTMENU_ITEM_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);

					addMenuItem(menu, CONTEXTMENU_ITEM_DOWNLOAD,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentSource())) {
					addMenuItem(menu, CONTEXTMENU_ITEM_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus status;

				// status is assigned inside the condition. Streaming is offered only when the item
				// is not already streaming, downloading, downloaded, playing or paused.
				boolean canStream = cacheService != null
						&& (status = cacheService
								.getStatus(getCurrentSource())) != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
						&& status != CacheItem.CacheStatus.PAUSED;

				if (canStream) {
					addMenuItem(menu, CONTEXTMENU_ITEM_STREAM,
							R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXTMENU_ITEM_PAUSE,
							R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive() && (audioService.isPlaying()
						|| audioService.isPaused())) {
					addMenuItem(menu, CONTEXTMENU_ITEM_STOP,
							R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXTMENU_ITEM_PLAY,
								R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXTMENU_ITEM_PLAY,
								R.string.audio_context_menu_play);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXTMENU_ITEM_PAUSE,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying()
							|| audioService.isPaused())) {
						addMenuItem(menu, CONTEXTMENU_ITEM_STOP,
								R.string.audio_context_menu_stop);
					}
				}
			}

			// Restart is offered whenever the seek bar has moved past 0, whether that position is
			// live playback or a saved cache progress.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXTMENU_ITEM_RESTART,
						R.string.audio_context_menu_rewind);
			}

			if (cacheService.hasCacheEntry(getCurrentSource())) {
				addMenuItem(menu, CONTEXTMENU_ITEM_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected void applyThemeColors(int themeColorLight, int themeColorDark) {

		// -1 means "no theme color", which leaves the controls' background unchanged. The dark
		// color goes to applyColors, which treats -1 as "derive from the toolbar theme".
		if (themeColorLight != -1) {
			controlsColor = themeColorLight;

			LinearLayout controlsControl = findViewById(R.id.music_controls);
			if (controlsControl != null) {
				controlsControl.setBackgroundColor(controlsColor);
			}

			LinearLayout headerControl = findViewById(R.id.episode_header);
			if (headerControl != null) {
				headerControl.setBackgroundColor(controlsColor);
			}
		}

		applyColors(themeColorDark);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent i;

		// Each case matches one of the CONTEXTMENU_ITEM ids that onCreateContextMenu added through
		// addMenuItem.
		switch (item.getItemId()) {
		case CONTEXTMENU_ITEM_STOP: {
			if (isPlaylistActive()) {
				i = new Intent("com.BrimeVik.JWOnlineL.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);

				this.startService(i);
			}
			return true;
		}

		case CONTEXTMENU_ITEM_PAUSE: {
			if (isCurrentTrackActive()) {
				pausePlayback();
				return true;
			}
			return true;
		}

		case CONTEXTMENU_ITEM_PLAY: {
			// Plays in the mode read from preferences in onStart. The stream item below forces
			// STREAM, whatever the preference.
			startPlayback(playbackMode);
			break;
		}

		case CONTEXTMENU_ITEM_STREAM: {
			startPlayback(PlaybackMode.STREAM);
			break;
		}

		case CONTEXTMENU_ITEM_DOWNLOAD: {
			if (cacheService != null) {
				cacheService.download(getCurrentSource(), false);
				return true;
			} else {
				Intent downloadIntent = new Intent(
						"com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentSource());
				downloadIntent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", false);
				this.startService(downloadIntent);
				return true;
			}
		}

		case CONTEXTMENU_ITEM_CANCEL_DOWNLOAD: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentSource());
				return true;
			} else {
				return true;
			}
		}

		// Builds a PendingIntent for this playlist and track with a fresh request code. The cache
		// service can use it to start playback once the download finishes. Both the direct call
		// and the intent fallback hand it over, and the fallback sets AUTOPLAY true.
		case CONTEXTMENU_ITEM_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				AudioItem audioFile = playlist.getItem(trackIndex);

				if (audioFile != null) {
					// A fresh id for each request, passed on to createPlayIntent.
					int requestCode = UniqueIdGenerator.nextId();
					String title = audioFile.title;

					PendingIntent pendingIntent = Podcast33675
							.createPlayIntent(this, playlist,
									trackIndex, title, requestCode);

					if (cacheService != null) {
						cacheService.startDownload(getCurrentSource(), false,
								true, pendingIntent);
					} else {
						Intent downloadIntent = new Intent(
								"com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
								getCurrentSource());
						downloadIntent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY",
								true);
						downloadIntent.putExtra(
								"com.BrimeVik.JWOnlineL.extra.AUTOPLAY_INTENT",
								pendingIntent);

						this.startService(downloadIntent);
					}
					break;
				}
			}
			return true;
		}

		case CONTEXTMENU_ITEM_DELETE: {
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentSource());
				return true;
			} else {
				Intent deleteIntent = new Intent(
						"com.BrimeVik.JWOnlineL.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI",
						getCurrentSource());
				this.startService(deleteIntent);
				return true;
			}
		}

		// Same steps as the rewind option: seek the service to 0, clear the saved progress of the
		// playing item, and reset the seek bar only for the active track.
		case CONTEXTMENU_ITEM_RESTART: {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						return true;
					}
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Adds an item only when no item with that id exists yet, so building the menu can never
	 * produce duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int textId) {

		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			menu.add(0, itemId, 0, textId);
		}
	}

	/**
	 * Reports false while the cache service is unbound. QUEUED and DOWNLOADING are the only
	 * statuses that allow a cancel.
	 */
	private boolean isQueuedOrDownloading(String uri) {

		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Allows a download for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
	 * NONE, STREAMING, PAUSED, CANCELLED and ERROR all permit one. It reports false while the
	 * cache service is unbound.
	 */
	private boolean canDownload(String uri) {

		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(uri);

		return status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING;
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	@Override
	public void onAdLayoutReady() {

		super.onAdLayoutReady();

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under "Track", which onCreate reads back into trackIndex.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Stops the repeating blink task, so it no longer toggles the time view once the activity
		// is gone.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Requests a save of the cache while cacheService is still set. The unbind below sets it
		// to null.
		AudioCacheService.requestSave(this, cacheService);

		// A requested bind is undone even before it connected. Resetting the request flags lets the
		// next onStart bind again.
		if (audioBindRequested) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBindRequested) {
			unbindService(cacheConnection);

			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Both views are looked up again lazily by their getters, and updateSeekBar also re-finds
		// the seek bar, after the next start.
		statusText = null;

		seekBar = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to item shows only when the service plays this playlist and its current index
		// differs from the displayed one. For example, showing track 2 while track 4 plays makes
		// it visible, and showing track 4 hides it.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService
						.getPlaylist());

				int currentTrackIndex = playlist.getCurrentIndex();

				boolean showGotoItem = playlistActive
						&& currentTrackIndex != -1
						&& currentTrackIndex != trackIndex;

				gotoCurrentItem.setVisible(showGotoItem);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		boolean canDownload = false;

		// The local canDownload means "downloadable and not yet cached". Download also needs a
		// status that allows it, cancel needs QUEUED or DOWNLOADING, and delete needs the opposite
		// case with an existing cache entry.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String source = getCurrentSource();

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable()
					&& !cacheService.hasCacheEntry(source)) {
				canDownload = true;
			}

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload
						&& canDownload(source));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload
						&& isQueuedOrDownloading(source));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(!canDownload
						&& cacheService
								.hasCacheEntry(getCurrentSource()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast33675_activity_title);
	}

	@Override
	protected String getPlaylistPrefix() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isAdsEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isLegacyMode() {
		return true;
	}

	@Override
	public String[] getActivityClasses() {
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, because onStart registers the receivers through this manager and
		// always runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setTitleResource(R.string.Podcast33675_activity_title);

		// The controls layout is inflated into the stub. The inflated id NO_ID keeps the inflated
		// layout's own id.
		ViewStub controlsStub = findViewById(R.id.music_controls);
		// Fills the music_controls stub with the episode controls. If inflation yields nothing,
		// the stub is hidden.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		// Each control also gets a context menu, so a long press opens the play, download and
		// delete choices.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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

		// Restores the saved track index. While playlist is still unset at this point, the load
		// happens in onStart, which sees trackIndex is no longer -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast33675_PlaylistManager
						.getCurrentPlaylist();

				loadTrack(trackIndex);
			}
		}

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, contentAdLayout);

		// Makes the hardware volume keys adjust the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyColors derive the control color from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Passing -1 derives the color from the toolbar theme: the primary text color of that
	 * theme. If the theme attribute does not resolve, the previous themeColorDefault stays. Any
	 * other value is used as it is.
	 */
	private void applyColors(int themeColor) {
		if (themeColor == -1) {
			final int themeId = ThemeUtils.resolveThemeAttribute(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColorDefault = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.getThemedContext(this, themeId));
				themeColor = themeColorDefault;
			}
		} else {
			themeColorDefault = themeColor;
		}

		// The controls take themeColorDefault rather than the argument. So when the theme
		// attribute fails to resolve, they keep the previous default color.
		ImageView playControl = findViewById(R.id.play);
		if (playControl != null) {
			playControl.setColorFilter(themeColorDefault,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseControl = findViewById(R.id.pause);
		if (pauseControl != null) {
			pauseControl.setColorFilter(themeColorDefault,
					PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeTextControl = findViewById(R.id.time_current);
		if (currentTimeTextControl != null) {
			currentTimeTextControl.setTextColor(themeColorDefault);
		}

		TextView statusTextControl = findViewById(R.id.status_text);
		if (statusTextControl != null) {
			statusTextControl.setTextColor(themeColorDefault);
		}

		TextView totalTimeControl = findViewById(R.id.time_total);
		if (totalTimeControl != null) {
			totalTimeControl.setTextColor(themeColorDefault);
		}

		TextView titleTextControl = findViewById(R.id.track_text);
		if (titleTextControl != null) {
			titleTextControl.setTextColor(themeColorDefault);
		}

		TextView dateTextControl = findViewById(R.id.date_text);
		if (dateTextControl != null) {
			dateTextControl.setTextColor(themeColorDefault);
		}
	}

	/**
	 * Prefers the cache service's status for the source and uses the fallback only when that
	 * status is NONE or the service is unbound. For example, a downloaded file that is playing
	 * shows DOWNLOADED, not PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String source,
			CacheItem.CacheStatus fallbackStatus) {
		AudioCacheService service = this.cacheService;
		CacheItem.CacheStatus status = service != null
				? service.getStatus(source) : CacheItem.CacheStatus.NONE;
		if (status != CacheItem.CacheStatus.NONE) {
			return status;
		}
		return fallbackStatus;
	}

	/**
	 * Starting the service before binding lets it outlive this activity's binding. When already
	 * connected, the seek bar is refreshed at once, because no connection callback will arrive to
	 * do it.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!audioConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Uses the current playbackMode, which onStart read from preferences.
			startPlayback(playbackMode);
		}
	}

	/**
	 * Plays the displayed track. Assets, local files and live streams are played directly. A remote
	 * item plays its cached copy if one exists, streams in STREAM mode, and otherwise starts a
	 * download that autoplays. The seek bar position is stored in the cache entry first so
	 * playback resumes there.
	 */
	private void startPlayback(PlaybackMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			// The service receives this playlist before any PLAY intent is sent, so the
			// TRACK_INDEX extra refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				if (!item.isAsset() && !item.isLocalFile() && !item.isLiveStream()) {
					if (!item.isLiveStream() && item.isDownloadable()) {

						if (cacheService == null) {
							Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
							return;
						}

						// Already cached: play the local copy.
						if (cacheService.hasCacheEntry(item.uri)) {
							Intent playIntent = new Intent(
									"com.BrimeVik.JWOnlineL.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX",
									trackIndex);
							playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
							// The seek bar position becomes both the SEEK_TO extra and the stored
							// cache progress, so playback and the saved position start from the
							// same point.
							int position = getSeekPosition();
							playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.SEEK_TO",
									position);
							cacheService.setProgress(item.uri, position);

							// Shows STREAMING only when the service is already streaming this same
							// track. Otherwise the cached copy is labelled PLAYING.
							showCacheStatus(audioService != null
									&& isCurrentTrack(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()
									? CacheItem.CacheStatus.STREAMING
									: CacheItem.CacheStatus.PLAYING);

							startAudioService(playIntent);
							return;
						}

						if (mode == PlaybackMode.STREAM) {
							Intent playIntent = new Intent(
									"com.BrimeVik.JWOnlineL.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX",
									trackIndex);
							playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.SEEK_TO",
									position);
							cacheService.setProgress(item.uri, position);

							// The reverse check: PLAYING when the service already plays this track
							// from cache, and STREAMING otherwise.
							showCacheStatus(audioService != null
									&& isCurrentTrack(audioService.getCurrentItem().uri)
									&& audioService.isPlayingFromCache()
									? CacheItem.CacheStatus.PLAYING
									: CacheItem.CacheStatus.STREAMING);

							startAudioService(playIntent);
							return;
						}

						// Otherwise download the file first.
						if (canDownload(item.uri)) {
							String source = item.uri;
							if (source != null && source.length() > 0) {
								// A download needs external storage. The true argument here,
								// against false from the menu download, goes with the autoplay the
								// method comment describes, and the saved position is stored
								// first.
								if (StorageUtils.isExternalAvailable()) {
									cacheService.setProgress(item.uri,
											getSeekPosition());
									if (!cacheService.download(source, true)) {
										Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
									return;
								}
								Toast.makeText(this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
							return;
						}
					}
				} else {
					// Assets, local files and live streams skip the cache checks. Progress is
					// stored only while the cache service is bound.
					Intent playIntent = new Intent(
							"com.BrimeVik.JWOnlineL.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.SEEK_TO",
							position);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, position);
					}
					showCacheStatus(CacheItem.CacheStatus.PLAYING);
					startAudioService(playIntent);
				}
			}
		}
	}

	private void pausePlayback() {
		// Pauses only when the service plays this playlist at the displayed index. The PAUSED
		// status is written to the cache before the PAUSE intent is sent.
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(
						audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex) {

			if (cacheService != null) {
				cacheService.setStatus(getCurrentSource(),
						CacheItem.CacheStatus.PAUSED);
			}

			Intent pauseIntent = new Intent("com.BrimeVik.JWOnlineL.audio.action.PAUSE",
					null, this.getApplicationContext(), AudioService.class);

			startService(pauseIntent);
		}
	}

	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private void updatePlayPauseButtons(boolean playing) {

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
			// The whole buttons area toggles along with the icons: while playing, a tap pauses;
			// otherwise a tap plays.
			buttonsView.setOnClickListener(playing ? pauseClickListener
					: playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex, which never equals a
	 * non-empty uri from a broadcast.
	 */
	private String getCurrentSource() {

		String source = "";

		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				source = item.uri;
			}
		}
		return source;
	}

	private boolean isCurrentTrack(String uri) {
		// An empty or null uri never counts as current, even though getCurrentSource can itself
		// return "".
		return uri != null && uri.length() > 0
				&& uri.equals(getCurrentSource());
	}

	/**
	 * Does nothing when the playlist has no item at the index, so trackIndex and the views keep
	 * their old values.
	 */
	private void loadTrack(int trackIndex) {

		if (playlist != null) {

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String date = "";

				// Parsable dates are shown relative to now with minute resolution and abbreviated
				// units. Unparsable ones are shown as the raw string.
				if (item.date != null && item.date.length() > 0) {
					Date parsedDate = DateParser.parse(item.date);
					Date currentDate = new Date();
					if (parsedDate != null) {
						CharSequence relativeTime = DateUtils
								.getRelativeTimeSpanString(
										parsedDate.getTime(),
										currentDate.getTime(),
										DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE
												| DateUtils.FORMAT_ABBREV_MONTH);
						date = relativeTime.toString();
					} else {
						date = item.date;
					}
				}

				TextView titleTextView = findViewById(
						R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title);
				}

				TextView trackTextView = findViewById(
						R.id.track_text);

				String trackNumberString = "";

				if (this.trackIndex != -1 && playlist != null) {
					// x_of_y takes a 1-based position. For example, trackIndex 0 in a 12-item
					// playlist shows the arguments 1 and 12.
					trackNumberString = getString(R.string.x_of_y,
							(this.trackIndex + 1), playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackNumberString);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = findViewById(
						R.id.date_text);

				if (date != null && date.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = findViewById(
						R.id.description_text);

				if (descriptionView != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionView.setText(description);
				}

				TextView artistHeadingView = findViewById(
						R.id.artist_heading);

				View artistLine = findViewById(R.id.artist_line);

				TextView artistView = findViewById(
						R.id.artist_text);
				if ("".length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText("");
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);

				// The download bar stays visible only while this item is downloading. Any other
				// status hides it.
				boolean isDownloading = cacheService != null ?
						cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING : false;

				if (!isDownloading) {
					hideDownloadProgress();
				}

				// Moves the seek bar to the saved cache progress, but only when that progress is
				// above 0.
				restoreSavedPosition(item.uri);

				// item.duration is multiplied by 1000 into the seek bar's units. For example, 1800
				// sets the max to 1800000.
				if (item.duration > 0) {
					int duration = item.duration;
					setTotalTimeText(TimeFormat.formatDuration(duration));
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}

				updateGotoItem();

				updateMenuItems();

				// Follows the same per-state handling as the STATE_CHANGED broadcast, so a freshly
				// loaded track shows the service's current state.
				if (audioService != null) {

					final boolean isPlaying = audioService.isPlaying();
					updatePlayPauseButtons(isPlaying);

					AudioService.PlayerState state = audioService.getState();

					if (state == AudioService.PlayerState.Playing) {
						updateSeekBar();
						stopBlinking();
						CacheItem.CacheStatus defaultStatus =
								CacheItem.CacheStatus.PLAYING;
						CacheItem.CacheStatus status = resolveCacheStatus(
								getCurrentSource(), defaultStatus);
						showCacheStatus(status);

					} else if (state == AudioService.PlayerState.Paused) {

						startBlinking();

						showCacheStatus(CacheItem.CacheStatus.PAUSED);

					} else if (state == AudioService.PlayerState.Stopped) {
						resetProgress();
						stopBlinking();

						CacheItem.CacheStatus defaultStatus =
								CacheItem.CacheStatus.STOPPED;
						CacheItem.CacheStatus status = resolveCacheStatus(
								getCurrentSource(), defaultStatus);
						showCacheStatus(status);
					} else if (state == AudioService.PlayerState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							item = playlist.getItem(this.trackIndex);
							// Buffering is shown only for downloadable items without a cache
							// entry, because cached files play locally.
							if (item != null && item.isDownloadable()) {
								if (cacheService == null
										|| !cacheService.hasCacheEntry(
												item.uri)) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}
		}
	}

	private void setTotalTimeText(String text) {

		if (totalTimeText == null) {
			totalTimeText = findViewById(
					R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void resetProgress() {

		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String text) {

		if (currentTimeText == null) {
			currentTimeText = findViewById(
					R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void updateSeekBar() {

		// Always looks the seek bar up again, because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null) {
			return;
		}

		boolean playlistActive = playlist != null && playlist.isSamePlaylist(
				audioService.getPlaylist());

		boolean currentTrackActive = playlistActive
				&& audioService.trackIndex == trackIndex;

		// While the service has this track prepared, the bar shows live position and duration.
		// Otherwise it shows the cache's saved progress for the item, or 0.
		if (audioService.isPrepared()
				&& currentTrackActive) {

			seekBar.setMax(audioService.getDuration());

			String currentTime;
			int position = audioService.getPosition();

			if (position > 0) {
				seekBar.setProgress(position);
				currentTime = TimeFormat.formatPosition(position);
			} else {
				seekBar.setProgress(0);
				currentTime = "0:00";
			}
			setCurrentTimeText(currentTime);

			String totalDuration = "";
			int duration = audioService.getDuration();
			if (duration > 0) {
				totalDuration = TimeFormat.formatPosition(duration);
			} else {
				totalDuration = "0:00";
			}
			setTotalTimeText(totalDuration);

			// Starts the once-per-second refresh. progressUpdater keeps reposting itself only
			// while the service is playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {

			AudioItem item = null;

			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}

			if (cacheService != null && item != null) {
				int streamProgress = cacheService.getProgress(item.uri);

				if (streamProgress > 0) {
					seekBar.setProgress(streamProgress);
					String currentTime = TimeFormat.formatPosition(
							streamProgress);
					setCurrentTimeText(currentTime);
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// A user's drag seeks the service only when this track is the one playing. The time text
		// and the stored cache progress follow the drag in every case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if (fromUser && audioService != null) {

					boolean playlistActive = playlist != null &&
							playlist.isSamePlaylist(
									audioService.getPlaylist());

					boolean currentTrackActive = playlistActive
							&& audioService.trackIndex == trackIndex;

					if (currentTrackActive) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormat.formatPosition(progress));

					if (cacheService != null) {
						cacheService.setProgress(getCurrentSource(),
								progress);
					}
				}
			}
		});

		// The pause icon shows only when the service is playing this very track.
		updatePlayPauseButtons(audioService.isPlaying() && currentTrackActive);
	}

	private void updateGotoItem() {

		if (gotoCurrentItem != null) {
			boolean wasVisible = gotoCurrentItem.isVisible();
			boolean show = false;

			if (audioService != null && trackIndex != -1) {
				if (isPlaylistActive()) {
					if (playlist != null
							&& playlist.getCurrentIndex() != trackIndex) {
						show = true;
					}
				}
			}

			// The options menu is rebuilt only when the visibility actually changes.
			if (wasVisible != show) {
				gotoCurrentItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * isPlaylistActive checks only that the service holds the same playlist. isCurrentTrackActive
	 * also requires the service's trackIndex to match the displayed track.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(
						audioService.getPlaylist());
	}

	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(
						audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * Returns 0 when no seek bar can be found.
	 */
	private int getSeekPosition() {

		int position = 0;

		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void restoreSavedPosition(String file) {

		if (cacheService != null) {
			int position = cacheService.getProgress(file);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatPosition(position));
				}
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The blinker may have left the time INVISIBLE, so stopping forces it back to visible. This is
	 * skipped until currentTimeText has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void updateCacheStatus(String source) {

		if (cacheService != null) {
			CacheItem.CacheStatus status =
					cacheService.getStatus(source);
			showCacheStatus(status);
		}
	}

	/**
	 * Looked up lazily and cleared in onStop, so the next start finds the view again.
	 */
	private TextView statusText;

	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(
					R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty status. Every other status shows its own label.
			if (status == CacheItem.CacheStatus.STOPPED
					|| status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void showStatus(String status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private View buttonsView;

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE",
						0);

				AudioItem currentItem = intent
						.getParcelableExtra(
								"com.BrimeVik.JWOnlineL.extra.CURRENT_ITEM");

				// Acts only for player type 2, when the playlist's current index is the displayed
				// track and the broadcast item matches the playlist's current item. Any other
				// state change resets this page to a stopped look.
				if (playerType == 2
						&& playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.matches(playlist.getCurrentItem())) {

					// state must be the name of a PlayerState constant for valueOf to map it.
					AudioService.PlayerState currentState = AudioService.PlayerState
							.valueOf(state);

					updatePlayPauseButtons(
							currentState == AudioService.PlayerState.Playing);

					if (currentState == AudioService.PlayerState.Playing) {
						updateSeekBar();
						stopBlinking();

						CacheItem.CacheStatus defaultStatus =
								CacheItem.CacheStatus.PLAYING;
						CacheItem.CacheStatus status = resolveCacheStatus(
								getCurrentSource(), defaultStatus);
						showCacheStatus(status);

					} else if (currentState == AudioService.PlayerState.Paused) {

						startBlinking();

						showCacheStatus(CacheItem.CacheStatus.PAUSED);

					} else if (currentState == AudioService.PlayerState.Stopped) {
						resetProgress();
						stopBlinking();

						CacheItem.CacheStatus defaultStatus =
								CacheItem.CacheStatus.STOPPED;
						CacheItem.CacheStatus status = resolveCacheStatus(
								getCurrentSource(), defaultStatus);
						showCacheStatus(status);

					} else if (currentState == AudioService.PlayerState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable()) {
								if (cacheService == null
										|| !cacheService.hasCacheEntry(
												item.uri)) {
									showStatus(getString(
											R.string.buffering));
								}
							}
						}
					}

					// Playing is the only state that refreshes the go-to item.
					if (AudioService.PlayerState.valueOf(state)
							== AudioService.PlayerState.Playing) {
						updateGotoItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}

			} else if ("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED".equals(
					action)) {

				String fileName = intent
						.getStringExtra("com.BrimeVik.JWOnlineL.extra.FILE");
				// Position updates for the displayed track move the seek bar and are also stored
				// as cache progress, so the position survives the service stopping.
				if (isCurrentTrack(fileName)) {

					int seekPosition = intent.getIntExtra(
							"com.BrimeVik.JWOnlineL.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormat.formatPosition(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(fileName, seekPosition);
					}
				}

			} else if ("com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
				// Now-playing text changes need no update on this page.

			} else if ("com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED".equals(
					action)) {
				int newTrackIndex = intent.getIntExtra(
						"com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", -1);

				// Follows the service to its new track unless it is already shown.
				if (newTrackIndex != trackIndex) {
					loadTrack(newTrackIndex);
				}

			} else if ("com.BrimeVik.JWOnlineL.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String file = intent.getStringExtra(
						"com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (file != null && file.length() > 0
						&& file.equals(getCurrentSource())) {
					long length = intent.getLongExtra(
							"com.BrimeVik.JWOnlineL.extra.PROGRESS_BYTES", 0);

					long contentLength = intent.getLongExtra(
							"com.BrimeVik.JWOnlineL.extra.TOTAL_BYTES", 0);

					// With a known total, both byte counts go through scaleBytes before reaching
					// the progress bar, which hides itself once progress reaches max. With an
					// unknown total, only the downloaded byte count is shown as text.
					if (contentLength > 0) {
						showStatus(TimeFormat.formatProgress(
								context, length, contentLength,
								context.getString(
										R.string.downloading_x_of_y_bytesize)));

						int progress = TimeFormat.scaleBytes(length);
						int max = TimeFormat.scaleBytes(contentLength);

						if (downloadProgress == null) {
							downloadProgress = findViewById(
									R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(
									progress < max ? View.VISIBLE : View.GONE);
						}

					} else {
						String downloading = context.getString(
								R.string.downloading_x_bytesize);
						showStatus(TimeFormat.formatBytes(
								context, length, downloading));
					}

					updateMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.CANCELLED".equals(
					action)) {
				String source = intent.getStringExtra(
						"com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (source != null && source.length() > 0
						&& source.equals(getCurrentSource())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.ERROR".equals(
					action)) {
				String source = intent.getStringExtra(
						"com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (source != null && source.length() > 0
						&& source.equals(getCurrentSource())) {
					String errorMessage = intent.getStringExtra(
							"com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message,
								errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	private ProgressBar downloadProgress;

	private void hideDownloadProgress() {

		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Works like onPrepareOptionsMenu, except that cancel here needs DOWNLOADING rather than
	 * QUEUED or DOWNLOADING. invalidate records whether any visibility changed, so the menu is
	 * rebuilt only when needed.
	 */
	private void updateMenuItems() {

		boolean invalidate = false;

		if (cacheService != null && playlist != null) {
			String source = getCurrentSource();

			boolean canDownload = false;

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null && item.isDownloadable()
					&& !cacheService.hasCacheEntry(source)) {
				canDownload = true;
			}

			if (downloadItem != null) {
				boolean currentlyVisible = downloadItem.isVisible();
				boolean visible = canDownload && canDownload(source);
				if (currentlyVisible != visible) {
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				boolean visible = canDownload && cacheService != null &&
						cacheService.getStatus(source) == CacheItem.CacheStatus.DOWNLOADING;
				if (currentlyVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean currentlyVisible = deleteItem.isVisible();
				boolean visible = !canDownload && cacheService.hasCacheEntry(getCurrentSource());
				if (currentlyVisible != visible) {
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(
				ComponentName name, IBinder service) {

			// The binder holds a reference to the service. If it yields null, the activity stays
			// unconnected and nothing else runs.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			if (audioService == null) {
				return;
			}

			audioConnected = true;

			updateSeekBar();

			if (playlist != null) {

				// Check first whether the service's playlist is the one this
				// activity displays, as it may be playing a different one.

				Playlist activePlaylist = audioService.getPlaylist();

				// An empty service playlist simply takes this one. When both are the same
				// playlist, the service's instance is adopted so its current index reflects
				// playback.
				if (activePlaylist == null
						|| activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(activePlaylist)) {
						playlist = activePlaylist;
					} else {

						// Replace the service's playlist only while it isn't
						// preparing, playing or paused.
						if (activePlaylist.state != AudioService.PlayerState.Preparing
								&& activePlaylist.state != AudioService.PlayerState.Playing
								&& activePlaylist.state != AudioService.PlayerState.Paused) {

							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				supportInvalidateOptionsMenu();

				if (audioService != null) {
					if (playlist.getCurrentIndex() ==
							trackIndex) {
						// Restarts the blinking time when the service is paused on the displayed
						// track, just as a Paused broadcast would.
						if (audioService.currentState == AudioService.PlayerState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null) {
								if (item.matches(audioService
										.getCurrentItem())) {
									startBlinking();
								}
							}
						}
					}
				}
			} else {

				// No playlist yet: take the service's podcast playlist if it
				// belongs to this activity and load its current track.

				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() > 0) {

					// Adopts the service's playlist only for player type 2, and only when its
					// stored class name equals this activity's class name or that name contains
					// classNamePart. Then the playlist's current track is loaded.
					if (audioService
							.getPlayerType() == 2) {
						// Only try to load a podcast playlist.

						String className = Podcast33675_Episode.this.getClass().getName();

						if (className.equals(activePlaylist.className)
								|| className.contains(activePlaylist.classNamePart)) {

							playlist = activePlaylist;

							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioBindRequested stays true, so onStart does not bind again. The existing binding
			// receives a new onServiceConnected if the service comes back.
			audioConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Marked bound even when the reference yields null, so onStart then neither rebinds
			// nor calls the null service.
			cacheServiceBound = true;
			if (cacheService != null) {

				cacheService.switchFile("audio_cache.dat");
				cacheService.mergeFile("Podcast33675_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						boolean currentTrackActive = audioService != null
								&& playlist.isSamePlaylist(
										audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;

						// The saved position is restored only when this track isn't the one
						// playing. Otherwise updateSeekBar already shows the live position.
						if (audioService == null || !currentTrackActive) {
							restoreSavedPosition(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED".equals(action)) {
				String s = intent.getStringExtra(
						"com.BrimeVik.JWOnlineL.extra.FILENAME");
				// LOADED counts only for the two cache files that onStart and the connection
				// callback select.
				if (s != null && (
						s.equals(
								"audio_cache.dat")
								|| s.equals(
								"Podcast33675_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADING".equals(
					action)) {
				String s = intent.getStringExtra(
						"com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (s != null && s.length() > 0
						&& s.equals(getCurrentSource())) {
					updateMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED".equals(
					action) || "com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE".equals(
					action)) {
				String s = intent.getStringExtra(
						"com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (s != null && s.length() > 0
						&& s.equals(getCurrentSource())) {
					hideDownloadProgress();
					updateMenuItems();

					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

					if (s != null && cacheService != null && playlist != null) {
						// -1 marks "no position of this track": the service is unbound or on another
						// track. In that case only the status is stored, and the saved position is
						// left unchanged.
						int progress = -1;

						// The progress is read from the service only when it is on the
						// just-downloaded uri.
						if (audioService != null && s.equals(audioService.getCurrentItem().uri)) {
							progress = audioService.getPosition();
						}

						if (progress != -1) {
							cacheService.setProgressAndStatus(s, progress,
									CacheItem.CacheStatus.DOWNLOADED);
						} else {
							cacheService.setStatus(s,
									CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED".equals(
					action)) {
				String s = intent.getStringExtra(
						"com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (s != null && s.length() > 0
						&& s.equals(getCurrentSource())) {
					showStatus(context.getString(R.string.status_deleted));
					// Shows "deleted" first and then, after 4500 ms, the regular status: playing
					// takes precedence, then paused, then the cache status. The menu items are
					// refreshed at that point too.
					if (handler != null) {
						// Restore the regular status after a short delay.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {

								if (audioService != null) {

									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(
												getCurrentSource()));
									}
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(
											getCurrentSource()));
								}

								updateMenuItems();
							}
						}, 4500);
					}

					String fileDeletedMessage = context.getString(
							R.string.downloaded_file_deleted);

					Toast.makeText(
							Podcast33675_Episode.this,
							fileDeletedMessage, Toast.LENGTH_LONG)
							.show();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED".equals(
					action)) {
				String file = intent.getStringExtra(
						"com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (file != null && file.length() > 0
						&& file.equals(getCurrentSource())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR".equals(
					action)) {
				String file = intent.getStringExtra(
						"com.BrimeVik.JWOnlineL.extra.FROM_URI");
				if (file != null && file.length() > 0
						&& file.equals(getCurrentSource())) {
					String errorMessage = intent.getStringExtra(
							"com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message,
								errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE".equals(
					action)) {
				String file = intent.getStringExtra(
						"com.BrimeVik.JWOnlineL.extra.FILE");
				if (file != null && file.length() > 0
						&& file.equals(getCurrentSource())) {
					String status = intent.getStringExtra(
							"com.BrimeVik.JWOnlineL.extra.STATUS");
					if (status != null) {
						// status must be the name of a CacheStatus constant, the same form as the
						// STATE extra in AudioServiceReceiver.
						CacheItem.CacheStatus s =
								CacheItem.CacheStatus.valueOf(status);
						showCacheStatus(s);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * The color used for icons and texts until applyColors resolves a theme color or is given one.
	 */
	private int themeColorDefault = -536870913;

	private boolean audioConnected;
	private LocalBroadcastManager broadcastManager;

	private boolean audioBindRequested;

	private AudioService audioService;
	private Playlist playlist;

	/**
	 * -1 means no track is loaded. Only loadTrack, onCreate's restore and the initial value set
	 * it.
	 */
	private int trackIndex = -1;

	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private int controlsColor;

	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;

	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private SeekBar seekBar;

	private AudioServiceReceiver audioReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheServiceReceiver cacheReceiver;

	private boolean showShare = true;

	/**
	 * Static, so it is shared by every instance. It gates the download choices in both menus.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * The nine context ids (11 to 19) are all distinct. The same constants are added in
	 * onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int CONTEXTMENU_ITEM_PLAY = 15;
	private static final int CONTEXTMENU_ITEM_PAUSE = 16;
	private static final int CONTEXTMENU_ITEM_STOP = 17;
	private static final int CONTEXTMENU_ITEM_RESTART = 18;
	private static final int CONTEXTMENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXTMENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXTMENU_ITEM_DELETE = 19;

	private static final int CONTEXTMENU_ITEM_STREAM = 14;

	private static final int CONTEXTMENU_ITEM_DOWNLOAD_AND_PLAY = 11;

	/**
	 * Overwritten in onStart with the default play mode from preferences.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * Created with the activity, so delayed work such as the status reset after a delete runs on
	 * the thread that created it.
	 */
	private final Handler handler = new Handler();

	private boolean textBlinkVisible;

	/**
	 * Each run flips currentTimeText between VISIBLE and INVISIBLE. stopBlinking stops it and
	 * forces the text back to VISIBLE.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(textBlinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * While the service plays or is paused on this track, it copies the position to the seek bar.
	 * It reposts itself after 1000 ms only while playing, so a pause ends the loop after one
	 * update.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (seekBar != null) {
				if (audioService != null) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						boolean currentTrack = playlist != null && playlist
								.isSamePlaylist(
										audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;

						if (currentTrack) {
							int position = audioService.getPosition();
							if (position > 0) {
								seekBar.setProgress(position);
								setCurrentTimeText(
										TimeFormat.formatPosition(position));
							} else {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		}
	};

}
