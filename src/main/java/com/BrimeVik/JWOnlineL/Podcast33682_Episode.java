/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services. onStart looks up the playlist, shows the chosen track, binds AudioService for
 * playback and AudioCacheService for download status and saved positions, and registers three
 * local broadcast receivers; onStop asks the cache to save and then undoes the binds and
 * registrations. showTrack fills the episode views for currentTrackIndex and then syncs the status
 * text, seek bar, menu and play/pause buttons with the service state. startPlayback picks one of
 * four paths: direct play, play from cache, stream, or download-and-play. The receivers keep the
 * screen in step by matching each broadcast's URI against getCurrentUri().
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

public class Podcast33682_Episode extends AndromoActivity {
    /**
     * Static, so every instance of this activity shares it; here it is only read by isAdsEnabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Private and static, and only read in the shown code, so the download entries of both menus
     * depend only on the cache status of the track.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Set only by applyThemeColors when it gets a real color rather than -1; the same value is
     * then painted on the controls and the header.
     */
    private int accentColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Index in playlist of the episode on screen, with -1 meaning none yet. It can differ from
     * audioService.trackIndex, which is why most checks compare the two. It is saved under "Track"
     * and read back in onCreate.
     */
    private int currentTrackIndex = -1;
    /**
     * When true the share item is pinned to the action bar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Read again from PodcastPreferences in every onStart. The play button and context item 15
     * pass it to startPlayback, and item 14 uses STREAM whatever this holds.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * Null until it comes from Podcast33682_PlaylistManager or from the bound AudioService. On
     * connect it may be swapped for the service's own instance of the same playlist.
     */
    private Playlist playlist;
    /**
     * The view fields below are looked up on first use; onStop sets seekBar and statusText back to
     * null so the next lookup finds them again.
     */
    private TextView timeTotal;
    private TextView timeCurrent;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private View buttons;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    /**
     * Non-null only from onServiceConnected until a disconnect or onStop, so every use checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * Set when a bind is requested and left true after the connection arrives; onStop reads it to
     * decide whether to unbind.
     */
    private boolean audioBindPending;
    private boolean audioServiceConnected;
    /**
     * Same life cycle as audioService, but for the cache service that holds download status and
     * saved playback positions per URI.
     */
    private AudioCacheService cacheService;
    private boolean cacheBindPending;
    /**
     * Unlike audioServiceConnected, this is set as soon as the callback runs, even if the service
     * reference comes back null.
     */
    private boolean cacheServiceBound;
    /**
     * Menu items kept from onCreateOptionsMenu; they stay null until the menu is built, so each
     * user checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;

    /**
     * Created while the activity is built, so it posts to that thread's looper; used only for the
     * delayed status refresh after a file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * ARGB tint for the play and pause icons and the time and status texts; applyColorTheme
     * replaces it.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * One instance each, shared by the buttons and by the buttons container;
     * updatePlayPauseButtons swaps which one the container uses.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it, onStop
     * unregisters it and sets it to null, so a second onStart doesn't register it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Tells the blink task what to do on its next tick: show the time text when true, hide it when
     * false.
     */
    private boolean blinkOn;
    // Toggles the visibility of the current time text on each tick
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                // The text takes the state from before the flip. Starting with false, tick 1 hides
                // it and tick 2 shows it, so it alternates until the task stops.
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the position once, then posts itself again after 1000 ms through the seek bar for
     * as long as the service is playing. Once playback pauses or stops it refreshes one last time
     * and stops posting; setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // The bar only moves when the service is playing this exact track of this
                    // playlist, so the position of another episode never shows here. The loop
                    // still keeps running in that case.
                    boolean playingCurrent = (
                            playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == currentTrackIndex
                    );
                    if (playingCurrent) {
                        int position = audioService.getPosition();
                        // Zero or a negative position shows as 0:00 rather than going through the
                        // formatter.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.formatPosition(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    // Only a playing service keeps the loop alive; a paused one gets the single
                    // refresh above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Bind callback for AudioService. It syncs the seek bar first, then settles which playlist the
     * activity and the service share.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference can yield null, and everything below is skipped in that case.
            // audioServiceConnected then stays false; onStop still unbinds.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                audioServiceConnected = true;
                // Runs before any playlist work because setupSeekBar needs audioService to be set.
                setupSeekBar();
                // Two paths. With its own playlist the activity tries to agree with the service;
                // without one it adopts the service's playlist when that playlist belongs to this
                // podcast screen.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // The activity adopts the service's own instance of the same playlist,
                            // so its current index and player state match what the service is
                            // doing. Keeping the local copy would leave getCurrentIndex() stale.
                            playlist = servicePlaylist;
                        } else if (servicePlaylist.state != AudioService.PlayerState.Preparing &&
                                servicePlaylist.state != AudioService.PlayerState.Playing &&
                                servicePlaylist.state != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 marks this podcast player. The same number goes into
                            // the PLAYER_TYPE extras and is checked in the STATE_CHANGED receiver
                            // and below.
                            audioService.playerType = 2;
                        }
                    } else {
                        // A missing or empty service playlist is always replaced with this one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track item follows the new
                    // playlist state.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        // When the shown track is the service's paused current item, blinking
                        // stops and the time stays still.
                        if (playlist.getCurrentIndex() == currentTrackIndex &&
                                audioService.currentState == AudioService.PlayerState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                } else {
                    // Adopted only when the service is on player type 2 and its playlist's
                    // className equals this class name or contains classNamePart; then its current
                    // track is shown.
                    Playlist podcastPlaylist = audioService.getPlaylist();
                    if (podcastPlaylist != null &&
                            podcastPlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        String className = getClass().getName();
                        if (className.equals(podcastPlaylist.className) ||
                                className.contains(podcastPlaylist.classNamePart)) {
                            playlist = podcastPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the service fields are cleared; audioBindPending stays set, so onStop still
            // calls unbindService.
            audioServiceConnected = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bind callback for AudioCacheService. It loads this podcast's cache data and then
            // shows the stored status and position of the shown track.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // The shared cache file is switched in first, then this podcast's file is merged
                // into it. onStart repeats the pair, and the LOADED receiver reacts to either
                // name.
                cacheService.switchFile("audio_cache.dat");
                cacheService.mergeFile("Podcast33682_cache.dat");
                if (playlist != null) {
                    AudioItem current = playlist.getItem(currentTrackIndex);
                    if (current != null) {
                        updateCacheStatus(current.uri);
                        boolean playingCurrentTrack = (
                                audioService != null &&
                                        playlist.isSamePlaylist(
                                                        audioService.getPlaylist()
                                        ) &&
                                        audioService.trackIndex == currentTrackIndex
                        );
                        // The saved position is used only when the audio service is not on this
                        // track; otherwise setupSeekBar and the position broadcasts supply the
                        // live value.
                        if (!playingCurrentTrack) {
                            updateProgressFromCache(current.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    @Override
    public final String[] getActivityClasses() {
        // Class names for this activity, read from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyThemeColors(int color, int textColor) {
        // A color of -1 means none was given, so the backgrounds keep their color. The text color
        // is still passed on to applyColorTheme.
        if (color != -1) {
            this.accentColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.accentColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.accentColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected final boolean isLegacyMode() {
        return true;
    }

    @Override
    public final void onAdLayoutReady() {
        // After the base class prepares the ad layout, a banner is loaded into contentAdLayout;
        // onCreate loads one there as well.
        super.onAdLayoutReady();
        LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);
    }

    @Override
    protected final String getPlaylistPrefix() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast33682_activity_title);
    }

    @Override
    protected final boolean isAdsEnabled() {
        // Ads follow the helper's answer for the "none" key.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handling, so the activity ends even if the base class
        // does more on back.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles ids 11 to 19, the ones onCreateContextMenu adds; any other id goes to the base
     * class. Every handled id returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download and play. A PendingIntent that replays this track is built with a fresh id
            // from UniqueIdGenerator and given to the download, so the cache can start playback
            // once the file is stored.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        PendingIntent pendingIntent = Podcast33682.createPlayIntent(
                                this,
                                playlist,
                                currentTrackIndex,
                                audioItem.title,
                                UniqueIdGenerator.nextId()
                        );
                        if (cacheService != null) {
                            cacheService.startDownload(
                                    getCurrentUri(),
                                    false,
                                    true,
                                    pendingIntent
                            );
                        } else {
                            // Without a bound cache service the same request is sent as a DOWNLOAD
                            // command carrying the URI, AUTOPLAY true and the play intent.
                            Intent downloadIntent = new Intent(
                                    "com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra(
                                    "com.BrimeVik.JWOnlineL.extra.FROM_URI",
                                    getCurrentUri()
                            );
                            downloadIntent.putExtra(
                                    "com.BrimeVik.JWOnlineL.extra.AUTOPLAY",
                                    true
                            );
                            downloadIntent.putExtra(
                                    "com.BrimeVik.JWOnlineL.extra.AUTOPLAY_INTENT",
                                    pendingIntent
                            );
                            startService(downloadIntent);
                        }
                        // The break reaches the final return true below, like the other cases.
                        break;
                    }
                }
                return true;
            case 12:
                // Download only: the direct call passes false, and the intent fallback sets
                // AUTOPLAY false.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(),
                            false);
                } else {
                    Intent downloadOnlyIntent = new Intent(
                            "com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class
                    );
                    downloadOnlyIntent.putExtra(
                            "com.BrimeVik.JWOnlineL.extra.FROM_URI",
                            getCurrentUri()
                    );
                    downloadOnlyIntent.putExtra(
                            "com.BrimeVik.JWOnlineL.extra.AUTOPLAY",
                            false
                    );
                    startService(downloadOnlyIntent);
                }
                return true;
            case 13:
                // Cancel only works through the bound service; without one nothing is sent.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // Item 14 always streams, while item 15 follows the preferred playMode.
                startPlayback(PlaybackMode.STREAM);
                break;
            case 15:
                startPlayback(playMode);
                break;
            case 16:
                // Pause is sent only when the service is on this very track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop is sent whenever the service holds this playlist, even when it is on a
                // different track than the one shown.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent(
                            "com.BrimeVik.JWOnlineL.audio.action.STOP",
                            null,
                            this.getApplicationContext(),
                            AudioService.class
                    );
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item. The bar is reset only when the shown track is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null &&
                            playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null) {
                            cacheService.setProgress(rewindItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                // Deletes the cached file; the DELETED broadcast handled below then updates the
                // status and menu.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent(
                            "com.BrimeVik.JWOnlineL.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class
                    );
                    deleteIntent.putExtra(
                            "com.BrimeVik.JWOnlineL.extra.FROM_URI",
                            getCurrentUri()
                    );
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the layout before the views below are looked up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setTitleResource(R.string.Podcast33682_activity_title);

        // The stub inflates episode_controls. NO_ID lets the inflated root keep the id from its
        // own layout instead of taking a new one.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Besides the click listener, a long press opens the context menu built in
        // onCreateContextMenu; the same holds for pause and the buttons container.
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttons == null) {
            buttons = findViewById(R.id.buttons);
        }

        if (buttons != null) {
            registerForContextMenu(buttons);
        }

        if (savedInstanceState != null) {
            // The track index saved in onSaveInstanceState comes back under "Track".
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }

        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // TRACK_INDEX from the starting intent picks the episode, with -1 when it is
                // missing.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast33682_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);

        // The hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Starts with opaque white as the tint for the controls and texts.
        this.applyColorTheme(0xffffffff);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem current = playlist.getItem(currentTrackIndex);
        // First branch: the track is not downloadable or already has a cache entry, so only play,
        // pause and stop apply. The else branch adds download, cancel and stream entries.
        if (current == null || !current.isDownloadable() || cacheService.hasCacheEntry(getCurrentUri())) {
            if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download entries need downloads enabled and a status other than queued, downloading,
            // downloaded or playing.
            if (downloadsEnabled &&
                    canDownload(getCurrentUri())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }
            if (isDownloadingOrQueued(getCurrentUri())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String uri = getCurrentUri();
            // Streaming is offered only when the cache status is none of streaming, downloading,
            // downloaded, playing or paused; an unbound cache service leaves it false.
            boolean canStream = false;
            if (cacheService != null) {
                CacheItem.CacheStatus status = cacheService.getStatus(uri);
                canStream = status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED;
            }
            if (canStream) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() &&
                    (
                            audioService.isPlaying() ||
                                    audioService.isPaused()
                    )) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind is offered once the bar has moved past zero, for example after a saved position
        // of 30000 was restored.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered whenever the cache has an entry for the shown URI, in either branch.
        if (cacheService.hasCacheEntry(getCurrentUri())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds the item in group 0 with order 0, and skips an id that is already in the menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Share is pinned with its icon when enabled and removed from the menu otherwise.
        if (showShareAction) {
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
        // The base class finishes the menu with the same inflater and its result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink task before the activity goes away, so it no longer touches the time
        // text.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist current = Podcast33682_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager has one; an index of -1 leaves the
            // shown track as it is.
            if (current != null) {
                playlist = current;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent(
                            "com.BrimeVik.JWOnlineL.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class
                    );
                    intent.putExtra(
                            "com.BrimeVik.JWOnlineL.extra.FROM_URI",
                            getCurrentUri()
                    );
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(),
                            false);
                } else {
                    intent = new Intent(
                            "com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class
                    );
                    intent.putExtra(
                            "com.BrimeVik.JWOnlineL.extra.FROM_URI",
                            getCurrentUri()
                    );
                    intent.putExtra(
                            "com.BrimeVik.JWOnlineL.extra.AUTOPLAY",
                            false
                    );
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                // Shows the service's current track of this playlist. Otherwise the toast says
                // error_no_playlist when there is no playlist, or no_current_track when its index
                // is -1.
                int msg = R.string.error_no_playlist;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    msg = R.string.no_current_track;
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null &&
                            playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null) {
                            cacheService.setProgress(rewindItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.share:
                // The activity title is the share text when there is no playlist.
                String title = getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        shareText = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateStr = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateStr != null && dateStr.length() > 0;
                        // Metadata goes in parentheses, joined with ", ". Title "Ep 5" with artist
                        // "A" and a parsable date gives "Ep 5 (A, <date>) <uri>"; with no metadata
                        // it is just "Ep 5 <uri>".
                        if (hasArtist || hasAlbum || hasDate) {
                            shareText += " (";
                            if (hasArtist) {
                                shareText += artist;
                                if (hasAlbum) {
                                    shareText += ", " + album;
                                }
                                if (hasDate) {
                                    // The date is parsed with DateParser and formatted as a short
                                    // date; when parsing fails the date is left out.
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateStr);
                                if (date != null) {
                                    shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareText += ")";
                        }
                        shareText = shareText + " ";
                        shareText = shareText + audioItem.uri;
                    }
                    // With a playlist but no item at currentTrackIndex, shareText is still "", so
                    // the share text is empty rather than the activity title.
                    title = shareText;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is placed in the listening_to string and sent as plain text to any app
                // that accepts ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(
                            "com.BrimeVik.JWOnlineL.audio.action.STOP",
                            null,
                            this.getApplicationContext(),
                            AudioService.class
                    );
                    startService(serviceIntent);
                }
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
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentItemIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(
                        isSamePlaylist &&
                                currentItemIndex != -1 &&
                                currentItemIndex != currentTrackIndex
                );
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download entries are computed only with downloads enabled, a bound cache and a playlist;
        // otherwise all three are hidden.
        if (downloadsEnabled &&
                cacheService != null &&
                playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            // Downloadable means the item exists, is downloadable and has no cache entry yet.
            // Download needs canDownload too, and cancel needs a queued or running download.
            boolean downloadable =
                    item != null &&
                            item.isDownloadable() &&
                            !cacheService.hasCacheEntry(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(
                        downloadable &&
                                canDownload(uri)
                );
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(
                        downloadable &&
                                isDownloadingOrQueued(uri)
                );
            }
            // Delete depends only on an existing item with a cache entry, not on whether it can be
            // downloaded.
            if (deleteItem != null) {
                deleteItem.setVisible(
                        item != null &&
                                cacheService.hasCacheEntry(getCurrentUri())
                );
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
        // Stored after the base state so onCreate can read it back under "Track" after the
        // activity is recreated.
        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast33682_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // An index kept in the activity wins over the intent's TRACK_INDEX, so returning to
            // the screen keeps the episode the user last saw.
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // The default play mode is read on each start, so changes made in the preferences screen
        // apply when the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // A bind is requested only when there is neither a connection nor a pending request. The
        // START action carries player type 2, and BIND_AUTO_CREATE creates the service if needed.
        if (!audioServiceConnected && !audioBindPending) {
            audioBindPending = true;
            Intent audioStartIntent = new Intent(
                    "com.BrimeVik.JWOnlineL.audio.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioService.class
            );
            audioStartIntent.putExtra(
                    "com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE",
                    2
            );
            this.bindService(
                    audioStartIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        if (!cacheServiceBound && !cacheBindPending) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            cacheBindPending = true;
            Intent cacheStartIntent = new Intent(
                    "com.BrimeVik.JWOnlineL.AudioCache.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class
            );
            this.startService(
                    cacheStartIntent
            );
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(
                    cacheStartIntent,
                    cacheConnection,
                    flags
            );
        } else if (cacheServiceBound &&
                cacheService != null) {
            // While still bound, the two cache files are switched and merged again, as the connect
            // callback does.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Podcast33682_cache.dat");
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // arrive. Each filter also takes CATEGORY_DEFAULT.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED");
            filter.addAction("com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED");
            filter.addAction("com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED");
            filter.addAction("com.BrimeVik.JWOnlineL.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver,
                        filter
                );
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.DOWNLOADED"
            );
            filter.addAction(
                    "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS"
            );
            filter.addAction(
                    "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.CANCELLED"
            );
            filter.addAction(
                    "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.ERROR"
            );
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT
            );
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        fileDownloaderReceiver,
                        filter
                );
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED"
            );
            filter.addAction(
                    "com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED"
            );
            filter.addAction(
                    "com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADING"
            );
            filter.addAction(
                    "com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE"
            );
            filter.addAction(
                    "com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE"
            );
            filter.addAction(
                    "com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED"
            );
            filter.addAction(
                    "com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED"
            );
            filter.addAction(
                    "com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR"
            );
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT
            );
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(
                        cacheReceiver,
                        filter
                );
            }
        }

        // Without a bound audio service this only finds the seek bar; the connect callback runs it
        // again.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        // The save request comes first, while cacheService still refers to the bound service,
        // which can be null here.
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        // A requested bind is undone even before it connected.
        if (audioBindPending) {
            unbindService(
                    audioConnection
            );
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBindPending) {
            unbindService(
                    cacheConnection
            );
            cacheServiceBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioReceiver
            );
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(
                    fileDownloaderReceiver
            );
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(
                    cacheReceiver
            );
            cacheReceiver = null;
        }

        // Dropped so the next lookup finds the current views rather than old ones.
        statusText = null;
        seekBar = null;
    }

    /**
     * Sends the command, then binds when there is no connection yet; with a connection already
     * there the seek bar is simply refreshed.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Shows the cache status for the URI; with no cache service the status text stays as it is.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            showStatus(cacheService.getStatus(uri));
        }
    }

    /**
     * Only a saved position above zero moves the bar, so a zero or missing position leaves it
     * where it was.
     */
    private void updateProgressFromCache(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.formatPosition(progress));
            }
        }
    }

    /**
     * Both time setters look up their view on first use and do nothing when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Shows the episode at index. An index with no item changes nothing, not even
     * currentTrackIndex, so the screen and the index stay in step.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                currentTrackIndex = index;
                String title = item.title;
                String dateStr = item.date;
                String description = item.description;

                String elapsedDate = "";
                // A parsable date becomes relative text against now, at minute resolution with
                // short month and relative words, such as three days ago. An unparsable date is
                // shown raw, and an empty one hides the view.
                if (dateStr != null && dateStr.length() > 0) {
                    Date date = DateParser.parse(dateStr);
                    Date now = new Date();
                    if (date != null) {
                        elapsedDate = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE
                        ).toString();
                    } else {
                        elapsedDate = dateStr;
                    }
                }

                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                String trackText = "";
                textView = findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // The counter is 1-based: index 0 in a playlist of 12 is passed as 1 and 12 to
                    // x_of_y.
                    trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = findViewById(R.id.date_text);
                if (elapsedDate != null && elapsedDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(elapsedDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced with the no_description text, but an empty
                    // one is shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                String artist = "";
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status is shown first, and the download bar stays visible only while this
                // URI is downloading.
                updateCacheStatus(item.uri);
                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                if (cacheService != null) {
                    status = cacheService.getStatus(item.uri);
                }
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // A saved position above zero is restored here; setupSeekBar later overrides it
                // with the live one when the service is on this track.
                updateProgressFromCache(item.uri);

                // The bar is scaled by 1000 from item.duration, so 90 gives a max of 90000, the
                // scale used by the service positions. A zero duration leaves the max and total
                // text unchanged.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormat.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoCurrentItem();
                updateMenuItems();

                // Follows the same state rules as the STATE_CHANGED receiver, so opening a track
                // and getting a broadcast give the same screen.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlayerState playerState = audioService.getState();
                    if (playerState == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        // The cache status wins; PLAYING is shown only when the cache reports NONE
                        // for this URI.
                        showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        stopBlinking();
                        showStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        // Stopped resets the bar to 0:00 and starts the blink; paused stops the
                        // blink and keeps the time steady.
                        resetProgress();
                        startBlinking();
                        showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrackIndex);
                            // Buffering is shown only for a downloadable track without a cache
                            // entry, which means it is being streamed.
                            if (currentItem != null &&
                                    currentItem.isDownloadable() &&
                                    (
                                            cacheService == null ||
                                                    !cacheService.hasCacheEntry(currentItem.uri)
                                    )) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the service holds this playlist, whatever track it is on; isCurrentTrackActive
     * also needs the track to match.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == currentTrackIndex;
    }

    /**
     * Acts only on the service's current track. The cache status is set to PAUSED before the PAUSE
     * command goes out.
     */
    private void pausePlayback() {
        if (audioService != null &&
                playlist != null) {
            boolean playingCurrent = (
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == currentTrackIndex
            );
            if (playingCurrent) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent pauseIntent = new Intent(
                        "com.BrimeVik.JWOnlineL.audio.action.PAUSE",
                        null,
                        this.getApplicationContext(),
                        AudioService.class
                );
                startService(pauseIntent);
            }
        }
    }

    /**
     * Falls back to 0 when the bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns "" without a playlist or an item. isCurrentTrack rejects empty names, so broadcasts
     * never match this fallback.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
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
     * Finds the seek bar on first use; both onStop and setupSeekBar replace the cached reference.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void startPlayback(PlaybackMode mode) {
        // Does nothing for an invalid index. The service gets this playlist and is marked active
        // before the command, so the TRACK_INDEX extra refers to it.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                Intent startIntent;
                // Local files, assets and live streams go straight to the player and skip all cache
                // handling.
                if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
                    startIntent = new Intent(
                            "com.BrimeVik.JWOnlineL.audio.action.PLAY",
                            null,
                            this.getApplicationContext(),
                            AudioService.class
                    );
                    startIntent.putExtra(
                            "com.BrimeVik.JWOnlineL.extra.TRACK_INDEX",
                            currentTrackIndex
                    );
                    startIntent.putExtra(
                            "com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE",
                            2
                    );
                    // The bar position becomes the start point and is also saved as this URI's
                    // progress, so a later start resumes there.
                    int seekPosition = getSeekPosition();
                    startIntent.putExtra(
                            "com.BrimeVik.JWOnlineL.extra.SEEK_TO",
                            seekPosition
                    );
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }
                    showStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(
                            startIntent
                    );
                    return;
                }
                // Only a downloadable track that is not live goes through the cache service.
                // Without that service the user just gets an error toast.
                if (!item.isLiveStream() && item.isDownloadable()) {
                    if (cacheService == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A cached track plays from the cache with status PLAYING, or STREAMING when
                    // the service is already streaming this same URI.
                    if (cacheService.hasCacheEntry(item.uri)) {
                        startIntent = new Intent(
                                "com.BrimeVik.JWOnlineL.audio.action.PLAY",
                                null,
                                this.getApplicationContext(),
                                AudioService.class
                        );
                        startIntent.putExtra(
                                "com.BrimeVik.JWOnlineL.extra.TRACK_INDEX",
                                currentTrackIndex
                        );
                        startIntent.putExtra(
                                "com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE",
                                2
                        );
                        int seekPosition = getSeekPosition();
                        startIntent.putExtra(
                                "com.BrimeVik.JWOnlineL.extra.SEEK_TO",
                                seekPosition
                        );
                        cacheService.setProgress(item.uri, seekPosition);
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                        if (audioService != null &&
                                isCurrentTrack(
                                        audioService.getCurrentItem().uri
                                ) &&
                                audioService.isStreaming()) {
                            status = CacheItem.CacheStatus.STREAMING;
                        }
                        showStatus(status);
                        startAudioService(
                                startIntent
                        );
                        return;
                    }
                    // In STREAM mode an uncached track plays over the network. The status is
                    // STREAMING unless the service already plays this URI from the cache.
                    if (mode == PlaybackMode.STREAM) {
                        startIntent = new Intent(
                                "com.BrimeVik.JWOnlineL.audio.action.PLAY",
                                null,
                                this.getApplicationContext(),
                                AudioService.class
                        );
                        startIntent.putExtra(
                                "com.BrimeVik.JWOnlineL.extra.TRACK_INDEX",
                                currentTrackIndex
                        );
                        startIntent.putExtra(
                                "com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE",
                                2
                        );
                        int seekPosition = getSeekPosition();
                        startIntent.putExtra(
                                "com.BrimeVik.JWOnlineL.extra.SEEK_TO",
                                seekPosition
                        );
                        cacheService.setProgress(item.uri, seekPosition);
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                        if (audioService != null &&
                                isCurrentTrack(
                                        audioService.getCurrentItem().uri
                                ) &&
                                audioService.isPlayingFromCache()) {
                            status = CacheItem.CacheStatus.PLAYING;
                        }
                        showStatus(status);
                        startAudioService(
                                startIntent
                        );
                        return;
                    }
                    // In any other mode the track is downloaded with autoplay, the true argument.
                    // This needs canDownload, a non-empty URI and external storage; a failed start
                    // or missing storage each show a toast.
                    if (canDownload(item.uri)) {
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalAvailable()) {
                                cacheService.setProgress(
                                        item.uri,
                                        getSeekPosition()
                                );
                                if (!cacheService.download(uri, true)) {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            } else {
                                Toast.makeText(this,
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
     * Exactly one of play and pause is visible, and the container's click does what the visible
     * button does: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttons == null) {
            buttons = findViewById(R.id.buttons);
        }
        if (buttons != null) {
            View.OnClickListener onClickListener;
            if (playing) {
                onClickListener = pauseListener;
            } else {
                onClickListener = playListener;
            }
            buttons.setOnClickListener(onClickListener);
        }
        if (playButton != null) {
            int visibility;
            if (playing) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton != null) {
            int visibility;
            if (playing) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Returns the cache status unless it is NONE or the service is unbound. A DOWNLOADED track
     * asked for with fallback PLAYING shows DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheState(String fileName, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(fileName);
        }
        if (state != CacheItem.CacheStatus.NONE) {
            return state;
        }
        return fallback;
    }

    /**
     * False with no cache service. Any status other than queued, downloading, downloaded or
     * playing, NONE for example, allows a download.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(url);
        return !(status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING
                || status == CacheItem.CacheStatus.DOWNLOADED
                || status == CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Matches only a non-empty name equal to the shown track's URI.
     */
    private boolean isCurrentTrack(String fileName) {
        return fileName != null &&
                fileName.length() > 0 &&
                fileName.equals(getCurrentUri());
    }

    private void stopBlinking() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    /**
     * Starts the blink only once the time view has been found, and shows the text at once so the
     * first hidden tick follows a visible frame.
     */
    private void startBlinking() {
        if (blinkTask != null &&
                timeCurrent != null) {
            blinkTask.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always looks up the bar again. When the service is not prepared or is on another track, the
     * bar shows this track's saved cache position; otherwise it takes the live duration and
     * position and restarts progressUpdater if playing.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingCurrent = (
                    playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == currentTrackIndex
            );
            String timeText;
            AudioItem currentItem;
            // With no cache service or item the bar goes to 0 and the time text is left unchanged.
            if (!audioService.isPrepared() || !playingCurrent) {
                if (playlist != null) {
                    currentItem = playlist.getItem(currentTrackIndex);
                } else {
                    currentItem = null;
                }
                if (cacheService != null && currentItem != null) {
                    int position = cacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.formatPosition(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            } else {
                // The max comes from the service so the bar covers the whole prepared file; the
                // total text uses that duration too, or 0:00 when it is unknown.
                seekBar.setMax(audioService.getDuration());
                timeText = "0:00";
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.formatPosition(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeText);
                int duration = audioService.getDuration();
                timeText = "0:00";
                if (duration > 0) {
                    timeText = TimeFormat.formatPosition(duration);
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            // The listener is replaced on each call. Only user drags act: they seek the service
            // when it is on this track, update the time text and store the position as this URI's
            // progress.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(
                        SeekBar seekBar,
                        int progress,
                        boolean fromUser
                ) {
                    if (fromUser && audioService != null) {
                        boolean playingCurrent = (
                                playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.trackIndex == currentTrackIndex
                        );
                        if (playingCurrent) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.formatPosition(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    getCurrentUri(),
                                    progress
                            );
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause shows only when the service is playing and is on this track.
            boolean playing = audioService.isPlaying() && playingCurrent;
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Puts the bar and the time text back to zero; used when playback of the shown track stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Changes visibility only where it differs and invalidates the menu at most once, so an
     * unchanged state doesn't rebuild it. Cancel here needs the DOWNLOADING status.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !cacheService.hasCacheEntry(uri);
            if (downloadItem != null) {
                boolean show = downloadable && canDownload(uri);
                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean show = downloadable && cacheService != null &&
                        cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean show = item != null && cacheService.hasCacheEntry(getCurrentUri());
                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows go-to-current-track when the service plays this playlist on a different index than the
     * one shown; the menu is invalidated only when visibility changes.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean showAction = false;
            if (audioService != null && currentTrackIndex != -1) {
                if (isPlaylistActive()) {
                    if (playlist == null || playlist.getCurrentIndex() != currentTrackIndex) {
                        showAction = true;
                    }
                }
            }
            if (visible != showAction) {
                gotoCurrentTrackItem.setVisible(showAction);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * False when the cache service is unbound, otherwise true only for QUEUED and DOWNLOADING.
     */
    private boolean isDownloadingOrQueued(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Writes raw text such as progress or error messages; showStatus is used for labels of a cache
     * status.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the text; any other status shows its label.
     */
    private void showStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void applyColorTheme(int color) {
        // -1 takes the primary text color of the toolbar theme. When that theme attribute doesn't
        // resolve, the current toolbarColor stays.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's colors with the tint but keeps its shape.
            imageView.setColorFilter(
                    toolbarColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(
                    toolbarColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            // Uses the preferred mode; the context menu can force STREAM.
            startPlayback(playMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            // Sends a pause only when the shown track is the one playing.
            pausePlayback();
        }
    }

    /**
     * Listens to the audio service. State changes update the controls, position changes move the
     * bar and save progress, track changes show the new track and errors set the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE",
                        0
                );
                AudioItem receivedItem = intent.getParcelableExtra(
                        "com.BrimeVik.JWOnlineL.extra.CURRENT_ITEM"
                );
                // Acts only when the podcast player reports the playlist's current item and that
                // item is the shown track. Any other state change makes this screen look idle.
                if (
                        playerType == 2 &&
                                playlist != null &&
                                receivedItem != null &&
                                playlist.getCurrentIndex() == currentTrackIndex &&
                                receivedItem.matches(
                                        playlist.getCurrentItem()
                                )
                        ) {
                    // The STATE extra holds the name of a PlayerState constant.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    updatePlayPauseButtons(
                            playerState == AudioService.PlayerState.Playing
                    );
                    if (playerState == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        showStatus(
                                resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING)
                        );
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        stopBlinking();
                        showStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showStatus(
                                resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED)
                        );
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrackIndex);
                            if (currentItem != null &&
                                    currentItem.isDownloadable() &&
                                    (
                                            cacheService == null ||
                                                    !cacheService.hasCacheEntry(currentItem.uri)
                                    )
                                    ) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Go-to-current-track is refreshed only on Playing.
                    if (AudioService.PlayerState.valueOf(state) ==
                            AudioService.PlayerState.Playing) {
                        updateGotoCurrentItem();
                        return;
                    }
                    return;
                }
                // Another player or track is active: the bar goes back to zero, the play button
                // shows and the time blinks.
                resetProgress();
                updatePlayPauseButtons(false);
                startBlinking();
                return;
            }
            if ("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.FILE");
                // Moves the bar only for the shown URI, and stores the position as that URI's
                // cache progress so it can be restored later.
                if (isCurrentTrack(fileName)) {
                    int position = intent.getIntExtra("com.BrimeVik.JWOnlineL.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormat.formatPosition(position)
                        );
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(
                                fileName,
                                position
                        );
                    }
                    return;
                }
                return;
            }
            if ("com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", -1);
                // A new index is shown only when it differs, which saves a redraw of the same
                // episode.
                if (index != currentTrackIndex) {
                    showTrack(index);
                }
            } else if ("com.BrimeVik.JWOnlineL.broadcast.ERROR".equals(action) &&
                    audioService != null) {
                showStatus(
                        CacheItem.CacheStatus.ERROR
                );
            }
        }
    }

    /**
     * Tracks downloader progress, cancels and errors for the shown URI and keeps the status text,
     * download bar and menu in step.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.BrimeVik.JWOnlineL.extra.FROM_URI"
                );
                if (fileName != null &&
                        fileName.length() > 0 &&
                        fileName.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra(
                            "com.BrimeVik.JWOnlineL.extra.PROGRESS_BYTES",
                            0L
                    );
                    long totalBytes = intent.getLongExtra(
                            "com.BrimeVik.JWOnlineL.extra.TOTAL_BYTES",
                            0L
                    );
                    // With a known total the text shows bytes of total and the bar fills, hiding
                    // once progress reaches the total. With a total of 0 only the byte count is
                    // shown.
                    if (totalBytes > 0L) {
                        String progress = TimeFormat.formatProgress(
                                context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)
                        );
                        setStatusText(progress);
                        // Both byte counts go through the same scaleBytes before being used as the
                        // int max and progress of the bar.
                        int progressValue = TimeFormat.scaleBytes(progressBytes);
                        int totalValue = TimeFormat.scaleBytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
                            int visibility;
                            if (progressValue < totalValue) {
                                visibility = View.VISIBLE;
                            } else {
                                visibility = View.GONE;
                            }
                            downloadProgress.setVisibility(visibility);
                        }
                    } else {
                        setStatusText(
                                TimeFormat.formatBytes(
                                        context,
                                        progressBytes,
                                        context.getString(R.string.downloading_x_bytesize)
                                )
                        );
                    }
                    updateMenuItems();
                }
            } else {
                if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra(
                            "com.BrimeVik.JWOnlineL.extra.FROM_URI"
                    );
                    if (fileName != null &&
                            fileName.length() > 0 &&
                            fileName.equals(getCurrentUri())) {
                        showStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                        return;
                    }
                } else {
                    if ("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.ERROR".equals(action)) {
                        String fileName = intent.getStringExtra(
                                "com.BrimeVik.JWOnlineL.extra.FROM_URI"
                        );
                        if (fileName != null &&
                                fileName.length() > 0 &&
                                fileName.equals(getCurrentUri())) {
                            String message = intent.getStringExtra(
                                    "com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE"
                            );
                            // A non-empty message goes into error_message; otherwise the generic
                            // ERROR label is shown.
                            if (message != null && message.length() > 0) {
                                setStatusText(
                                        context.getString(R.string.error_message, message)
                                );
                            } else {
                                showStatus(CacheItem.CacheStatus.ERROR);
                            }
                            hideDownloadProgress();
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service events. Each branch returns at its end, and only events for the
     * shown URI or this podcast's cache files change the screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri;
            String action = intent.getAction();
            if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.BrimeVik.JWOnlineL.extra.FILENAME"
                );
                // Either of the two files loaded in onServiceConnected and onStart can change what
                // is cached, so the menu is refreshed.
                if (fileName != null &&
                        (
                                fileName.equals(
                                        "audio_cache.dat"
                                ) ||
                                        fileName.equals(
                                                "Podcast33682_cache.dat"
                                        )
                        )) {
                    updateMenuItems();
                    return;
                }
                return;
            }
            if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for the shown track makes cancel visible and hides the
                // download entry.
                uri = intent.getStringExtra(
                        "com.BrimeVik.JWOnlineL.extra.FROM_URI"
                );
                if (uri != null &&
                        uri.length() > 0 &&
                        uri.equals(
                                getCurrentUri()
                        )) {
                    updateMenuItems();
                    return;
                }
                return;
            }
            if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                uri = intent.getStringExtra(
                        "com.BrimeVik.JWOnlineL.extra.FROM_URI"
                );
                // Events for other URIs are ignored, so downloads of other episodes don't change
                // this screen.
                if (uri == null ||
                        uri.length() <= 0 ||
                        !uri.equals(getCurrentUri())) {
                    return;
                }

                // Hides the bar, updates the menu and shows DOWNLOADED before the status is
                // stored.
                hideDownloadProgress();
                updateMenuItems();
                showStatus(CacheItem.CacheStatus.DOWNLOADED);

                // Store the downloaded status, with the playback position when one is known
                if (uri != null &&
                        cacheService != null &&
                        playlist != null) {
                    // -1 stands for no known position of this track, because the audio service is
                    // not bound or is on another track. In that case only the status is stored.
                    int position = -1;
                    if (audioService != null && uri.equals(audioService.getCurrentItem().uri)) {
                        position = audioService.getPosition();
                    }
                    if (position != -1) {
                        cacheService.setProgressAndStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
                    } else {
                        cacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }

                return;
            }
            if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.BrimeVik.JWOnlineL.extra.FROM_URI"
                );
                if (fileName != null &&
                        fileName.length() > 0 &&
                        fileName.equals(getCurrentUri())) {
                    // The deleted text stays for 4500 ms and then gives way to the playback
                    // status, or to the cache status when nothing plays; the menu refresh happens
                    // then as well.
                    setStatusText(
                            context.getString(R.string.status_deleted)
                    );
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        showStatus(
                                                cacheService.getStatus(
                                                        getCurrentUri()
                                                )
                                        );
                                    }
                                } else {
                                    if (cacheService != null) {
                                        showStatus(
                                                cacheService.getStatus(
                                                        getCurrentUri()
                                                )
                                        );
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(
                            Podcast33682_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                return;
            }
            if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.BrimeVik.JWOnlineL.extra.FROM_URI"
                );
                if (fileName != null &&
                        fileName.length() > 0 &&
                        fileName.equals(getCurrentUri())) {
                    // Unlike the downloader's cancel event, this one leaves the download bar as it
                    // is.
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                    return;
                }
                return;
            }
            if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra(
                        "com.BrimeVik.JWOnlineL.extra.FROM_URI"
                );
                if (uri != null &&
                        uri.length() > 0 &&
                        uri.equals(
                                getCurrentUri()
                        )) {
                    String message = intent.getStringExtra(
                            "com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE"
                    );
                    // Same message rule as for downloader errors: the given text, or the generic
                    // ERROR label.
                    if (message != null &&
                            message.length() > 0) {
                        setStatusText(
                                context.getString(R.string.error_message, message)
                        );
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                    return;
                }
                return;
            }
            if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                uri = intent.getStringExtra(
                        "com.BrimeVik.JWOnlineL.extra.FILE"
                );
                if (uri == null ||
                        uri.length() <= 0 ||
                        !uri.equals(getCurrentUri())) {
                    return;
                }
                // STATUS holds the name of a CacheStatus constant; a missing one leaves the screen
                // unchanged.
                String name = intent.getStringExtra(
                        "com.BrimeVik.JWOnlineL.extra.STATUS"
                );
                if (name != null) {
                    showStatus(CacheItem.CacheStatus.valueOf(name));
                    updateMenuItems();
                }
            }
        }
    }
}
