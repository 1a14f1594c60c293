/*
 * Shows one podcast's episode list in a RecyclerView, drives playback through a bound AudioService
 * and drives downloads through a bound AudioCacheService. When the playlist cannot expand, it is
 * built directly from resource arrays. When it can, Podcast33682_PlaylistManager loads, expands
 * and saves it, and the results come back as local broadcasts to PlaylistManagerReceiver. onStart
 * binds both services and registers four local receivers, and onStop undoes all of it; the
 * connection callbacks share the playlist with the player and start RefreshCacheTask, which
 * reconciles cache statuses in the background. Per-episode context menu actions are keyed by group
 * id, and a track info dialog is filled by background lookups and kept across recreation through
 * the saved-state bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Rows of the PlaylistAdapter call back into this activity for clicks and context menus, while the
 * player buttons of the layout arrive through onClick.
 */
public class Podcast33682
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener
{
  /**
   * Static, so its value is shared by every instance; when false, onCreateEpisodeMenu offers
   * neither download entry for uncached remote episodes.
   */
  private static boolean downloadEnabled = true;
  /**
   * Static helper that isAdsEnabled asks whether ads are on for this activity.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Last status or error text shown in the track title view; saved under "StatusText" and written
   * back to the view in onCreate.
   */
  private String trackStatusText;
  private AudioService audioService;
  /**
   * Each receiver field is non-null only between its registration in onStart and its
   * unregistration in onStop; the null checks in onStart keep a receiver from being registered
   * twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBindRequested is set as soon as the bind is asked for, so a second onStart before
   * onServiceConnected does not bind again; onStop clears both flags after unbinding.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * The latest cache reconciliation pass; startCacheRefresh replaces the reference with each new
   * pass, and onStop cancels the one held here.
   */
  private RefreshCacheTask refreshCacheTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog, read from the live view in
   * onSaveInstanceState and reapplied in onPrepareDialog; reset to 0 for each newly filled item.
   */
  int trackInfoScrollY;
  /**
   * Texts for the track info dialog, filled by fillTrackInfo, shown by onPrepareDialog and carried
   * across recreation in the bundle; a null or empty one hides its whole section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being looked up; non-null only while a lookup runs, and saved as
   * "GettingTrackInfo" so onCreate knows a lookup was under way.
   */
  AudioItem pendingAudioItem;
  /**
   * Background lookup currently filling the track info; cancelled when the progress dialog is
   * cancelled or the activity is destroyed.
   */
  TrackInfoTask currentInfoTask;
  /**
   * Stream address that isNewHtml rejects, so its metadata fetch is skipped; volatile, so a write
   * from any thread is seen by the next read. Saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes through the playlist manager; it decides whether onRestart
   * reloads the playlist and onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track plays as soon as both the playlist and the audio service are
   * present; cleared once handled.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshItem runs before the options menu exists, so onCreateOptionsMenu shows the
   * spinner later; saved as "StartProgressWhenActionReady".
   */
  private boolean progressActive;
  /**
   * Whether the options menu keeps the refresh item; saved as "NeedRefreshAction" and set when the
   * playlist can expand.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is on screen; onPrepareDialog fills that dialog only when it
   * is set, and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSource cacheSource;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private int positionSeconds;
  /**
   * Resolved once in onCreate and used to name the app in share text when no episode text is
   * available.
   */
  int appIndex = -1;
  /**
   * The sound type (1 ringtone, 2 notification, 3 alarm) and episode index waiting on a permission
   * answer; -1 in both means nothing is pending.
   */
  private int pendingPermissionType = -1;
  private int pendingItemIndex = -1;
  private PlaybackMode streamMode = PlaybackMode.STREAM;
  /**
   * One Toast is created lazily and reused by setRepeatMode, which sets new text on it before each
   * show.
   */
  private Toast toast = null;
  private int initialFlagsA = -536870913;
  private int initialFlagsB = -536870913;
  /**
   * serviceBindRequested is set as soon as a bind is asked for, so onStart and playTrack do not
   * bind twice before the connection arrives; onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean timeVisible = false;
  /**
   * Built on the thread that constructs the activity, which is the main thread, so runnables
   * posted to it touch views on that thread.
   */
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; played once and
   * then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Reacts to the audio service binding: shares the playlist with it, starts a cache pass and
   * plays any track that the launch asked for.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service instance; the null check below covers the
      // case where it yields none.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no playlist, or with an empty one, is simply given this one; a non-empty
        // playlist of another podcast is left playing untouched.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // Adopt the service's copy when it plays this podcast's playlist.
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setPlaylistActive(true);
        }
        // Started after the playlist is shared, so the pass can mark the service's current item
        // with its playing state.
        startCacheRefresh();
        // An explicit track from the launching intent wins over autoPlayPending; both are cleared
        // so the track starts only once.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Rebuilds the options menu so goto_current_track reflects whether the service now holds
      // this playlist.
      supportInvalidateOptionsMenu();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Reacts to the cache service binding: points it at its data files, attaches it to the list
   * adapter, then reconciles statuses.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // The shared cache file is selected first and this podcast's own cache file is merged into
      // it; onStart repeats the same two calls when the service is already bound.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeFile("Podcast33682_cache.dat");
      // Marks the playlist active again when the player still holds this podcast's playlist.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setPlaylistActive(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource(audioCacheService);
      }
      startCacheRefresh();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Clears the cache source in the adapter so the rows stop reading from the disconnected
      // service.
      cacheBound = false;
      cacheSource = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource(null);
      }
    }
  };
  /**
   * Each run applies timeVisible and then flips it, so the time text alternates between shown and
   * hidden on successive runs.
   */
  private RepeatingTask statusBlinker = new RepeatingTask(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        if (timeVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });
  /**
   * Reposts itself every 1000 ms only while the service is playing, so the updates stop by
   * themselves on pause or stop; a position of -1 shows "0:00".
   */
  private Runnable progressTicker = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null && seekBar != null)
      {
        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setTimeText(formatTime(position));
        }
        else
        {
          seekBar.setProgress(position);
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressTicker, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds a PendingIntent that starts AudioService with the PLAY action on one track of this
   * playlist; it serves as the autoplay target of a download. It also carries a second
   * PendingIntent that asks the playlist manager to load "Podcast33682_playlist.json".
   * PendingIntents that differ only in extras match one another, so distinct request codes keep
   * them apart.
   */
  static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    Intent intent = new Intent("com.BrimeVik.JWOnlineL.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_MANAGER_PREFIX", Podcast33682_PlaylistManager.getActionPrefix());
    // The title extra is left out for a null or empty title.
    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.TITLE", title);
    }
    Intent loadIntent = Podcast33682_PlaylistManager.createLoadIntent(context, "Podcast33682_playlist.json");
    intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, UniqueIdGenerator.nextId(), loadIntent, 0));
    return PendingIntent.getService(context, requestCode, intent, 0);
  }
  
  // Builds the "listening to" text: title (artist, album, date) followed by the item's URI.
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        // Examples: title "Ep" with artist "A", album "B" and a date gives "Ep (A, B, <date>)";
        // with only a date it gives "Ep (<date>)"; with no artist, album or date it stays "Ep".
        // The uri then follows after a space.
        if (hasArtist || hasAlbum || hasDate)
        {
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasDate)
            {
              // The date string is parsed and shown as an abbreviated date in the device's own
              // format.
              Date parsed = DateParser.parse(date);
              details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (!hasAlbum)
          {
            if (hasDate)
            {
              Date parsed = DateParser.parse(date);
              details = details + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else
          {
            details = details + album;
            if (hasDate)
            {
              Date parsed = DateParser.parse(date);
              details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          title = details + ")";
        }
        // The title is non-empty here, so a space always separates it from the uri.
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      }
      else
      {
        // With no title the uri alone is used, and with neither a title nor a uri the text stays
        // empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // The result is always wrapped in the listening_to string, even when text is empty.
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Asks the playlist manager service to load the saved playlist file and passes maxAgeMillis on
   * to it. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * PLAYLIST_NOT_LOADED leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.action.LOAD", null, this, Podcast33682_PlaylistManager.class);
    intent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILENAME", "Podcast33682_playlist.json");
    intent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Posted to uiHandler, so the dialog changes happen on the main thread whatever thread delivers
   * the metadata. The progress dialog is removed before the info dialog shows, and
   * showingTrackInfo is set first because onPrepareDialog fills the views only when it is true.
   */
  void showTrackInfo(final AudioItem item, final PlaylistResult metadata)
  {
    currentInfoTask = null;
    pendingAudioItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }
  
  // Ends the track info lookup, as showTrackInfo does: the task and its item are done with.
  static void clearTrackInfo(Podcast33682 podcast)
  {
    podcast.currentInfoTask = null;
    podcast.pendingAudioItem = null;
  }
  
  // The fields just filled are shown from the top, as for every new item.
  static void resetTrackInfoScroll(Podcast33682 podcast)
  {
    podcast.trackInfoScrollY = 0;
  }
  
  /**
   * Static access to the private refreshList, for code that holds an instance.
   */
  static void refreshList(Podcast33682 podcast)
  {
    podcast.refreshList();
  }
  
  /**
   * Applies the mode to the player and to the local playlist, then stores its name under
   * "REPEAT_MODE"; commit writes synchronously. A null or empty message shows no toast, which is
   * how the options menu items set the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // The mode is kept in a named preference file rather than in this activity's own
    // getPreferences file, which holds the list position.
    SharedPreferences sharedPreferences = getSharedPreferences("com.BrimeVik.JWOnlineL.SoundBoardActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Fills the dialog texts. With metadata, a song title is added under the item title after a
   * blank line, and the stream status, listener counts and bitrate fill the shoutcast section, one
   * per line. Without metadata the item title stands alone and the shoutcast section is hidden.
   * Artist, album and year are always cleared, so those sections never show.
   */
  private void fillTrackInfo(AudioItem item, PlaylistResult metadata)
  {
    String shoutcast;
    // This comparison is by reference, so only the exact instance returned by
    // PlaylistResult.empty() counts as no metadata.
    if (metadata != null && metadata != PlaylistResult.empty())
    {
      String newline = System.getProperty("line.separator");
      // Example: item title "Live" and song title "Tune" give "Live", a blank line, then "Tune";
      // an empty song title leaves just "Live".
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
      // A non-zero serverStatus picks the online string, and zero picks the offline one.
      shoutcast = new StringBuilder()
          .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * Both buttons share one listener, which tells them apart by its which argument; back or a touch
   * outside goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * False when no cache service is bound or the name is null or empty; otherwise checks that a
   * file exists at the service's path for that name. Called from the background cache pass.
   */
  private boolean hasCachedFile(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }
  
  /**
   * True for any non-null url that differs from lastBadHtml, so while no bad address is recorded
   * every non-null url counts as new.
   */
  private boolean isNewHtml(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }
  
  /**
   * Records the request, then takes one of three paths. When WRITE_EXTERNAL_STORAGE is already
   * granted it acts at once; when the platform asks for a rationale it explains first in a dialog;
   * otherwise it requests the permission directly. The permission type doubles as the request
   * code, so onRequestPermissionsResult maps the answer back to the sound type.
   */
  private void requestStoragePermission(int permissionType, int itemIndex)
  {
    pendingPermissionType = permissionType;
    pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any answer but the positive button drops the pending request.
            case DialogInterface.BUTTON_POSITIVE:
              // Uses the stored type as the request code, the same value that the direct request
              // uses.
              ActivityCompat.requestPermissions(Podcast33682.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionType = -1;
              pendingItemIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingItemIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
      return;
    }
    // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value does nothing.
    switch (permissionType)
    {
    case 1:
      setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // The request is finished either way, so the pending state is cleared.
    pendingPermissionType = -1;
    pendingItemIndex = -1;
  }
  
  // Hands the given playlist to the audio service, keeping the service's current track when it matches.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // When the service's playlist equals the local one, only the state is copied. Otherwise the
    // new playlist takes the service's current index if that index still points at the service's
    // current item. Failing that, it takes the index found by searching the new playlist for the
    // item and then for its uri. Example: the service plays item X at index 3, but X sits at 5 in
    // the new list; the search yields 5.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.getShared();
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            // A service playing another podcast's playlist is left alone and receives nothing.
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOf(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1, or one out of range, leaves the new playlist's current index as it
          // was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player's state is copied so the context menu and the rows show what the service is
        // doing.
        newPlaylist.state = audioService.getState();
      }
      // Also reached when the service had no playlist, which then receives the new one directly.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }
  
  /**
   * Keeps the text so it can be saved across recreation, and shows it in the track title view,
   * which is looked up lazily and cached; playTrack and onStop drop the cache so a fresh view is
   * found.
   */
  private void setStatusText(String text)
  {
    trackStatusText = text;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  private static String formatTime(int position)
  {
    return TimeFormat.formatPosition(position);
  }
  
  /**
   * Records the request and explains why it is needed; OK opens the system write-settings screen
   * for this package with request code 50, which onActivityResult checks before moving on to the
   * storage permission step.
   */
  private void requestWriteSettingsPermission(int permissionType, int itemIndex)
  {
    pendingPermissionType = permissionType;
    pendingItemIndex = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.BrimeVik.JWOnlineL"));
          startActivityForResult(intent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingPermissionType = -1;
          pendingItemIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionType = -1;
        pendingItemIndex = -1;
      }
    });
  }
  
  /**
   * Sets the local current index, then, when the adapter has the item and the player is bound,
   * hands the playlist to the player and sends the play intent. A saved cache progress of zero or
   * more is passed as SEEK_TO, so playback resumes where it stopped. If the service is not bound
   * yet, it is bound with the same intent.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = adapter.getItem(index);
    } else {
      item = null;
    }
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setPlaylistActive(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", index);
      if (audioCacheService != null)
      {
        // Example: a stored progress of 0 is still sent, while a negative value, meaning none is
        // stored, leaves the extra out.
        int progress = audioCacheService.getProgress(item.uri);
        if (progress >= 0) {
          intent.putExtra("com.BrimeVik.JWOnlineL.extra.SEEK_TO", progress);
        }
      }
      startService(intent);
      // Dropping the cached view makes the next setStatusText look it up again.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }
  
  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream and, for ringtones only, the device has a phone radio. Each failure
   * shows a toast and stops. Otherwise SetRingtoneService is started with the item, the playlist's
   * asset folder and the sound type.
   */
  private void setAsSound(int index, int soundType)
  {
    boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (!mounted)
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item;
    if (playlist.isValidIndex(index)) {
      item = playlist.getItem(index);
    } else {
      item = null;
    }
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a device
    // without a radio.
    boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    if (!hasTelephony && soundType == RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.BrimeVik.JWOnlineL.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.BrimeVik.JWOnlineL.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
    intent.putExtra("com.BrimeVik.JWOnlineL.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }
  
  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException, and the callers pass only those three.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    if (soundType != RingtoneManager.TYPE_ALARM)
    {
      switch (soundType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  /**
   * Same lazy lookup and caching as setStatusText, here for the time view.
   */
  private void setTimeText(String text)
  {
    if (timeCurrentView == null) {
      timeCurrentView = findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }
  
  /**
   * Starts a new reconciliation pass on each call; both connection callbacks and the cache LOADED
   * broadcast call it.
   */
  private void startCacheRefresh()
  {
    refreshCacheTask = new RefreshCacheTask();
    if (refreshCacheTask != null) {
      refreshCacheTask.execute(new Void[0]);
    }
  }
  
  /**
   * Publishes a template playlist through setCurrentPlaylist, then asks the playlist manager to
   * build the episodes from the four resource arrays and save the result. The id matches the one
   * onCreate uses for a playlist it builds directly. The refresh spinner stays until a
   * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast33682_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Podcast33682/podcast_playlist_838685_483435_33682";
    expander.sourceType = Playlist.SourceType.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.detailActivity = "com.BrimeVik.JWOnlineL.Podcast33682_Episode";
    Podcast33682_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33682_track_files);
    intent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33682_track_titles);
    intent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33682_track_descriptions);
    intent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33682_track_types);
    intent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILENAME", "Podcast33682_playlist.json");
    intent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }
  
  /**
   * Creates the adapter on first use, or else hands the existing one the current playlist and
   * cache, then scrolls to the row that savePosition stored under "listIndex". When both the
   * playlist and the player exist it handles any pending autoplay; otherwise the request stays for
   * onServiceConnected.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast33682));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheSource(audioCacheService);
        }
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Plays only when the player is stopped, or paused on another playlist; a player that is
        // paused on this playlist, or playing anything, is not interrupted. Example: paused on
        // this playlist skips the play, but autoPlayTrack is still reset.
        if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending) {
          // No autoplay is pending, so autoPlayPending needs no reset.
          return;
        }
        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }
  
  // The mode the user chose stays when a load or an expansion replaces the playlist.
  private Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  
  /**
   * Stores the first fully visible row, or 0 when none is, in this activity's own preferences,
   * along with the player state and current track when a playlist exists. Called on pause and
   * before a refresh, so refreshList can restore the scroll.
   */
  private void savePosition()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True whenever the player holds this podcast's playlist, playing or not; prev, next and the
   * audio receiver use it to decide whether the service owns the controls.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  /**
   * Settings.System.canWrite exists only from M on; earlier versions return true here.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * With the menu item present, its action view becomes the progress spinner; before the menu
   * exists, progressActive records the request and onCreateOptionsMenu calls this again.
   */
  private void showRefreshItem()
  {
    boolean startWhenReady;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_refresh_progress);
      startWhenReady = false;
    }
    else
    {
      startWhenReady = true;
    }
    progressActive = startWhenReady;
  }
  
  /**
   * Restores the plain refresh icon and drops any request recorded for a later menu.
   */
  private void hideRefreshItem()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressActive = false;
  }
  
  /**
   * The playlist is handed to the manager through setCurrentPlaylist rather than the intent, then
   * the SAVE action writes it to "Podcast33682_playlist.json".
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.action.SAVE", null, this, Podcast33682_PlaylistManager.class);
    intent.putExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.FILENAME", "Podcast33682_playlist.json");
    Podcast33682_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  @Override
  protected final void onPositionChanged(int position, int duration)
  {
    // -1 means no position is known, so the last value is kept.
    if (position != -1) {
      positionSeconds = position;
    }
  }
  
  /**
   * Builds the per-episode menu. Remote downloadable episodes not yet in the cache get download,
   * cancel, stream and playback entries chosen by cache status. Other episodes get play, pause,
   * stop, rewind and delete entries chosen by the playlist state. Each entry's item id is the row
   * position, so onContextItemSelected reads the index from the item id and the action from the
   * group id.
   */
  @Override
  public final void onCreateEpisodeMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null)
      {
        boolean isCurrent = true;
        if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasCacheEntry(item.uri))
        {
          if (downloadEnabled)
          {
            CacheItem.CacheStatus status;
            // Example: status STREAMING allows a plain download but not download-and-play; QUEUED,
            // DOWNLOADING, DOWNLOADED or PLAYING allow neither.
            boolean canDownload = audioCacheService != null
                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
            if (canDownload)
            {
              if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheStatus status;
          // Streaming is offered only when the episode is not already streaming, downloading,
          // downloaded or playing.
          boolean canStream = audioCacheService != null
              && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
              && status != CacheItem.CacheStatus.DOWNLOADING
              && status != CacheItem.CacheStatus.DOWNLOADED
              && status != CacheItem.CacheStatus.PLAYING;
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // The episode counts as current only when the player holds this playlist and the
          // position is that playlist's current index.
          if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
            isCurrent = false;
          }
          if (isCurrent && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          // Rewind uses the live player position for the current episode and the saved cache
          // progress for any other.
          if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
            isCurrent = false;
          }
          // playlist.state mirrors the player's state, as syncServicePlaylist copies it.
          AudioService.PlayerState state = playlist.state;
          if (!isCurrent || state != AudioService.PlayerState.Playing) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrent)
          {
            if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlayerState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete is offered only when the cache has an entry for the episode.
          if (item != null && audioCacheService.hasCacheEntry(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected final boolean isLegacyMode()
  {
    return false;
  }
  
  @Override
  public final void onEpisodeClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    // CLEAR_TOP removes the activities above an existing episode screen rather than stacking a
    // second one; the playlist reaches that screen through the manager's shared slot.
    Intent intent = new Intent(this, Podcast33682_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast33682_PlaylistManager.setCurrentPlaylist(playlist);
    AdManager.showInterstitial(this, new IntentCallback(this, intent));
  }
  
  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected final String getPlaylistPrefix()
  {
    return "Podcast";
  }
  
  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Podcast33682_activity_title);
  }
  
  @Override
  protected final boolean isAdsEnabled()
  {
    return activityHelper.isEnabled(this, "none");
  }
  
  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public final void onAdLayoutReady()
  {
    super.onAdLayoutReady();
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the return from the system write-settings screen opened by
    // requestWriteSettingsPermission. If writing is now allowed and a request is pending, it moves
    // on to the storage permission; otherwise the request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionType != -1 && pendingItemIndex != -1) {
          requestStoragePermission(pendingPermissionType, pendingItemIndex);
        }
      }
      else
      {
        pendingPermissionType = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Handles the player buttons. Play hands this playlist to the service and starts at its current
   * index, or at 0 without a playlist. Previous and next go to the service when it holds this
   * playlist; otherwise they only move the local cursor and redraw the rows.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
        startService(intent);
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
        return;
      }
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      getString(R.string.audio_shuffle_is_off);
    }
    else if (id == R.id.indicator_repeat)
    {
      // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
      // mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }
  
  /**
   * Dispatches context menu picks: the group id names the action and the item id is the episode
   * index. A group whose checks fail breaks out and still returns true; only an item id of -1 or
   * an unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          // pendingAudioItem is set before showDialog(3) because onPrepareDialog reads it to start
          // the lookup.
          pendingAudioItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      // Sound groups 1 to 3 work only when their option is on; they ask for write-settings access
      // first where it is missing, then for the storage permission.
      if (ringtoneEnabled)
      {
        if (canWriteSettings())
        {
          requestStoragePermission(1, itemId);
          return true;
        }
        requestWriteSettingsPermission(1, itemId);
        return true;
      }
      break;
    case 2:
      if (notificationSoundEnabled)
      {
        if (canWriteSettings())
        {
          requestStoragePermission(2, itemId);
          return true;
        }
        requestWriteSettingsPermission(2, itemId);
        return true;
      }
      break;
    case 3:
      if (alarmSoundEnabled)
      {
        if (canWriteSettings())
        {
          requestStoragePermission(3, itemId);
          return true;
        }
        requestWriteSettingsPermission(3, itemId);
        return true;
      }
      break;
    case 4:
      if (shareEnabled)
      {
        Intent intent = null;
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            String text = describeItem(audioItem);
            // When describeItem yields nothing, the share text names the app instead.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, appIndex)) : text;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
        {
          startActivity(intent);
          return true;
        }
      }
      break;
    case 11:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          int requestCode = UniqueIdGenerator.nextId();
          // The play PendingIntent goes with the download as its autoplay intent: directly to a
          // bound cache service, or as an extra of a DOWNLOAD intent when none is bound.
          PendingIntent playIntent = createPlayIntent(this, playlist, itemId, audioItem.title, requestCode);
          if (playIntent != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
            }
            else
            {
              Intent intent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", true);
              intent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY_INTENT", playIntent);
              startService(intent);
            }
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;
    case 12:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          // Without a bound cache service, the same request goes out as a DOWNLOAD intent with
          // AUTOPLAY set to false.
          if (audioCacheService != null)
          {
            audioCacheService.download(audioItem.uri, false);
            return true;
          }
          Intent intent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI", audioItem.uri);
          intent.putExtra("com.BrimeVik.JWOnlineL.extra.AUTOPLAY", false);
          startService(intent);
          return true;
        }
      }
      break;
    case 13:
      if (playlist != null && audioCacheService != null)
      {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null)
        {
          audioCacheService.cancelDownload(audioItem.uri);
          return true;
        }
      }
      break;
    case 14:
    // Stream and play both start the episode through playTrack.
    case 15:
      playTrack(itemId);
      return true;
    case 16:
      // Pause and stop act only on the current episode of the playlist the player holds.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
      {
        audioService.playerType = 2;
        audioService.setPlaylistActive(true);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        return true;
      }
      break;
    case 17:
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
      {
        audioService.playerType = 2;
        audioService.setPlaylistActive(true);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return true;
      }
      break;
    case 18:
      if (audioService != null && playlist != null)
      {
        boolean rewound = false;
        // For the current episode, both the player and the saved progress go back to 0; for any
        // other episode, only its saved progress does. The rows are then redrawn to show it.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.playerType = 2;
          audioService.setPlaylistActive(true);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
          }
          rewound = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress(playlist.getUri(itemId), 0);
          rewound = true;
        }
        if (rewound)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    case 19:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null)
        {
          // Without a bound cache service, the delete is sent as a DELETE intent instead.
          if (audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(audioItem.uri);
            return true;
          }
          Intent intent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI", audioItem.uri);
          startService(intent);
          return true;
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Sets up the list, restores dialog and menu state from the bundle and reads any autoplay track,
   * then gets a playlist. If the manager is already loading or expanding, it waits for the
   * manager's broadcast. An expandable playlist is loaded from its saved file. Otherwise the
   * playlist is built directly from the resource arrays and shown at once.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setTitleResource(R.string.Podcast33682_activity_title);
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appIndex == -1) {
      appIndex = AppUtils.resolveAppIndex(this);
    }
    boolean restoringTrackInfo;
    if (bundle != null)
    {
      // restoringTrackInfo is true when the dialog was showing or a lookup was in progress.
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingAudioItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingAudioItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      trackStatusText = bundle.getString("StatusText");
      if (trackStatusText != null) {
        setStatusText(trackStatusText);
      }
      progressActive = bundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is busy, its broadcast will deliver the playlist, so no new request is
    // made.
    if (!Podcast33682_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33682_track_types, R.array.Podcast33682_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // A saved playlist up to a day old is reused unless track info is being restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // A playlist that cannot expand is built synchronously from the four resource arrays, with
        // no round trip through the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast33682/podcast_playlist_838685_483435_33682";
        Playlist.PlaylistExpander loaded = expander.loadResources(this, R.array.Podcast33682_track_files, R.array.Podcast33682_track_titles, R.array.Podcast33682_track_descriptions, R.array.Podcast33682_track_types);
        loaded.sourceType = Playlist.SourceType.MANUAL;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.detailActivity = "com.BrimeVik.JWOnlineL.Podcast33682_Episode";
        playlist = loaded.build();
        refreshList();
      }
    }
    else
    {
      if (bundle == null) {
        // Only a fresh start recomputes these flags; with a bundle, the restored values stand.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33682_track_types, R.array.Podcast33682_track_files);
      }
      if (Podcast33682_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
  }
  
  /**
   * Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
   * indeterminate progress shown during a lookup. Cancelling it cancels the task and removes the
   * dialog, so the next lookup builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Nothing is done when no lookup task is running.
          if (currentInfoTask != null)
          {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
            pendingAudioItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * Pins the share item to the action bar or removes it, keeps the refresh item only when
   * refreshNeeded, and applies any spinner requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        showRefreshItem();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }
  
  @Override
  protected void onDestroy()
  {
    // The running lookup is cancelled, and its references are dropped along with the activity.
    if (currentInfoTask != null)
    {
      currentInfoTask.cancel(true);
      currentInfoTask = null;
    }
    pendingAudioItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * goto_current_track opens the episode screen only when the player holds this playlist with a
   * current index, the same test onPrepareOptionsMenu uses for visibility; otherwise a toast says
   * there is no current track.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      if (playlist != null && audioService != null)
      {
        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if (isServicePlaylist && currentIndex != -1)
        {
          Intent intent = new Intent(this, Podcast33682_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast33682_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          return true;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      return true;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    case R.id.refresh:
      // The scroll position is saved first, so refreshList can restore it when the expanded
      // playlist arrives.
      savePosition();
      expandPlaylist();
      return true;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        return true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        return true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        return true;
      }
      break;
    case R.id.share:
    {
      String text = "";
      // Example: a loaded track whose now-playing text is "Ep 2" gives the listening_to text for
      // "Ep 2", a space and the item's uri. Without a loaded track, the playlist's current item is
      // described; empty text falls back to the app name.
      if (audioService != null && audioService.isTrackLoaded())
      {
        String nowPlaying = audioService.getNowPlayingText();
        // The no_track string is skipped so that it is not shared as an episode name.
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem current = audioService.getCurrentItem();
        if (current != null)
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + current.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = describeItem(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, appIndex)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      return true;
    }
    case R.id.shuffle_mode_off:
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      break;
    }
    case R.id.shuffle_mode_on:
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      break;
    }
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Saving here keeps the scroll position even if the activity is later destroyed.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }
  
  /**
   * For dialog 2, fills each section from the trackInfo fields. For dialog 3, starts the lookup
   * for pendingAudioItem: a metadata fetch for live streams, an asset read for bundled files, or a
   * remote read otherwise. The results come back through listeners that hold this activity.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section (heading, divider line and text) shows only when its text is non-empty.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted, so it runs after the new text has been set and the current
            // message has finished.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = pendingAudioItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A stream equal to lastBadHtml skips the fetch and shows its info with the empty
          // metadata, so no shoutcast section appears.
          if (isNewHtml(item.uri))
          {
            pendingAudioItem = item;
            MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoMetadataListener(this, item));
            currentInfoTask = fetchTask;
            fetchTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, PlaylistResult.empty());
          return;
        }
        pendingAudioItem = item;
        TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
        if (item.isAsset())
        {
          AssetLoadTask assetTask = new AssetLoadTask(callback);
          currentInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = playlist.assetFolder;
            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
            // leaves "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the lookup ends and the info is shown from a posted
            // runnable instead.
            e.printStackTrace();
            currentInfoTask = null;
            pendingAudioItem = null;
            if (uiHandler != null) {
              uiHandler.post(new ShowTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        RemoteLoadTask remoteTask = new RemoteLoadTask(callback);
        currentInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item, the progress dialog is closed and the user is told the info could
      // not be got.
      if (uiHandler != null) {
        uiHandler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Uses the same test as the goto_current_track handler, so the item shows exactly when it
    // would work.
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null)
    {
      boolean visible = false;
      if (playlist != null && audioService != null)
      {
        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if (isServicePlaylist && currentIndex != -1) {
          visible = true;
        }
      }
      gotoItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1 to 3 are the sound types set by requestStoragePermission. On a grant, the
   * pending episode becomes that sound; an empty result array, as when the request is interrupted,
   * counts as a refusal. The pending state is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionType = -1;
    pendingItemIndex = -1;
  }
  
  /**
   * Only manager-backed playlists are refreshed on return. Status EXPANDED reruns the expansion,
   * SAVED reloads the file if it is under a day old, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.resetSession();
      PlaylistStatus status = Podcast33682_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes every key that onCreate reads. The dialog's scroll offset is taken from the live view
   * only while the dialog shows; otherwise the stored value is kept.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (pendingAudioItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressActive);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", trackStatusText);
  }
  
  /**
   * Binds the player with a START action, then starts and binds the cache service, or reapplies
   * its files when it is already bound, and registers the local receivers. The requested flags
   * limit each bind to once per start.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    streamMode = PodcastPreferences.getDefaultPlayMode(this);
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.BrimeVik.JWOnlineL.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested = true;
      Intent intent = new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // Starting the service as well as binding it keeps it running after onStop unbinds.
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound && audioCacheService != null)
    {
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeFile("Podcast33682_cache.dat");
    }
    if (audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
      }
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED");
      filter.addAction("com.BrimeVik.JWOnlineL.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED");
      filter.addAction("com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED");
      filter.addAction("com.BrimeVik.JWOnlineL.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.BrimeVik.JWOnlineL.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.BrimeVik.JWOnlineL.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
   * the cache pass. It then unbinds and unregisters everything onStart set up. The adapter drops
   * its cache source before the service reference is cleared, and the cached views are forgotten.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Podcast33682_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (refreshCacheTask != null)
    {
      refreshCacheTask.cancel(true);
      refreshCacheTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheSource(null);
    }
    // The cache is asked to save before the binding is released.
    AudioCacheService.requestSave(this, audioCacheService);
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    if (audioCacheServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.BrimeVik.JWOnlineL.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.BrimeVik.JWOnlineL.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Applies the manager's results. LOADED and EXPANDED adopt the published playlist, keep the
   * current repeat and shuffle modes, share it with the player and redraw. A loaded playlist is
   * saved back, while an expanded one was requested with SAVE_AFTER_EXPANDING. NOT_LOADED starts
   * an expansion, and ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist is replaced, so it tests whether the player held the old
        // playlist or no playlist at all.
        boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes are read from the old playlist before it is swapped out.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Podcast33682_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          // The repeat mode the user chose stays.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Podcast33682_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        hideRefreshItem();
        return;
      }
      if (!"com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.BrimeVik.JWOnlineL.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            hideRefreshItem();
            return;
          default:
            return;
          }
        }
      }
    }
  }
  
  /**
   * Keeps the rows in step with the cache: status changes redraw them, and a deleted file from
   * this playlist shows a toast. A LOADED broadcast for either of the two cache files this
   * activity uses starts a new reconciliation pass. Error broadcasts with a non-empty message show
   * it as a toast.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.BrimeVik.JWOnlineL.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String uri = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && playlist != null) {
          playlist.indexOf(uri);
        }
        return;
      }
      if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.DELETED".equals(action))
      {
        String uri = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.FROM_URI");
        // Files deleted from other playlists produce no toast.
        if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
          Toast.makeText(Podcast33682.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
        return;
      }
      if ("com.BrimeVik.JWOnlineL.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.FILENAME");
        if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast33682_cache.dat")))
        {
          startCacheRefresh();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        return;
      }
      if (!"com.BrimeVik.JWOnlineL.AudioCache.broadcast.CANCELLED".equals(action)
          && "com.BrimeVik.JWOnlineL.AudioCache.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0) {
          Toast.makeText(Podcast33682.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  
  /**
   * Ignores every broadcast while the player holds another playlist. State changes redraw the
   * rows, position changes move the seek bar and the time text, and errors replace the status
   * text.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.BrimeVik.JWOnlineL.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.STATE");
        intent.getIntExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.BrimeVik.JWOnlineL.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.BrimeVik.JWOnlineL.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(formatTime(position));
        }
        return;
      }
      if (!"com.BrimeVik.JWOnlineL.broadcast.TRACK_CHANGED".equals(action)
          && "com.BrimeVik.JWOnlineL.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.BrimeVik.JWOnlineL.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }
  
  // Brings the cached state of each playlist item in line with the files on storage and the player.
  final class RefreshCacheTask
    extends AsyncTask
  {
    public RefreshCacheTask() {}
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Read once: onStop nulls audioCacheService and a loaded playlist replaces playlist on the
      // main thread while this pass runs.
      Playlist current = playlist;
      AudioCacheService audioCacheService = Podcast33682.this.audioCacheService;
      boolean changed = false;
      if (current != null && audioCacheService != null)
      {
        // Storage and download availability are read once for the whole pass.
        boolean storageReady = StorageUtils.isStorageMounted();
        boolean canDownload = StorageUtils.canDownload();
        if (audioService != null)
        {
          boolean isServicePlaylist = current.isSamePlaylist(audioService.getPlaylist());
          AudioItem playingItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = current.size();
          changed = false;
          // The loop stops early once the task is cancelled.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = current.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isPlayingItem = item.matches(playingItem);
              if (audioCacheService.isInCache(uri))
              {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                // A pinned entry whose file is gone, or whose storage is not mounted, is unpinned.
                // An unpinned DOWNLOADED entry is pinned when its file is present and reset to
                // NONE otherwise.
                if (cacheItem.pinned)
                {
                  if (!(storageReady && hasCachedFile(cacheItem.fileName)))
                  {
                    audioCacheService.setPinned(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  if (storageReady && hasCachedFile(cacheItem.fileName)) {
                    audioCacheService.setPinned(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued downloads are restarted when downloading is allowed, skipping live
                // streams and items that cannot be downloaded.
                if (canDownload && status == CacheItem.CacheStatus.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    audioCacheService.download(item.uri, false);
                  }
                }
                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isServicePlaylist || !isPlayingItem))
                {
                  // Example: an entry still marked STREAMING after the player moved to another
                  // episode becomes STOPPED.
                  audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The episode the player is on takes its status from the player: STREAMING or
              // PLAYING while it plays, PAUSED while paused, and no change otherwise.
              if (isServicePlaylist && isPlayingItem)
              {
                CacheItem.CacheStatus status;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming()) {
                    status = CacheItem.CacheStatus.STREAMING;
                  } else {
                    status = CacheItem.CacheStatus.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  status = CacheItem.CacheStatus.PAUSED;
                }
                audioCacheService.setStatus(uri, status);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound player only the pinning checks run, and playback statuses are left
          // alone.
          int count = current.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = current.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (audioCacheService.isInCache(uri))
              {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                if (cacheItem.pinned)
                {
                  if (storageReady && hasCachedFile(cacheItem.fileName)) {
                    continue;
                  }
                  audioCacheService.setPinned(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && hasCachedFile(cacheItem.fileName)) {
                    audioCacheService.setPinned(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = audioCacheService;
      }
      // The Boolean tells onPostExecute whether any entry changed.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // Redraws the rows only when something changed and the pass was not cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && recyclerView != null)
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
