/*
 * Playback runs on the main thread. onStartCommand dispatches the five actions. startTrack builds
 * a new MediaPlayer for every track and prepares it asynchronously. The player's listeners then
 * drive the state through setState, which updates the playlist, the cache status, the broadcast
 * and the notification together. A PLAY for a playlist not held here waits in the pending fields
 * until a playlist manager offers that list through the static hooks. The static instance links
 * those hooks to the live service, and the bound AudioCacheService supplies downloaded paths and
 * receives status.
 */
package com.BrimeVik.JWOnlineL;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;

/**
 * The playback service. Screens bind it, hand it their playlist and send it PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS; it plays the playlist's tracks with the framework MediaPlayer (a downloaded
 * episode from its cached file, an asset from the playlist's asset folder, anything else from its
 * URI) and reports what it does through local broadcasts. While it plays, a notification names the
 * track and opens the playlist's episode screen at it.
 */
public class AudioService extends Service {
   /**
    * Preparing lasts from prepareAsync until onPrepared.
    */
   public enum PlayerState { Playing, Paused, Stopped, Preparing }

   // Actions.
   private static final String ACTION_PLAY = "com.BrimeVik.JWOnlineL.audio.action.PLAY";
   private static final String ACTION_PAUSE = "com.BrimeVik.JWOnlineL.audio.action.PAUSE";
   private static final String ACTION_STOP = "com.BrimeVik.JWOnlineL.audio.action.STOP";
   private static final String ACTION_NEXT = "com.BrimeVik.JWOnlineL.audio.action.NEXT";
   private static final String ACTION_PREVIOUS = "com.BrimeVik.JWOnlineL.audio.action.PREVIOUS";
   // Broadcasts.
   private static final String BROADCAST_STATE_CHANGED = "com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED = "com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED = "com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED";
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String BROADCAST_ERROR = "com.BrimeVik.JWOnlineL.broadcast.ERROR";
   // Extras.
   private static final String EXTRA_TRACK_INDEX = "com.BrimeVik.JWOnlineL.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE";
   private static final String EXTRA_SEEK_TO = "com.BrimeVik.JWOnlineL.extra.SEEK_TO";
   private static final String EXTRA_PLAYLIST_ID = "com.BrimeVik.JWOnlineL.extra.PLAYLIST_ID";
   private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.BrimeVik.JWOnlineL.extra.PLAYLIST_MANAGER_PREFIX";
   private static final String EXTRA_TITLE = "com.BrimeVik.JWOnlineL.extra.TITLE";
   private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.BrimeVik.JWOnlineL.extra.PLAYLIST_LOAD_INTENT";
   private static final String EXTRA_STATE = "com.BrimeVik.JWOnlineL.extra.STATE";
   private static final String EXTRA_CURRENT_ITEM = "com.BrimeVik.JWOnlineL.extra.CURRENT_ITEM";
   private static final String EXTRA_FILE = "com.BrimeVik.JWOnlineL.extra.FILE";
   private static final String EXTRA_SEEK_POSITION = "com.BrimeVik.JWOnlineL.extra.SEEK_POSITION";
   private static final String EXTRA_ERROR_MESSAGE = "com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE";
   // The episode screens read the track to show under this plain key.
   private static final String EXTRA_SCREEN_TRACK_INDEX = "TRACK_INDEX";

   private static final String NOTIFICATION_CHANNEL = "audio_playback";
   // Positions are broadcast this often while playing.
   private static final long POSITION_INTERVAL_MILLISECS = 1000L;

   // The running instance, which the playlist managers reach through the static calls below.
   private static volatile AudioService instance;

   // Set by the screens (2 for podcasts) and by PLAY's PLAYER_TYPE; sent with every state change.
   int playerType;
   // Index of the current track in the playlist, -1 when none.
   int trackIndex = -1;
   /**
    * Starts as Stopped, and only setState changes it.
    */
   PlayerState currentState = PlayerState.Stopped;

   /**
    * Replaced only through setPlaylist. The service reads its items, current index, asset folder,
    * modes and screen names.
    */
   private Playlist playlist;
   // Whether a finished track is followed by the next one the repeat and shuffle modes give.
   private boolean playlistActive;
   // The mode chosen last; null until one is set, the playlist's own mode applies meanwhile.
   private Playlist.RepeatMode repeatMode;
   private MediaPlayer player;
   private AudioItem currentItem;
   /**
    * True from onPrepared until releasePlayer. getPosition, getDuration and seekTo rely on it.
    */
   private boolean prepared;
   /**
    * Set when a remote track has no cached copy, which makes writeCacheStatus write STREAMING
    * instead of PLAYING.
    */
   private boolean streaming;
   /**
    * Set when a remote track plays from its cached file.
    */
   private boolean fromCache;
   // Where to start the track being prepared, -1 for its beginning.
   private int pendingSeek = -1;
   private String nowPlayingText;
   // A PLAY for a playlist this service does not hold waits here until its manager has loaded it.
   private String pendingPlaylistId;
   /**
    * These hold the index and seek of the waiting PLAY. Only pendingPlaylistId marks whether a
    * PLAY is waiting.
    */
   private int pendingTrackIndex;
   private int pendingSeekTo;
   /**
    * Listens for the manager's failure broadcasts while a PLAY waits. It is registered in
    * requestPlaylist and removed in clearPendingPlaylist.
    */
   private BroadcastReceiver managerReceiver;
   private AudioCacheService audioCache;
   /**
    * Records whether bindService succeeded, so onDestroy unbinds only in that case.
    */
   private boolean cacheBound;
   private Handler handler;
   private LocalBroadcastManager broadcastManager;
   private NotificationManager notificationManager;

   private final ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         if (binder instanceof ServiceBinder) {
            // The cache service is taken from the binder's serviceReference. A binder of another
            // kind leaves audioCache null, and remote tracks then always stream.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // While disconnected, no cached files are used and no status is written.
         audioCache = null;
      }
   };

   private final Runnable positionTicker = new Runnable() {
      @Override
      public void run() {
         broadcastPosition();
         // The tick posts itself again only while playing. Pausing or stopping ends the chain, and
         // releasePlayer removes a queued tick.
         if (currentState == PlayerState.Playing) {
            handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
         }
      }
   };

   private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
         prepared = true;
         // Only a positive seek is applied, so both 0 and -1 start at the beginning.
         if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
         }
         pendingSeek = -1;
         mp.start();
         // The move from Preparing to Playing starts the position ticker and puts the notification
         // in the foreground.
         setState(PlayerState.Playing);
      }
   };

   private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
         onTrackFinished();
      }
   };

   private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
         // fail releases this player, so no completion or further callback comes from it.
         fail(getString(R.string.audio_error_unable_to_play, describe(currentItem)));
         // Handled: no completion follows.
         return true;
      }
   };

   // Called by a playlist manager, on its worker thread, after a fresh load.
   public static void onPlaylistLoaded(Playlist playlist) {
      offerPlaylist(playlist);
   }

   // Called by a playlist manager, on its worker thread, after an expansion.
   public static void onPlaylistExpanded(Playlist playlist) {
      offerPlaylist(playlist);
   }

   private static void offerPlaylist(final Playlist playlist) {
      final AudioService service = instance;
      // Nothing happens when no service is running or the playlist is null.
      if (service != null && playlist != null) {
         // The offer is posted to the main thread, so the pending fields and the player are only
         // touched there, never on the manager's worker thread.
         service.handler.post(new Runnable() {
            @Override
            public void run() {
               service.takePendingPlaylist(playlist);
            }
         });
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // The handler uses the main looper, so position ticks and playlist offers run on the same
      // thread as the service's other callbacks.
      handler = new Handler(Looper.getMainLooper());
      broadcastManager = LocalBroadcastManager.getInstance(this);
      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
               getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setShowBadge(false);
         notificationManager.createNotificationChannel(channel);
      }
      // Downloaded episodes are looked up in the download cache, bound as the screens bind it.
      cacheBound = bindService(new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.START", null, this, AudioCacheService.class),
            cacheConnection, Context.BIND_AUTO_CREATE);
      // instance is set last, after the handler exists, because offerPlaylist posts to
      // instance.handler.
      instance = this;
   }

   @Override
   public void onDestroy() {
      // instance is cleared first, so offers that arrive during teardown are ignored.
      instance = null;
      releasePlayer();
      clearPendingPlaylist();
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Every bind gets a new binder that holds this service.
      return new ServiceBinder<AudioService>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent counts as having no action and does nothing.
      String action = intent != null ? intent.getAction() : null;
      if (ACTION_PLAY.equals(action)) {
         onPlay(intent);
      } else if (ACTION_PAUSE.equals(action)) {
         pause();
      } else if (ACTION_STOP.equals(action)) {
         // A PLAY still waiting for its playlist is dropped too.
         clearPendingPlaylist();
         stop();
      } else if (ACTION_NEXT.equals(action)) {
         next();
      } else if (ACTION_PREVIOUS.equals(action)) {
         previous();
      }
      // START only starts the service.
      return START_NOT_STICKY;
   }

   // Action names.
   public String getPlayAction() {
      // Screens build their command intents from these getters because the constants are private.
      return ACTION_PLAY;
   }

   public String getPauseAction() {
      return ACTION_PAUSE;
   }

   public String getStopAction() {
      return ACTION_STOP;
   }

   public String getPreviousAction() {
      return ACTION_PREVIOUS;
   }

   public String getNextAction() {
      return ACTION_NEXT;
   }

   // Playlist.
   public Playlist getPlaylist() {
      return playlist;
   }

   // The current track keeps playing; its index is looked up in the new playlist, which also takes
   // the player's state and the repeat mode chosen last.
   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      if (playlist != null) {
         // The playing item is looked up with the new playlist's indexOf, so trackIndex follows it
         // even when the new list orders tracks differently.
         trackIndex = currentItem != null ? playlist.indexOf(currentItem) : -1;
         // From here on the playlist's state mirrors currentState, and setState keeps the two in
         // step.
         playlist.state = currentState;
         if (repeatMode != null) {
            playlist.repeatMode = repeatMode;
         }
      } else {
         // With no playlist, next, previous and onTrackFinished have nothing to step through.
         trackIndex = -1;
      }
   }

   /**
    * Only onTrackFinished reads this flag: when it is false, a finished track stops the service.
    * takePendingPlaylist sets it to true.
    */
   public void setPlaylistActive(boolean active) {
      playlistActive = active;
   }

   public void setRepeatMode(Playlist.RepeatMode repeatMode) {
      // The mode is remembered even with no playlist, so the next setPlaylist applies it.
      this.repeatMode = repeatMode;
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
   }

   public Playlist.ShuffleMode getShuffleMode() {
      // Returns SEQUENTIAL while no playlist is held.
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   // State.
   public AudioItem getCurrentItem() {
      // Never null: before the first track it returns AudioItem.empty().
      return currentItem != null ? currentItem : AudioItem.empty();
   }

   public PlayerState getState() {
      return currentState;
   }

   public int getPlayerType() {
      return playerType;
   }

   public boolean isPlaying() {
      return currentState == PlayerState.Playing;
   }

   public boolean isPaused() {
      return currentState == PlayerState.Paused;
   }

   public boolean isStopped() {
      return currentState == PlayerState.Stopped;
   }

   public boolean isLoading() {
      return currentState == PlayerState.Preparing;
   }

   // The loaded track comes over the network.
   public boolean isStreaming() {
      // releasePlayer clears both flags, and the player check keeps them false after a failure as
      // well.
      return player != null && streaming;
   }

   // The loaded track comes from a downloaded file.
   public boolean isPlayingFromCache() {
      return player != null && fromCache;
   }

   public boolean isPrepared() {
      return player != null && prepared;
   }

   // A track is in the player: preparing, playing or paused.
   public boolean isTrackLoaded() {
      return player != null;
   }

   // Position in ms, -1 when no track is prepared.
   public int getPosition() {
      // player.getCurrentPosition is only called on a prepared player.
      return isPrepared() ? player.getCurrentPosition() : -1;
   }

   // Duration in ms, 0 when no track is prepared.
   public int getDuration() {
      return isPrepared() ? player.getDuration() : 0;
   }

   // Before the track is prepared, the position is kept for when it is.
   public void seekTo(int ms) {
      if (isPrepared()) {
         player.seekTo(ms);
      } else if (player != null) {
         // The seek is kept until onPrepared applies it. With no player at all, the seek is
         // dropped.
         pendingSeek = ms;
      }
   }

   public String getNowPlayingText() {
      return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
   }

   private void onPlay(Intent intent) {
      // Index -1, no track chosen yet, starts the first one.
      int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
      // -1 means start from the beginning, or, for a track already loaded, keep its current
      // position.
      int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
      if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
         // The player type changes only when the PLAY carries one.
         playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      }
      // A newer PLAY replaces one still waiting for its playlist.
      clearPendingPlaylist();
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      // A PLAY with no playlist id, or with the id of the playlist held, plays from the current
      // playlist.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
         // The playlist is not here: its manager loads it and the track plays when it arrives.
         requestPlaylist(intent, playlistId, index, seekTo);
      } else {
         play(index, seekTo);
      }
   }

   private void play(int index, int seekTo) {
      AudioItem item = playlist != null ? playlist.getItem(index) : null;
      // No playlist, or no item at the index, ends in an error broadcast, and the player is left
      // as it was.
      if (item == null) {
         broadcastError(getString(R.string.audio_error_unable_to_play, getString(R.string.no_track)));
         return;
      }
      // Same index and same URI and title: the loaded player is reused instead of rebuilt.
      if (player != null && index == trackIndex && item.matches(currentItem)) {
         // The track is already loaded: it resumes, from SEEK_TO when given.
         if (seekTo >= 0) {
            seekTo(seekTo);
         }
         // Playing or Preparing is left as it is; only a paused track is resumed.
         if (currentState == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
         }
         return;
      }
      startTrack(index, seekTo);
   }

   private void startTrack(int index, int seekTo) {
      // The track that gives way is stopped.
      if (player != null) {
         // The outgoing track's cache status becomes STOPPED before its player goes, while
         // currentItem still names it.
         writeCacheStatus(PlayerState.Stopped);
      }
      // releasePlayer resets pendingSeek, which is why seekTo is stored after this call.
      releasePlayer();
      AudioItem item = playlist.getItem(index);
      // Playlist and service agree on the index before the broadcasts go out.
      playlist.setCurrentIndex(index);
      trackIndex = index;
      currentItem = item;
      // The title replaces any text that a waiting PLAY showed.
      nowPlayingText = item.title;
      pendingSeek = seekTo;
      Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
      trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
      // Screens hear of the new track before it is prepared, and Preparing follows below.
      send(trackChanged);
      send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build());
      player.setOnPreparedListener(preparedListener);
      player.setOnCompletionListener(completionListener);
      player.setOnErrorListener(errorListener);
      // The position is told once the seek has landed.
      player.setOnSeekCompleteListener(mp -> broadcastPosition());
      try {
         if (item.isAsset()) {
            String folder = playlist.assetFolder;
            // An asset's path is its URI under the playlist's asset folder. For example, folder
            // "audio" and URI "a.mp3" give "audio/a.mp3"; with no folder the URI is used as it is.
            AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            try {
               player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
               // The descriptor is closed as soon as setDataSource returns or throws.
               fd.close();
            }
         } else if (item.isLocalFile()) {
            player.setDataSource(item.uri);
         } else {
            // Remote tracks play from their downloaded copy when one exists, and from their URI
            // otherwise. The two flags record which.
            String path = getCachedFile(item);
            if (path != null) {
               player.setDataSource(path);
               fromCache = true;
            } else {
               player.setDataSource(item.uri);
               streaming = true;
            }
         }
         // Preparation runs in the background, and preparedListener or errorListener continues
         // from here.
         player.prepareAsync();
      } catch (IOException | IllegalArgumentException | SecurityException e) {
         // A source that cannot be set ends in fail, which releases the player and sets Stopped,
         // so Preparing is never reached.
         fail(getString(R.string.audio_error_unable_to_play, describe(item)));
         return;
      }
      // The player's callbacks arrive on this same main thread, so onPrepared cannot run before
      // this line and Preparing always comes before Playing.
      setState(PlayerState.Preparing);
   }

   // The downloaded copy of a downloadable track, or null when it has none (or its file is gone).
   private String getCachedFile(AudioItem item) {
      if (audioCache != null && item.isDownloadable() && audioCache.hasCacheEntry(item.uri)) {
         String path = audioCache.getFilePath(item.uri);
         // A recorded path whose file has been deleted falls back to streaming.
         if (path != null && path.length() > 0 && new File(path).isFile()) {
            return path;
         }
      }
      return null;
   }

   private void pause() {
      // Only a playing track pauses, so a track still preparing ignores PAUSE.
      if (currentState == PlayerState.Playing) {
         player.pause();
         setState(PlayerState.Paused);
         // The position is broadcast once here, because the ticker stops at the next tick.
         broadcastPosition();
      }
   }

   private void stop() {
      releasePlayer();
      setState(PlayerState.Stopped);
      // The service ends itself, though screens still bound to it keep it alive until they unbind.
      stopSelf();
   }

   // Manual next; nothing happens after the last track unless all tracks repeat.
   private void next() {
      if (playlist != null && playlist.size() > 0) {
         // The playlist's index is reset to the service's own before advancing, in case the
         // playlist's index was moved elsewhere.
         playlist.setCurrentIndex(trackIndex);
         playlist.next(Playlist.AdvanceReason.MANUAL);
         int index = playlist.getCurrentIndex();
         // An unchanged index means there is no next track, and the current track keeps playing.
         if (index != trackIndex) {
            startTrack(index, -1);
         }
      }
   }

   // Manual previous; before the first track the first one starts again unless all tracks repeat.
   private void previous() {
      if (playlist != null && playlist.size() > 0) {
         playlist.setCurrentIndex(trackIndex);
         playlist.previous();
         // The track always restarts, even when the index stays the same.
         startTrack(playlist.getCurrentIndex(), -1);
      }
   }

   // At a track's end: the same track with ONE_TRACK; the next one (or a random one when
   // shuffling) otherwise, after the last one the first with ALL_TRACKS, the end with OFF.
   private void onTrackFinished() {
      Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      // Playback ends when the playlist is inactive or missing, or when the finished index is no
      // longer valid in it.
      if (!playlistActive || playlist == null || !playlist.isValidIndex(trackIndex)) {
         stop();
      } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
         startTrack(trackIndex, -1);
      } else if (mode == Playlist.RepeatMode.OFF && playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
            && trackIndex + 1 >= playlist.size()) {
         stop();
      } else {
         playlist.setCurrentIndex(trackIndex);
         // The playlist advances the same way as a manual next.
         playlist.next(Playlist.AdvanceReason.MANUAL);
         startTrack(playlist.getCurrentIndex(), -1);
      }
   }

   // Sends the playlist manager's load request from a PLAY for a playlist not held here.
   private void requestPlaylist(Intent intent, String playlistId, int index, int seekTo) {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      // Without a load intent the playlist cannot be fetched, and the PLAY ends in an error.
      if (loadIntent == null) {
         broadcastError(getString(R.string.audio_error_playlist_not_loaded));
         return;
      }
      // These record what takePendingPlaylist will play once the playlist arrives.
      pendingPlaylistId = playlistId;
      pendingTrackIndex = index;
      pendingSeekTo = seekTo;
      String title = intent.getStringExtra(EXTRA_TITLE);
      if (title != null) {
         // The PLAY's title shows while the playlist loads.
         nowPlayingText = title;
         send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
      }
      // The manager's broadcasts tell when the load fails.
      String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
      if (prefix != null) {
         managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
               clearPendingPlaylist();
               broadcastError(getString(R.string.audio_error_playlist_not_loaded));
            }
         };
         // The manager's failure actions are its prefix plus these suffixes; for example, prefix
         // "p." gives "p.broadcast.ERROR".
         IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction(prefix + "broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastManager.registerReceiver(managerReceiver, filter);
      }
      try {
         // The loaded list comes back through onPlaylistLoaded or onPlaylistExpanded.
         loadIntent.send();
      } catch (PendingIntent.CanceledException e) {
         // A cancelled load intent drops the waiting PLAY and its receiver.
         clearPendingPlaylist();
         broadcastError(getString(R.string.audio_error_playlist_not_loaded));
      }
   }

   // A loaded or expanded playlist that a waiting PLAY asked for is taken and the asked track
   // plays. A playlist with no tracks is not taken.
   private void takePendingPlaylist(Playlist loaded) {
      // An offer for another playlist, or one that arrives when nothing is waiting, is ignored.
      if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.size() > 0) {
         int index = pendingTrackIndex;
         int seekTo = pendingSeekTo;
         // The wait is cleared before playing, which removes the receiver and makes a second offer
         // of the same playlist do nothing.
         clearPendingPlaylist();
         setPlaylist(loaded);
         // A playlist taken this way goes on to the following tracks.
         playlistActive = true;
         play(index, seekTo);
      }
   }

   private void clearPendingPlaylist() {
      pendingPlaylistId = null;
      if (managerReceiver != null) {
         // Every way out of waiting comes through here: taken, failed, replaced, stopped or
         // destroyed.
         broadcastManager.unregisterReceiver(managerReceiver);
         managerReceiver = null;
      }
   }

   private void releasePlayer() {
      // The ticker stops together with the player it reads.
      handler.removeCallbacks(positionTicker);
      if (player != null) {
         player.release();
         // The reference is dropped so that isTrackLoaded and the other checks see no track.
         player = null;
      }
      prepared = false;
      streaming = false;
      fromCache = false;
      pendingSeek = -1;
   }

   // The track cannot be played: the player is let go and the screens get the message.
   private void fail(String message) {
      releasePlayer();
      setState(PlayerState.Stopped);
      broadcastError(message);
   }

   private void setState(PlayerState state) {
      PlayerState previous = currentState;
      currentState = state;
      if (playlist != null) {
         playlist.state = state;
      }
      // The screens read the track's status from the cache when they hear of the change.
      if (state != previous) {
         writeCacheStatus(state);
      }
      Intent intent = new Intent(BROADCAST_STATE_CHANGED);
      intent.putExtra(EXTRA_STATE, state.name());
      // The broadcast goes out on every call, even when the state is unchanged.
      intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
      intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
      send(intent);
      if (state == PlayerState.Playing) {
         // The ticker is reset rather than added, so only one chain ever runs.
         handler.removeCallbacks(positionTicker);
         handler.postDelayed(positionTicker, POSITION_INTERVAL_MILLISECS);
      }
      updateNotification();
   }

   // The player's state of the current track goes into the download cache: STREAMING or PLAYING,
   // PAUSED, STOPPED. Its downloaded flag is left as it is.
   private void writeCacheStatus(PlayerState state) {
      // Preparing is not written, so the cache keeps the previous status until playback starts.
      if (audioCache == null || currentItem == null || state == PlayerState.Preparing) {
         return;
      }
      // For example, a remote track with no cached copy is written as STREAMING while playing, and
      // a track from a cached file is written as PLAYING.
      CacheItem.CacheStatus status = state == PlayerState.Paused ? CacheItem.CacheStatus.PAUSED
            : state == PlayerState.Stopped ? CacheItem.CacheStatus.STOPPED
            : streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
      audioCache.setStatus(currentItem.uri, status);
   }

   // Preparing and playing run in the foreground; a paused track keeps its notification, a
   // stopped player has none.
   private void updateNotification() {
      if (currentState == PlayerState.Stopped) {
         // Passing true removes the notification along with the foreground state.
         stopForeground(true);
         return;
      }
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(currentState == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(describe(currentItem))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setShowWhen(false);
      if (playlist != null && playlist.title != null) {
         builder.setContentText(playlist.title);
      }
      String screen = getEpisodeScreen();
      if (screen != null) {
         Intent intent = new Intent();
         intent.setClassName(this, screen);
         // NEW_TASK is needed because a service starts the screen. CLEAR_TOP clears any screens
         // above an existing instance of it.
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra(EXTRA_SCREEN_TRACK_INDEX, trackIndex);
         // FLAG_UPDATE_CURRENT makes the pending intent carry the latest track index.
         builder.setContentIntent(PendingIntent.getActivity(this, R.id.audio_playback_notification, intent, PendingIntent.FLAG_UPDATE_CURRENT));
      }
      Notification notification = builder.build();
      if (currentState == PlayerState.Paused) {
         // Passing false leaves the foreground but keeps the notification showing the paused
         // track.
         stopForeground(false);
         notificationManager.notify(R.id.audio_playback_notification, notification);
      } else {
         startForeground(R.id.audio_playback_notification, notification);
      }
   }

   // The episode screen of the playlist: its class name, or else the screen named after the part
   // that every screen of the podcast has in its name.
   private String getEpisodeScreen() {
      if (playlist == null) {
         return null;
      }
      if (playlist.className != null && playlist.className.length() > 0) {
         return playlist.className;
      }
      // For example, classNamePart "Show" gives the package name followed by ".Show_Episode".
      return getPackageName() + "." + playlist.classNamePart + "_Episode";
   }

   // The track's title, or its URI when it has none.
   private static String describe(AudioItem item) {
      return item.title != null && item.title.length() > 0 ? item.title : item.uri;
   }

   private void broadcastPosition() {
      if (currentItem != null) {
         Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
         intent.putExtra(EXTRA_FILE, currentItem.uri);
         // The -1 position from before preparation is sent as 0.
         intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
         send(intent);
      }
   }

   private void broadcastError(String message) {
      Intent intent = new Intent(BROADCAST_ERROR);
      intent.putExtra(EXTRA_ERROR_MESSAGE, message);
      send(intent);
   }

   private void send(Intent intent) {
      // Every broadcast carries CATEGORY_DEFAULT, matching filters that list that category, like
      // the one in requestPlaylist.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastManager.sendBroadcast(intent);
   }
}
