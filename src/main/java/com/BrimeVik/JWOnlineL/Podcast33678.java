/*
 * Shows one podcast playlist as a list of episode rows, plays it through a bound AudioService and
 * downloads episodes through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or requested from Podcast33678_PlaylistManager, which loads, expands and saves a
 * JSON file and answers with local broadcasts; each list it delivers replaces the activity's own
 * and is pushed into the audio service when that service holds no playlist or the same one.
 * onStart binds both services and registers the four local receivers, and onStop undoes each step,
 * so the service and cache fields are usable only between those two calls. A background pass keeps
 * each row's cache entry in step with storage and with playback, while the row context menu and a
 * chain of permission requests drive downloads, playback and setting a track as a phone sound.
 */
package com.BrimeVik.JWOnlineL;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BrimeVik.JWOnlineL.CacheItem.CacheStatus;
import com.BrimeVik.JWOnlineL.Playlist.AdvanceReason;
import com.BrimeVik.JWOnlineL.Playlist.RepeatMode;
import com.BrimeVik.JWOnlineL.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Adapter rows call back into onEpisodeClick and onCreateEpisodeMenu, and view clicks arrive
 * through onClick, which dispatches on the view id.
 */
public class Podcast33678 extends AndromoActivity
  implements View.OnClickListener,
    PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.EpisodeMenuListener
{
  /**
   * Gates only the download and download-and-play entries of the row context menu; the other cache
   * entries do not depend on it.
   */
  private static boolean cacheMenuEnabled = true;
  private static AndromoActivity.ActivityHelper appHelper = new AndromoActivity.ActivityHelper();

  /**
   * Last message from the audio service, kept so onSaveInstanceState can store it and onCreate can
   * show it again.
   */
  private String statusText;

  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * The Started flag is set when a bind is requested and the Bound flag when the connection
   * arrives, so onStart does not bind twice while a bind is still pending; onStop clears both.
   */
  private boolean audioCacheBound, audioCacheStarted;
  private AudioCacheService audioCache;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Only the pass most recently started by startCacheSync, which is the one onStop cancels.
   */
  private CacheSyncTask cacheSyncTask;

  private View trackInfoView;
  /**
   * State of dialog 2: the text for each track info section and the description's scroll offset,
   * all saved to and restored from the instance state bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Item whose info is being fetched while dialog 3 is open, and the task fetching it; both are
   * cleared when the result is shown or the lookup is cancelled.
   */
  AudioItem pendingInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Read by isDifferentHtml; a live stream whose uri equals this value is shown without fetching
   * metadata.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist the manager must expand; it decides whether
   * onStop saves the list and onRestart refreshes it.
   */
  private boolean playlistExpandable;
  private boolean playFirstPending;
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu is built, and also when the refresh item has been removed from it.
   */
  private MenuItem refreshMenuItem;
  /**
   * refreshing remembers a spinner requested before the menu existed; needRefreshAction decides
   * whether the refresh item stays in the menu. Both survive recreation through the bundle.
   */
  private boolean refreshing, needRefreshAction;
  /**
   * Set while dialog 2 is meant to be visible; onPrepareDialog fills the dialog only when it is
   * true.
   */
  boolean showingTrackInfo;

  private Playlist playlist;
  private CacheSource cacheSource;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int position;

  /**
   * Resolved in onCreate and used to put the app name into share text when no track can be
   * described.
   */
  int appIndex = -1;
  /**
   * Sound request waiting on a permission: type 1 ringtone, 2 notification, 3 alarm, plus the row
   * index; -1 in both means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * Reloaded from PodcastPreferences each time the activity starts.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  private Toast toast = null;
  private int defaultProgress = -1 ^ (1 << 29);
  private int defaultDuration = -1 ^ (1 << 29);
  private boolean audioBound = false;
  private boolean audioStarted = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  private boolean labelVisible = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Row index from the launch intent's AutoPlayTrack extra, -1 when off; consumed by whichever of
   * onServiceConnected and updateAdapter first has both a playlist and the service.
   */
  private int autoPlayTrackIndex = -1;

  // Tracks the bound state of the service.
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // Keeps the service instance from the binder, reconciles its playlist with this activity's,
    // starts a cache sync pass and then runs any autoplay request. When the playlist has not
    // arrived yet, only the menu is refreshed and the autoplay waits for updateAdapter.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to the service, cast the IBinder and get the AudioService instance.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioBound = true;

      if ((playlist != null) && (audioService != null)) {
        Playlist current = audioService.getPlaylist();
        // An idle service takes this playlist. When isSamePlaylist matches, the activity adopts
        // the service's instance instead, so both work on one object and the adapter shows the
        // service's current index and state. A different playlist in the service is left playing
        // untouched.
        if ((current == null) || (current.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setPlaylistActive(true);
        }
        else if (playlist.isSamePlaylist(current)) {
          playlist = current;
          audioService.playerType = 2;
          audioService.setPlaylistActive(true);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(current);
        }
        startCacheSync();

        // An explicit track from the launch intent wins over playFirstPending; both requests are
        // consumed here so updateAdapter does not play them a second time.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          playFirstPending = false;
        }
        else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }
      supportInvalidateOptionsMenu(); // Recreate the menu, so that audioService is available
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      audioBound = false;
    }
  };

  // Tracks the state of the audio cache service.
  private ServiceConnection audioCacheConnection = new ServiceConnection() {
    // Calls switchFile with the shared cache file and then mergeFile with this activity's own
    // file; onStart repeats the same pair when the service is already bound, and a LOADED
    // broadcast for either file triggers a new sync pass.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to the service, cast the IBinder and get the AudioCacheService instance.
      audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      audioCacheBound = true;
      audioCache.switchFile("audio_cache.dat");
      audioCache.mergeFile("Podcast33678_cache.dat");

      // The cache binding can complete after the audio binding, so the playlist is marked active
      // again here when the service holds this playlist.
      if ((audioService != null) && (playlist != null)) {
        if (playlist.isSamePlaylist(audioService.getPlaylist()))
          audioService.setPlaylistActive(true);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheSource(audioCache);
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // cacheSource and the adapter's cache source are cleared so the rows stop querying the
      // disconnected service.
      audioCacheBound = false;
      cacheSource = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheSource(null);
    }
  };

  // Toggles the visibility of the current time label.
  private RepeatingTask blinkRunnable = new RepeatingTask(new Runnable() {
    @Override
    public final void run() {
      // Each run shows or hides the label and flips the flag, so two runs make one full blink.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
        labelVisible = !labelVisible;
      }
    }
  });

  // Updates the seek bar once a second while the track is playing.
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      // Reposts itself one second later only while the service reports playing, so the chain ends
      // on pause or stop and has to be posted again to resume. Nothing happens once audioService
      // or seekBar is null, as after onStop.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service has no position; the label then reads 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            showPosition(TimeFormat.formatPosition(position));
          }
          else {
            seekBar.setProgress(position);
            showPosition("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
        }
      }
    }
  };

  /**
   * Receives the cache service's local broadcasts for any uri in the shared cache, not only this
   * playlist's. Registered in onStart and removed in onStop.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A status change may concern any row, so the whole list is redrawn.
      if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED".equals(action) ||
        "com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
          playlist.indexOf(uri);
        }
      }
      else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
        // indexOf gives -1 for uris outside this playlist, so deletions of other lists' files
        // raise no toast here.
        if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOf(uri) != -1)) {
          Toast.makeText(Podcast33678.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.FILENAME");
        // Only loads of the two files this activity switches to and merges start a new sync pass
        // and a redraw.
        if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast33678_cache.dat"))) {
          startCacheSync();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED".equals(action)) {
      }
      else if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE");
        if ((errorMessage != null) && (errorMessage.length() > 0)) {
          Toast.makeText(Podcast33678.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  // Task to perform adjustments to the cache entries that belong to the current
  // activity, if any.
  final class CacheSyncTask extends AsyncTask {

    public CacheSyncTask() {
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Brings each row's cache entry in line with storage and playback and reports whether anything
     * was written. The pin rules run in both branches: a pinned entry loses its pin when storage
     * is unmounted or its file is gone, and an unpinned DOWNLOADED entry is pinned when its file
     * exists or reset to NONE otherwise. isCancelled is tested before every row, so onStop's
     * cancel ends the pass early.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      // Read once: onStop nulls audioCache and a loaded playlist replaces playlist on the main
      // thread while this pass runs.
      AudioCacheService audioCache = Podcast33678.this.audioCache;
      Playlist playlist = Podcast33678.this.playlist;
      boolean changed = false;

      if ((playlist != null) && (audioCache != null)) {
        // Storage and network state are read once per pass; changes during the loop are picked up
        // by the next pass.
        boolean mounted = StorageUtils.isStorageMounted();
        boolean online = StorageUtils.canDownload();
        int size;
        String uri;
        AudioItem item, playingItem;
        CacheItem cache;
        CacheStatus status;

        if (audioService != null) {
          // currentOnly is false when the service plays another list, which alone keeps the
          // playing-item step below from running and turns every PLAYING or STREAMING entry of
          // this list into STOPPED.
          boolean currentOnly = playlist.isSamePlaylist(audioService.getPlaylist());
          playingItem = currentOnly ? audioService.getCurrentItem() : AudioItem.empty();
          size = playlist.size();
          for (int j = 0; (j < size) && !isCancelled(); j++) {
            item = playlist.getItem(j);
            if (item == null)
              continue;
            uri = item.uri;
            boolean isPlayingItem = item.matches(playingItem);
            if (audioCache.isInCache(uri)) {
              cache = audioCache.getItem(uri);
              // For example, a pinned entry whose file was deleted while storage stays mounted
              // fails isCachedFile, is unpinned, and the pass reports a change.
              if (cache.pinned) {
                if (!(mounted && isCachedFile(cache.fileName))) {
                  audioCache.setPinned(uri, false);
                  changed = true;
                }
              }
              else if (cache.status == CacheStatus.DOWNLOADED) {
                if (mounted && isCachedFile(cache.fileName))
                  audioCache.setPinned(uri, true);
                else
                  audioCache.setStatus(uri, CacheStatus.NONE);
                changed = true;
              }

              status = cache.status;
              // Queued entries are started only when a download is possible, and never for items
              // that are not downloadable or are live streams.
              if (online && (status == CacheStatus.QUEUED)) {
                if (item.isDownloadable() && !item.type.isLiveStream())
                  audioCache.download(item.uri, false);
              }
              else if ((status == CacheStatus.PLAYING) ||
                (status == CacheStatus.STREAMING)) {
                // A row still marked PLAYING or STREAMING that the service is not playing from
                // this list is stale and becomes STOPPED.
                if (!currentOnly || !isPlayingItem) {
                  audioCache.setStatus(uri, CacheStatus.STOPPED);
                  changed = true;
                }
              }
            }

            // The service's current item is written last, so it overrides the stale check above:
            // streaming playback maps to STREAMING, other playback to PLAYING and a pause to
            // PAUSED.
            if (currentOnly && isPlayingItem) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming())
                  audioCache.setStatus(uri, CacheStatus.STREAMING);
                else
                  audioCache.setStatus(uri, CacheStatus.PLAYING);
                changed = true;
              }
              else if (audioService.isPaused()) {
                audioCache.setStatus(uri, CacheStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
        else {
          // Without the service only the pin rules run; the continue statements skip rows that
          // need no write, so changed is set only after one.
          size = playlist.size();
          for (int j = 0; (j < size) && !isCancelled(); j++) {
            item = playlist.getItem(j);
            if (item == null)
              continue;
            uri = item.uri;
            if (audioCache.isInCache(uri)) {
              cache = audioCache.getItem(uri);
              if (cache.pinned) {
                if (mounted && isCachedFile(cache.fileName))
                  continue;
                audioCache.setPinned(uri, false);
              }
              else {
                if (cache.status != CacheStatus.DOWNLOADED)
                  continue;
                if (mounted && isCachedFile(cache.fileName))
                  audioCache.setPinned(uri, true);
                else
                  audioCache.setStatus(uri, CacheStatus.NONE);
              }

              changed = true;
            }
          }
        }
      }

      // Boxed result read by onPostExecute on the main thread.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Redraws only when the pass wrote something, was not cancelled and the list view still
      // exists.
      if (!isCancelled() && changed && (recyclerView != null)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Takes the playlist manager's results; each success branch reads the finished list from
   * Podcast33678_PlaylistManager.getCurrentPlaylist().
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This must be computed before playlist is replaced below, because isSamePlaylist compares against
        // the list this activity held until now. It is true when the service has no playlist at
        // all, or is already on this one. Only then is the new list pushed into the service.
        boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) ||
          audioService.getPlaylist().isSamePlaylist(playlist));
        // Repeat and shuffle are read from the outgoing playlist before it is replaced, so the new
        // list keeps the user's settings.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = Podcast33678_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncPlaylistWithService carries the service's current index and player state into the
          // new list before the adapter draws it, and savePlaylist writes the loaded list back to
          // the JSON file.
          syncPlaylistWithService(playlist);
          updateAdapter();
          savePlaylist();
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list was usable, so the manager rebuilds it from the resource arrays;
        // PLAYLIST_EXPANDED or ERROR follows.
        expandPlaylist();
      }
      else if ("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load but without savePlaylist, since the expand request already asked
        // the manager to save after expanding; the spinner stops whether or not a list arrived.
        boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) ||
          audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = Podcast33678_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          updateAdapter();
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        stopRefreshAnimation();
      }
      else if ("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The extra must name a PlaylistStatus constant, since Enum.valueOf throws
          // IllegalArgumentException for any other string. Only an expansion error stops the
          // spinner; load and save errors change nothing on screen.
          switch (PlaylistStatus.valueOf(status)) {
          case ERROR_LOADING:
          case ERROR_SAVING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this activity's playlist, so
      // another list's playback does not move this screen's controls.
      if (!isPlayingCurrent())
        return;

      if ("com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.STATE");
        intent.getIntExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged(); // This updates the button and time indicator
      }
      else if ("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra reads as 0 and puts the bar at the start.
          int position = intent.getIntExtra("com.BrimeVik.JWOnlineL.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          showPosition(TimeFormat.formatPosition(position));
        }
      }
      else if ("com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if ("com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.BrimeVik.JWOnlineL.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE");
        // Errors go to the track title view through setStatusText, which also keeps them across
        // recreation.
        if (errorMessage != null)
          setStatusText(errorMessage);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.BrimeVik.JWOnlineL.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.BrimeVik.JWOnlineL.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Each call starts a new pass and overwrites cacheSyncTask; execute queues passes on AsyncTask's
   * shared serial executor, so they run one after another rather than in parallel.
   */
  private void startCacheSync() {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null)
      cacheSyncTask.execute(new Void[0]);
  }

  /**
   * Builds a PendingIntent that starts AudioService playing the given track of this activity's
   * playlist with player type 2. It carries a second PendingIntent that asks the playlist manager
   * to load Podcast33678_playlist.json. Both are created with flags 0, so if an equal Intent with
   * the same request code already exists, the existing PendingIntent comes back with its old
   * extras. That is why callers pass a fresh requestId, and why the load intent gets its own id
   * from UniqueIdGenerator.
   */
  static PendingIntent createPlayIntent(Context context, Playlist playlist,
                          int currentIndex, String title, int requestId) {
    Intent playIntent = new Intent("com.BrimeVik.JWOnlineL.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", currentIndex);
    playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
    if (playlist != null)
      playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_ID", playlist.id);
    playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_MANAGER_PREFIX", Podcast33678_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty())
      playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.TITLE", title);
    Intent loadIntent = Podcast33678_PlaylistManager.createLoadIntent(context, "Podcast33678_playlist.json");
    playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_LOAD_INTENT",
      PendingIntent.getService(context, UniqueIdGenerator.nextId(), loadIntent, 0));
    return PendingIntent.getService(context, requestId, playIntent, 0);
  }

  /**
   * The label is looked up on first use and cached; without the view the call does nothing.
   */
  private void showPosition(String positionText) {
    if (currentTimeView == null)
      currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(positionText);
  }

  /**
   * Stores the first fully visible row, which updateAdapter scrolls back to, plus the player state
   * name and current index. NO_POSITION, as with an empty list or no fully visible row, is stored
   * as 0. commit writes synchronously, so the values are on disk before the call returns.
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int lastListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastListIndex == RecyclerView.NO_POSITION)
        lastListIndex = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", lastListIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only while the service is bound and holds this same playlist; the receivers and the next
   * and previous buttons depend on it.
   */
  private boolean isPlayingCurrent() {
    return (audioService != null) && (playlist != null) &&
      (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  // The mode the user chose stays when a load or an expansion replaces the playlist.
  private RepeatMode getRepeatMode() {
    return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
  }

  /**
   * Builds a row's context menu. Every entry's item id is the row position and its group id names
   * the action that onContextItemSelected dispatches on: 11 download and play, 12 download, 13
   * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Cache
   * and playback entries appear only while the cache service is bound.
   */
  @Override
  public final void onCreateEpisodeMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (audioCache != null) {
        // A remote downloadable item without a cache entry gets stream and download choices based
        // on its cache status and the live service state; every other item goes to the branch that
        // uses the playlist's recorded player state.
        if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !audioCache.hasCacheEntry(item.uri)) {
          if (cacheMenuEnabled) {
            String uri = item.uri;
            CacheStatus status;
            // Download choices are hidden once the item is queued, downloading, downloaded or
            // playing, and download-and-play is also hidden while it streams.
            boolean itemVisible =
              (audioCache != null) &&
                (status = audioCache.getStatus(uri)) != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
            if (itemVisible) {
              // Don't show download & play for items that are streaming
              if (audioCache.getStatus(item.uri) != CacheStatus.STREAMING)
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          String uri = item.uri;
          boolean isDownloading = (audioCache != null) && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
          if (isDownloading)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          CacheStatus status;
          // Stream is hidden for the same states, except that a queued item still shows it and a
          // streaming item does not.
          boolean itemVisible =
            (audioCache != null) &&
              (status = audioCache.getStatus(uri)) != CacheStatus.STREAMING &&
              status != CacheStatus.DOWNLOADING &&
              status != CacheStatus.DOWNLOADED &&
              status != CacheStatus.PLAYING;
          if (itemVisible)
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          // Pause and stop act on the service, so they are offered only for the row that is the
          // service's current track on this same playlist.
          boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrent && audioService.isPlaying())
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          // Stop needs a playing or paused track, and rewind also needs a position past 0; a row
          // that is not current gets rewind when the cache holds saved progress for it.
          if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((audioService != null) && (audioService.getPosition() > 0))
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          else if (audioCache.getProgress(item.uri) > 0)
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        else {
          boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          AudioService.PlayerState state = playlist.state;
          // Play is offered unless this row is current and the state is Playing. For a paused
          // current row: play shows, pause is hidden because the state is neither Playing nor
          // Preparing, and stop shows because the state is not Stopped.
          if (!isCurrent || (state != AudioService.PlayerState.Playing))
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          if (isCurrent) {
            if ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing))
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (state != AudioService.PlayerState.Stopped)
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((audioService != null) && (audioService.getPosition() > 0))
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          else if (audioCache.getProgress(item.uri) > 0)
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          // Delete is offered only for items that have a cache entry.
          if ((item != null) && (audioCache.hasCacheEntry(item.uri)))
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
      // Share does not depend on the cache binding.
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * The menu item id is the row index, and -1 means the item was not added by onCreateEpisodeMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1)
      return super.onContextItemSelected(item);

    // Group 6 shows the progress dialog; onPrepareDialog for id 3 reads pendingInfoItem, starts
    // the lookup, and its result later replaces the spinner with dialog 2.
    int groupId = item.getGroupId();
    if (groupId == 6) { // Track info
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }

    switch (groupId) {
    case 1:
      // Groups 1 to 3 set the track as ringtone, notification or alarm sound, in this order:
      // write-settings access through the system screen (resumed in onActivityResult with code
      // 50), then the storage permission (requested with the type as request code and resumed in
      // onRequestPermissionsResult), then setTrackAsSound. Nothing happens when the matching
      // enabled flag is off.
      if (ringtoneEnabled) {
        if (canWriteSettings())
          requestStoragePermission(1, index);
        else
          requestWriteSettingsPermission(1, index);
      }
      return true;
    case 2:
      if (notificationEnabled) {
        if (canWriteSettings())
          requestStoragePermission(2, index);
        else
          requestWriteSettingsPermission(2, index);
      }
      return true;
    case 3:
      if (alarmEnabled) {
        if (canWriteSettings())
          requestStoragePermission(3, index);
        else
          requestWriteSettingsPermission(3, index);
      }
      return true;
    case 4:
      if (shareEnabled) {
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            String trackDetail = describeItem(audioItem);
            // describeItem's text is used unless it comes back empty, in which case listening_to
            // is filled with the app name.
            String text = (trackDetail.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(this, appIndex)) : trackDetail;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        if (shareIntent != null)
          startActivity(shareIntent);
      }
      return true;
    case 11: // Download and play
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          // A fresh request id keeps PendingIntent from handing back an older play intent with
          // stale extras.
          int requestId = UniqueIdGenerator.nextId();
          PendingIntent playIntent = createPlayIntent(this, playlist, index, audioItem.title, requestId);
          if (playIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // With the cache service bound the download starts directly; otherwise an explicit
          // DOWNLOAD intent starts the service with the same uri, the autoplay flag and the play
          // intent.
          if (audioCache != null)
            audioCache.startDownload(audioItem.uri, false, true, playIntent);
          else {
            Intent downloadIntent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY_INTENT", playIntent);
            startService(downloadIntent);
          }
        }
      }
      return true;
    case 12: // Download
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          if (audioCache != null) {
            audioCache.download(audioItem.uri, false);
            return true;
          }
          Intent downloadIntent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD",
            null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI", audioItem.uri);
          downloadIntent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
      }
      return true;
    case 13: // Cancel download
      // Cancelling needs the bound cache; unlike download and delete there is no intent fallback.
      if ((playlist != null) && (audioCache != null)) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
          audioCache.cancelDownload(audioItem.uri);
      }
      return true;
    case 14: // Stream
    case 15: // Play
      {
        // Stream and play both go through playTrack, which resumes from any progress saved in the
        // cache.
        playTrack(index);
      }
      return true;
    case 16: // Pause
      // Acts only on the service's current track of this same playlist; the playlist is marked
      // active with player type 2 before the service action is sent.
      if ((audioService != null) && (playlist != null) &&
        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        audioService.playerType = 2;
        audioService.setPlaylistActive(true);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      return true;
    case 17: // Stop
      if ((audioService != null) && (playlist != null) &&
        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        audioService.playerType = 2;
        audioService.setPlaylistActive(true);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    case 18: // Rewind
      // Rewinding the playing track seeks the service to 0 and clears its saved progress; for any
      // other row only the saved progress is cleared, so playTrack starts it from the beginning
      // next time. The list redraws only when something was rewound.
      if ((audioService != null) && (playlist != null)) {
        boolean rewound = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 2;
          audioService.setPlaylistActive(true);
          audioService.seekTo(0);
          if (audioCache != null)
            audioCache.setProgress(playlist.getUri(index), 0);
          rewound = true;
        }
        else if (audioCache != null) {
          audioCache.setProgress(playlist.getUri(index), 0);
          rewound = true;
        }
        if (rewound) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      return true;
    case 19: // Delete
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          if (audioCache != null) {
            // Deleting goes straight to the bound cache, or through an explicit DELETE intent when
            // it is not bound.
            audioCache.deleteCachedFile(audioItem.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DELETE",
            null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI", audioItem.uri);
          startService(deleteIntent);
        }
      }
      return true;
    default:
      return super.onContextItemSelected(item);
    }
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Podcast33678_activity_title);
  }

  /**
   * List position and player state are written each time the activity pauses.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePreferences();
    retainingConfig = false;
  }

  /**
   * Binds the audio service, starts and binds the cache service, then registers the four local
   * receivers. Each step is guarded by a flag or a null field, so a repeated onStart without
   * onStop adds nothing, and onStop resets the same fields.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // The audio service is only bound here; playTrack and the play button start it with
    // startService.
    if (!audioBound && !audioStarted)
    {
      audioStarted = true;
      Intent startIntent = new Intent("com.BrimeVik.JWOnlineL.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if ((!audioCacheBound) && !audioCacheStarted)
    {
      audioCacheStarted = true;
      Intent startIntent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.START", null, getApplicationContext(),
        AudioCacheService.class);
      // The cache service is started before it is bound, so it keeps running after onStop unbinds.
      startService(startIntent);
      bindService(startIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }
    else if (audioCacheBound && (audioCache != null))
    {
      // Already bound from an earlier start, so the file switch and merge from onServiceConnected
      // are repeated here.
      audioCache.switchFile("audio_cache.dat");
      audioCache.mergeFile("Podcast33678_cache.dat");
    }
    if (audioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
    }
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED");
      filter.addAction("com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED");
      filter.addAction("com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED");
      filter.addAction("com.BrimeVik.JWOnlineL.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        localBroadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.BrimeVik.JWOnlineL.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.BrimeVik.JWOnlineL.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
  }

  /**
   * Tears down what onStart set up, in an order that matters for the cache fields below.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // The save is skipped while the manager is still saving or expanding.
    if (playlistExpandable && !Podcast33678_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    // Cancelling the running pass keeps its onPostExecute from redrawing after the activity has
    // stopped.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioBound) {
      unbindService(audioServiceConnection);
      // Both flags are cleared so the next onStart binds again.
      audioBound = false;
      audioStarted = false;
    }
    // The adapter drops its cache source and requestSave receives audioCache while the field is
    // still set; only afterwards is the binding released and the field nulled.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null)
      adapter.setCacheSource(null);
    AudioCacheService.requestSave(this, audioCache);
    if (audioCacheBound) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCache = null;
    }
    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // setStatusText looks the title view up again next time, and with seekBar null the position
    // updates skip the bar.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Transport buttons. Next and previous go to the service only when it is playing this playlist;
   * otherwise they only move this playlist's current index and redraw the list.
   */
  @Override
  public void onClick(View v) {

    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        // Play hands this playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
          startService(playIntent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrent())
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        else {
          if (playlist != null) {
            playlist.next(AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingCurrent())
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
          String displayMode = getString(R.string.audio_shuffle_is_on);
        }
        else {
          ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
          String displayMode = getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
        // mode.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  // Normally this call is made before highlighting the row at the given index, so if necessary,
  // the owner can use this opportunity to scroll the row to a more visible position.
  @Override
  public final void onEpisodeClick(int index) {
    // Negative indices open nothing.
    if (index < 0)
      return;

    // Show episode
    final Intent epIntent = new Intent(this, Podcast33678_Episode.class);
    // CLEAR_TOP closes any activities above an existing episode screen in the task.
    epIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    epIntent.putExtra("TRACK_INDEX", index);
    // The episode screen receives only the track index; the playlist is published through the
    // manager's setCurrentPlaylist first. The intent is passed to AdManager.showInterstitial
    // wrapped in IntentCallback rather than started here.
    Podcast33678_PlaylistManager.setCurrentPlaylist(playlist);
    AdManager.showInterstitial(this, new IntentCallback(this, epIntent));
  }

  /**
   * Items that open a screen set intent, which is started after the switch once handled is true;
   * unhandled items fall through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent = null;

    switch (item.getItemId()) {
    case R.id.share:
      String trackDetail = "";
      // Share text prefers the service's now-playing text plus the playing uri, for example
      // listening_to with the title, then a space and the uri; text equal to the no_track string
      // counts as no title. Without a loaded track the playlist's current item is described, and
      // with neither the app name is used.
      if ((audioService != null) && (audioService.isTrackLoaded())) {
        String trackTitle = audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
          trackDetail = getString(R.string.listening_to, trackTitle);
        }
        AudioItem current = audioService.getCurrentItem();
        if (current != null) {
          if (trackDetail.length() > 0)
            trackDetail += " ";
          trackDetail += current.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        AudioItem current = playlist.getCurrentItem();
        trackDetail = describeItem(current);
      }
      String shareText = (trackDetail.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(this, appIndex)) : trackDetail;
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.stop:
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
        intent = null;
      }
      handled = true;
      break;
    case R.id.preferences:
      intent = new Intent(this, PodcastPreferences.class);
      handled = true;
      break;
    case R.id.shuffle_mode_on: // Only in overflow menu
      ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
      break;
    case R.id.shuffle_mode_off: // Only in overflow menu
      shuffleMode = ShuffleMode.SEQUENTIAL;
      break;
    case R.id.repeat_mode_single: // Only in overflow menu
      // The overflow repeat choices change the mode without a toast, passing null as the text.
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all: // Only in overflow menu
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off: // Only in overflow menu
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.refresh:
      // The scroll position is saved first so updateAdapter can restore it when the expanded list
      // arrives.
      savePreferences();
      expandPlaylist();
      handled = true;
      break;
    case R.id.goto_current_track:
      if ((playlist != null) && (audioService != null)) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        // Opens the episode screen for the service's current track and breaks out before the
        // toast; any other case shows no_current_track.
        if (sameList && (currentIndex != -1)) {
          intent = new Intent(this, Podcast33678_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast33678_PlaylistManager.setCurrentPlaylist(playlist);
          handled = true;
          break;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    }

    if (handled) {
      if (intent != null)
        startActivity(intent);
      return true;
    }
    else if (super.onOptionsItemSelected(item))
      return true;
    else
      return false;
  }

  /**
   * Both buttons share one listener, which tells them apart by the button id; the cancel listener
   * covers dismissal without a button, such as the back key.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  // This returns false when the track is not in the cache.
  private boolean isCachedFile(String fileSpec) {
    if (audioCache == null)
      return false;
    if ((fileSpec == null) || (fileSpec.length() == 0))
      return false;
    // The spec is resolved through the cache service's getFilePath and checked only for existence.
    File trackFile = new File(audioCache.getFilePath(fileSpec));
    return trackFile.exists();
  }

  /**
   * A null url counts as not different, so no metadata fetch starts for it.
   */
  private boolean isDifferentHtml(String url) {
    // Return true if url is different from lastBadHtml
    return (url != null) && !url.equals(lastBadHtml);
  }

  /**
   * Calls setTrackAsSound at once when WRITE_EXTERNAL_STORAGE is held. Otherwise it records the
   * request and asks, either after a rationale dialog or directly; the type doubles as the
   * permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
   * notification and alarm and reads the row from pendingIndex.
   */
  private void requestStoragePermission(int type, int currentIndex) {
    pendingType = type;
    pendingIndex = currentIndex;
    // See if the permission has already been granted.
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation.
        String rationale = getString(R.string.file_save_permission_request);
        showConfirmDialog(rationale,
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
              switch (button) {
                // The rationale path uses pendingType as request code, which holds the same value
                // as type.
                case DialogInterface.BUTTON_POSITIVE: // Yes
                // Request the permission again.
                ActivityCompat.requestPermissions(Podcast33678.this,
                  new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                break;
                case DialogInterface.BUTTON_NEGATIVE: // No
                pendingType = -1;
                pendingIndex = -1;
                break;
                default:
                pendingType = -1;
                pendingIndex = -1;
                break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingType = -1;
              pendingIndex = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this,
          new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          type);
        // The callback method gets the result of the request.
      }
      return;
    }
    switch (type) {
    case 1: // Ringtone
      setTrackAsSound(currentIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: // Notification
      setTrackAsSound(currentIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: // Alarm
      setTrackAsSound(currentIndex, RingtoneManager.TYPE_ALARM);
      break;
    }
    // The immediate path clears the pending request itself, since no callback follows it.
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Asks for WRITE_SETTINGS, which only the system settings screen can grant. The request stays in
   * the pending fields; onActivityResult with code 50 checks canWriteSettings and continues with
   * the storage step, and a refusal at either point clears it.
   */
  private void requestWriteSettingsPermission(int type, int currentIndex) {
    pendingType = type;
    pendingIndex = currentIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int button) {
          switch (button) {
            case DialogInterface.BUTTON_POSITIVE: // Yes
            // The action string is Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package uri
            // opens the page for this app.
            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            settingsIntent.setData(Uri.parse("package:com.BrimeVik.JWOnlineL"));
            startActivityForResult(settingsIntent, 50);
            break;
            case DialogInterface.BUTTON_NEGATIVE: // No
            pendingType = -1;
            pendingIndex = -1;
            break;
            default:
            pendingType = -1;
            pendingIndex = -1;
            break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingType = -1;
          pendingIndex = -1;
        }
      });
  }

  // Brings the service's playlist in line with a newly loaded playlist.
  private void syncPlaylistWithService(Playlist newList) {
    if ((audioService != null) && (newList != null)) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.getShared();
        // Callers assign playlist = newList before calling, so this compares the service's list
        // with the new one. When they differ but isSamePlaylist matches, the current index is
        // carried over; a different playlist in the service makes the method return and leaves the
        // service alone.
        if (!current.isEqualTo(playlist)) {
          if (!current.isSamePlaylist(newList))
            return;
          int currentIndex = current.getCurrentIndex();
          // The service list's index is kept only if its item is the one the service is playing;
          // otherwise the playing item is searched in the new list, first as an item and then by
          // uri. Example: service index 3 holds A while B plays, B is found at 5, so the new
          // list's index becomes 5.
          if ((currentIndex == -1) || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              currentIndex = newList.indexOf(playingItem);
              if (currentIndex == -1)
                currentIndex = newList.indexOf(playingItem.uri);
            }
            else
              currentIndex = -1;
          }
          // An index of -1, or one outside the new list, leaves the new list's own index as it
          // was.
          if (newList.isValidIndex(currentIndex))
            newList.setCurrentIndex(currentIndex);
        }
        // The new list takes over the service's player state so the rows show the right play or
        // pause state.
        newList.state = audioService.getState();
      }
      // When the service had no playlist, the new list is simply handed over.
      audioService.setPlaylist(newList);
      audioService.playerType = 2;
    }
  }

  // The lookup is over: its item and task are dropped.
  static void clearTrackInfo(Podcast33678 podcast) {
    podcast.pendingInfoItem = null;
    podcast.trackInfoTask = null;
  }

  // The newly set track info fields are shown from the top of the dialog.
  static void resetTrackInfoScroll(Podcast33678 podcast) {
    podcast.trackInfoScrollY = 0;
  }

  /**
   * Rebuilds or re-points the adapter through updateAdapter.
   */
  static void refreshList(Podcast33678 podcast) {
    podcast.updateAdapter();
  }

  /**
   * Shows dialog 2 for item, with live-stream metadata when there is any. The lookup state is
   * cleared at once and the dialog work runs in a runnable posted to the handler created with the
   * activity.
   */
  void showTrackInfo(final AudioItem item, final PlaylistResult metadata) {
    pendingInfoItem = null;
    trackInfoTask = null;
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Closes the progress dialog; removeDialog also discards it, so the next showDialog(3)
          // builds a fresh one.
          removeDialog(3);
          String trackTitle, comment;

          if ((metadata != null) && (metadata != PlaylistResult.empty())) {
            String nl = System.getProperty("line.separator");
            // The song title goes below the stream title after a blank line; a stream titled Show
            // playing Tune gives Show, two line separators, then Tune.
            trackTitle = (metadata.getSongTitle().length() > 0) ?
              (item.title + nl + nl + metadata.getSongTitle()) : item.title;
            comment = getString(metadata.serverStatus != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
              getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners) + nl +
              getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
              getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
              getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          else {
            trackTitle = item.title;
            comment = "";
          }

          trackInfoTitle = trackTitle;
          trackInfoShoutcast = comment;
          // Artist, album and year are blanked so onPrepareDialog hides those sections on this
          // path.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog(2) runs onPrepareDialog, which copies these fields into the views.
          showDialog(2);
          isDifferentHtml(item.uri);
        }
      });
  }

  /**
   * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in the
   * named preferences file. A null or empty displayMode shows nothing; otherwise one Toast is
   * reused, so repeated taps replace its text instead of queueing new toasts.
   */
  private void setRepeatMode(RepeatMode repeatMode, String displayMode) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    SharedPreferences preferences = getSharedPreferences("com.BrimeVik.JWOnlineL.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((displayMode != null) && (displayMode.length() > 0))
    {
      if (displayMode != null && displayMode.length() > 0)
      {
        if (toast == null)
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
          toast.setText(displayMode);
          toast.show();
        }
      }
    }
  }

  @Override
  public final void onAdLayoutReady() {
    super.onAdLayoutReady();
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Before API 23 WRITE_SETTINGS is granted at install time, so only newer systems need
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Builds the share line: title, then artist, album and formatted date in parentheses when any of
   * them exists, then the uri, all inserted into listening_to. A title Ep 1 with artist A and a
   * date gives Ep 1 (A, date), a space and the uri. Without a title only the uri is used, and a
   * null item gives listening_to with an empty string.
   */
  private String describeItem(AudioItem item) {
    String buffer = "";
    if (item != null) {
      String trackTitle = item.title;
      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.date;
        boolean artistSpecified = (artist != null) && (artist.length() > 0);
        boolean albumSpecified = (album != null) && (album.length() > 0);
        boolean yearSpecified = (year != null) && (year.length() > 0);
        if (artistSpecified || albumSpecified || yearSpecified) {
          trackTitle += " (";
          boolean appendComma = false;
          if (artistSpecified) {
            trackTitle += artist;
            appendComma = true;
          }
          if (albumSpecified) {
            if (appendComma)
              trackTitle += ", ";
            trackTitle += album;
            appendComma = true;
          }
          if (yearSpecified) {
            // The date field is parsed and reformatted as an abbreviated date for the device
            // locale.
            Date dt = DateParser.parse(year);
            year = DateUtils.formatDateTime(Podcast33678.this, dt.getTime(),
              DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            if (appendComma)
              trackTitle += ", ";
            trackTitle += year;
            appendComma = true;
          }
          trackTitle += ")";
        }
        buffer = (trackTitle.length() > 0) ? trackTitle + " " : trackTitle;
        buffer += item.uri;
      }
      else if ((item.uri != null) && (item.uri.length() > 0))
        buffer += item.uri;
    }
    return getString(R.string.listening_to, buffer);
  }

  /**
   * Hands the track to SetRingtoneService, whose answers arrive as SetRingtoneService broadcasts.
   * It refuses with a toast when external storage is not mounted, the index is invalid, the item
   * is a live stream, or a ringtone is asked for on a device without telephony; notification and
   * alarm sounds do not need telephony.
   */
  private void setTrackAsSound(int index, int ringtoneType) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
    else if (playlist != null) {
      AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
      if (item != null) {
        if (item.type.isLiveStream())
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        else {
          // A ringtone can only be set on a device with telephony
          boolean isCellular = true;
          // Without a TelephonyManager the device is treated as having telephony.
          TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
          if (manager != null) {
            isCellular = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
          }
          if (isCellular || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.BrimeVik.JWOnlineL.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.BrimeVik.JWOnlineL.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            serviceIntent.putExtra("com.BrimeVik.JWOnlineL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
          }
          else
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
      }
      else
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }

  /**
   * Names only the three RingtoneManager types that setTrackAsSound passes; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    switch (ringtoneType) {
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    }
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }

  /**
   * Share is pinned as an always-visible action when showShareAction is set. The refresh item is
   * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
   * started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshing)
        startRefreshAnimation();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * goto_current_track shows only when the service holds this playlist and it has a current index,
   * the same test onOptionsItemSelected uses.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null) {
      boolean visible = false;
      if ((playlist != null) && (audioService != null)) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if (sameList && (currentIndex != -1))
          visible = true;
      }
      gotoItem.setVisible(visible);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Sets up the list, restores dialog and refresh state and then obtains the playlist. With the
   * playlist manager idle, an expandable playlist is requested from its saved JSON file and
   * arrives later by broadcast, while a fixed playlist is built at once from the resource arrays.
   * With the manager busy, its pending result is awaited and the spinner resumes if it is
   * expanding.
   */
  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setTitleResource(R.string.Podcast33678_activity_title);

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appIndex == -1)
      appIndex = AppUtils.resolveAppIndex(this);

    // Determine the last known instance state of the previous instance
    boolean gettingTrackInfo = false;
    if (savedState != null) {
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      lastBadHtml = savedState.getString("LastBad7Html");
      pendingInfoItem = savedState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null)
        gettingTrackInfo = true;
      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      statusText = savedState.getString("StatusText");
      if (statusText != null)
        setStatusText(statusText);
      refreshing = savedState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 disables autoplay; the index is played once both the service and a playlist are
      // present.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1); // (-1 == disabled)
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstPending = false;
    if (!Podcast33678_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33678_track_types,
        R.array.Podcast33678_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A restored track info dialog or lookup requests the list with max age 0 instead of one
        // day.
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast33678/podcast_playlist_838685_483435_33678";
        Playlist.PlaylistExpander expander = builder.loadResources(this, R.array.Podcast33678_track_files,
          R.array.Podcast33678_track_titles,
          R.array.Podcast33678_track_descriptions,
          R.array.Podcast33678_track_types);
        expander.sourceType = Playlist.SourceType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.detailActivity = "com.BrimeVik.JWOnlineL.Podcast33678_Episode";
        playlist = expander.build();
        updateAdapter();
      }
    }
    else {
      // After recreation the flags came from the saved bundle; only a fresh start recomputes them.
      if (savedState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33678_track_types,
          R.array.Podcast33678_track_files);
      }
      if (Podcast33678_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
  }

  /**
   * Creates the two managed dialogs: 2 shows track info and 3 is the spinner while it is fetched.
   * The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case 2: // Track info
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialog, int button) {
                         // Closing the dialog clears showingTrackInfo, so onPrepareDialog leaves
                         // it unfilled and it is not saved as showing.
                         showingTrackInfo = false;
                       }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialog) {
                         showingTrackInfo = false;
                       }
                     })
                     .create();
    case 3: // Getting track info
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Cancelling stops the running lookup and discards the dialog; with no task running
          // nothing is cleared.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return dialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Runs each time showDialog is called. For 2 it fills every section from the trackInfo fields,
   * showing heading, divider and text together only when the text is non-empty. For 3 it starts
   * the lookup for pendingInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // With showingTrackInfo false the views are left as they are.
      if (!showingTrackInfo) {
        return;
      }
      if (trackInfoView != null) {
        TextView titleView = trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          String trackTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
            trackInfoTitle : getString(R.string.track_has_no_title);
          titleView.setText(trackTitle);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistView != null)
            artistView.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumView != null)
            albumView.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearView != null)
            yearView.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastView != null)
            shoutcastView.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
              // The saved offset is applied in a runnable posted to the scroll view rather than
              // during preparation.
              scroller.post(new Runnable() {
                @Override
                public final void run() {
                  scroller.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionView != null)
            descriptionView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      final AudioItem item = pendingInfoItem;
      // Without a pending item nothing can be looked up, and the error runnable is posted instead
      // of a task.
      if (item != null) {
        // Live streams get server metadata, unless the uri equals lastBadHtml, in which case the
        // item is shown with empty metadata.
        if (item.type.isLiveStream()) {
          String url = item.uri;
          if (isDifferentHtml(url)) {
            pendingInfoItem = item;
            MetadataFetchTask loadTask = new MetadataFetchTask(new Podcast33678_TrackInfoMetadataListener(this, item));
            trackInfoTask = loadTask;
            loadTask.execute(new String[] { url });
          }
          else {
            showTrackInfo(item, PlaylistResult.empty());
          }
        }
        else {
          pendingInfoItem = item;
          // Files and assets deliver their artist, album and year.
          TrackInfoCallback listener = new Podcast33678_TrackInfoLoadCallback(this, item);
          if (item.isAsset()) {
            AssetLoadTask task = new AssetLoadTask(listener);
            trackInfoTask = task;
            try {
              String url = item.uri;
              String folder = playlist.assetFolder;
              // Asset paths are relative to the playlist's asset folder: folder audio and uri
              // ep1.mp3 give audio/ep1.mp3, while a null or empty folder uses the uri alone.
              String path = (folder != null) && !"".equals(folder) ? (folder + "/" + url) : url;
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException ex) {
              ex.printStackTrace();
              trackInfoTask = null;
              pendingInfoItem = null;
              // The dialog still opens, with the item's own title and description.
              if (handler != null)
                handler.post(new Podcast33678_ShowTrackInfoRunnable(this, item));
            }
          }
          else {
            RemoteLoadTask task = new RemoteLoadTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      }
      else if (handler != null)
        handler.post(new Podcast33678_TrackInfoErrorRunnable(this));
    }
  }

  /**
   * Request codes 1 to 3 are the sound types from requestStoragePermission; a denial or an empty
   * result, as when the request is interrupted, sets nothing, and the pending request is cleared
   * in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Code 50 comes back from the write settings screen; the result code is not consulted and
   * canWriteSettings is checked instead.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) { // Returned from the write settings screen
      if (canWriteSettings()) {
        if ((pendingType != -1) && (pendingIndex != -1))
          requestStoragePermission(pendingType, pendingIndex);
      }
      else {
        pendingType = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Cancels a running info lookup and drops its item before the activity goes away.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Coming back from the background, an expandable playlist follows the manager's stored status:
   * EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and other statuses
   * do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resetSession();
      PlaylistStatus status = Podcast33678_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys match those read in onCreate. The scroll offset is read from the live view only while
   * dialog 2 is showing; otherwise the key is not written and onCreate's default of 0 applies.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingInfoItem != null)
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshing);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // Displays a message from the audio service to the user.
  private void setStatusText(String errorMessage) {
    // Stored first, so the message survives recreation even when the title view is not found.
    statusText = errorMessage;
    if (trackTitleView == null)
      trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(errorMessage);
  }

  /**
   * Asks the manager to build the list from the resource arrays and save it to the JSON file
   * afterwards. A playlist with this activity's id, shuffle mode and detail screen is published
   * first without loading the arrays, whose ids travel as extras. The spinner runs until
   * PLAYLIST_EXPANDED or an expansion ERROR arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Podcast33678_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Podcast33678/podcast_playlist_838685_483435_33678";
    expander.sourceType = Playlist.SourceType.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = RepeatMode.OFF;
    expander.detailActivity = "com.BrimeVik.JWOnlineL.Podcast33678_Episode";
    Podcast33678_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33678_track_files);
    expandIntent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33678_track_titles);
    expandIntent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33678_track_descriptions);
    expandIntent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33678_track_types);
    expandIntent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILENAME", "Podcast33678_playlist.json");
    expandIntent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * Publishes this playlist through setCurrentPlaylist and then asks the manager to write the JSON
   * file; the answer comes as PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.action.SAVE", null, this, Podcast33678_PlaylistManager.class);
    saveIntent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILENAME", "Podcast33678_playlist.json");
    Podcast33678_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * -1, meaning no position, leaves the stored position unchanged.
   */
  @Override
  protected final void onPositionChanged(int position, int duration) {
    if (position != -1)
      this.position = position;
  }

  /**
   * Requests the saved JSON playlist with a maximum age; the answer comes as PLAYLIST_LOADED, or
   * as PLAYLIST_NOT_LOADED, which starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent;
    loadIntent = new Intent("com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.action.LOAD", null, this, Podcast33678_PlaylistManager.class);
    loadIntent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILENAME", "Podcast33678_playlist.json");
    loadIntent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Shows the current playlist: the adapter is created once and re-pointed afterwards, and the
   * list scrolls back to the row stored by savePreferences.
   */
  private void updateAdapter() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
        playlist,
        audioCache,
        R.layout.podcast_list_row_podcast33678));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        // A null audioCache never clears an existing cache source here; onStop and the cache
        // disconnect do that.
        if (audioCache != null)
          adapter.setCacheSource(audioCache);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int lastListIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(lastListIndex);
    }

    if ((playlist != null) && (audioService != null)) {
      // A pending autoplay runs only if the service is still loading or is paused on another
      // playlist; in other states, such as playing another list, the request is dropped. Either
      // way it is consumed.
      if (autoPlayTrackIndex >= 0) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isLoading() || (audioService.isPaused() && !sameList)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
        playFirstPending = false;
      }
      else if (playFirstPending) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isLoading() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
        playFirstPending = false;
      }
    }
  }

  /**
   * Plays row currentIndex through the service. The playlist's current index is set first, even
   * when the service is missing, and the service then gets this playlist with player type 2. Saved
   * progress from the cache is sent as SEEK_TO so a partly heard episode resumes, and an unbound
   * service is bound with the same play intent.
   */
  private void playTrack(int currentIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(currentIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(currentIndex) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setPlaylistActive(true);
      final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", currentIndex);
      if (audioCache != null) {
        int seekTo = audioCache.getProgress(item.uri);
        if (seekTo >= 0)
          playIntent.putExtra("com.BrimeVik.JWOnlineL.extra.SEEK_TO", seekTo);
      }
      startService(playIntent);
      // Audio service will set the title of the item being played
      trackTitleView = null;
      if (!audioBound)
      {
        audioStarted = true;
        bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
      }
    }
  }

  @Override
  protected final boolean isAdsEnabled() {
    return appHelper.isEnabled(this, "none");
  }

  @Override
  protected final boolean isLegacyMode() {
    return false;
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getPlaylistPrefix() {
    return "Podcast";
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      shuffleMode = ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Replaces the refresh icon with the progress layout. When the menu item does not exist yet,
   * refreshing is set true and onCreateOptionsMenu starts the spinner once the item exists; with
   * the item present the flag is false.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_refresh_progress);
    }
    refreshing = (refreshMenuItem == null);
  }

  /**
   * Clears the action view so the plain refresh icon returns, and drops any deferred start.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshing = false;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
}
