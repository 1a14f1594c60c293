/*
 * Shows one podcast's episode list, kept in step with its playlist manager through local
 * broadcasts, and its track-info dialogs. When dialog 3 is prepared it takes pendingAudioItem and
 * starts one lookup into currentInfoTask. A live stream gets a metadata fetch, an asset gets an
 * asset load and anything else a remote load. The Podcast33681_ helper objects take the outcome,
 * fill the package-visible trackInfo fields and show dialog 2, whose preparation copies those
 * fields into its views. clearTrackInfo ends a lookup by dropping the task and the item.
 */
package com.BrimeVik.JWOnlineL;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * List screen of podcast 33681. It shows the episodes of its playlist manager's playlist, loaded
 * from the saved playlist or else expanded from the track arrays, and a tap opens the episode
 * screen on that episode. Dialog 3 looks up the track info of pendingAudioItem, which dialog 2 then
 * shows.
 */
public class Podcast33681 extends AndromoActivity implements PlaylistAdapter.EpisodeClickListener {
   private static final String MANAGER = "com.BrimeVik.JWOnlineL.Podcast33681.PlaylistManager.";
   private static final String EXTRA = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.";
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
   private LocalBroadcastManager localBroadcastManager;
   private RecyclerView recyclerView;
   private Playlist playlist;
   /**
    * Built with the activity on the main thread, so everything posted to it runs there.
    */
   private final Handler uiHandler = new Handler();
   /**
    * Set when dialog 2 is created and read in onPrepareDialog and showSection, which need dialog 2
    * to have been created first.
    */
   private View trackInfoView;
   /**
    * Applied to dialog 2's scroll view on each prepare; it is only ever written as 0 in the code
    * shown.
    */
   int trackInfoScrollY;
   /**
    * These six fields are written by showTrackInfo and the helper objects, and read when dialog 2
    * is prepared; null and empty both count as no text.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * True from the moment new info is set until dialog 2 is closed with OK or cancelled; only
    * while it is true does preparing dialog 2 repaint its views.
    */
   boolean showingTrackInfo;
   /**
    * The item dialog 3 looks up; when it is null, preparing dialog 3 only shows the error toast.
    */
   AudioItem pendingAudioItem;
   /**
    * The running lookup, kept so the progress cancel and onDestroy can cancel it.
    */
   TrackInfoTask currentInfoTask;
   // A stream URL whose metadata fetch returned a bad page; it is not fetched again.
   volatile String lastBadHtml;

   // A missing or stale saved playlist is expanded again; a loaded or expanded one is shown.
   private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Same handling as in the other podcast screens, except that an existing adapter is
         // reused.
         if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
            expandPlaylist();
         } else if (Podcast33681_PlaylistManager.getCurrentPlaylist() != null) {
            playlist = Podcast33681_PlaylistManager.getCurrentPlaylist();
            refreshList();
         }
      }
   };

   /**
    * Builds the PendingIntent that asks AudioService to play trackIndex of this podcast's
    * playlist, with a PendingIntent for the manager's load of "Podcast33681_playlist.json".
    */
   static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
      Intent intent = new Intent("com.BrimeVik.JWOnlineL.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
      // Without a playlist, the play request carries no playlist id.
      if (playlist != null) {
         intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_ID", playlist.id);
      }
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_MANAGER_PREFIX", Podcast33681_PlaylistManager.getActionPrefix());
      if (title != null && !title.isEmpty()) {
         intent.putExtra("com.BrimeVik.JWOnlineL.extra.TITLE", title);
      }
      Intent loadIntent = Podcast33681_PlaylistManager.createLoadIntent(context, "Podcast33681_playlist.json");
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, UniqueIdGenerator.nextId(), loadIntent, 0));
      return PendingIntent.getService(context, requestCode, intent, 0);
   }

   // Shows the playlist's episodes, in a new adapter the first time.
   private void refreshList() {
      // The first playlist creates the adapter; later ones are passed to setPlaylist on the same
      // adapter.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, null, playlist, null,
               R.layout.podcast_list_row_podcast33681));
      } else {
         ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
      }
   }

   /**
    * Static form for the helper objects in the package.
    */
   static void refreshList(Podcast33681 podcast) {
      podcast.refreshList();
   }

   // The lookup is over: its task and item are dropped.
   static void clearTrackInfo(Podcast33681 podcast) {
      podcast.currentInfoTask = null;
      podcast.pendingAudioItem = null;
   }

   // Newly set track info is shown from the top of dialog 2.
   static void resetTrackInfoScroll(Podcast33681 podcast) {
      podcast.trackInfoScrollY = 0;
   }

   /**
    * Replaces dialog 3 with dialog 2 for item and the metadata of its stream, on the main thread
    * whatever thread reports it. Without metadata, only the item's title and description show.
    */
   void showTrackInfo(final AudioItem item, final PlaylistResult metadata) {
      // This runs on the calling thread before the post, so a progress cancel in between finds no
      // task to cancel.
      clearTrackInfo(this);
      uiHandler.post(new Runnable() {
         @Override
         public void run() {
            removeDialog(3);
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            // Null and the shared empty instance both skip the metadata block, because of the
            // reference comparison; a parsed result whose counts are all 0 still shows.
            if (metadata != null && metadata != PlaylistResult.empty()) {
               String nl = System.getProperty("line.separator");
               if (metadata.getSongTitle().length() > 0) {
                  // For an item "Morning Show" with song "Artist - Song", the title becomes
                  // "Morning Show", a blank line, then "Artist - Song".
                  trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
               }
               // The result parsed from "3,1,10,100,5,128,X" shows online, then current 3 with
               // unique 5, peak 10, max 100 and bitrate 128, one per line.
               trackInfoShoutcast = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
                     : R.string.metadata_status_offline) + nl
                     + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                           metadata.uniqueListeners) + nl
                     + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                     + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                     + getString(R.string.metadata_bitrate, metadata.bitrate);
            }
            // Artist, album and year are always blank on this path.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            resetTrackInfoScroll(Podcast33681.this);
            // Set before showDialog(2), so onPrepareDialog paints the new fields.
            showingTrackInfo = true;
            showDialog(2);
         }
      });
   }

   // Shows the views of one section of dialog 2 only when its text is not empty.
   private void showSection(String text, int headingId, int lineId, int textId) {
      // Null and empty text both hide the heading, line and text views of the section.
      boolean shown = text != null && text.length() > 0;
      for (int id : new int[] { headingId, lineId, textId }) {
         View view = trackInfoView.findViewById(id);
         // A missing heading or line view is skipped, but textId must exist in the layout, since
         // its view is used without a check.
         if (view != null) {
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
         }
      }
      ((TextView) trackInfoView.findViewById(textId)).setText(text);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Dialog 2 shows the track info; dialog 3 shows progress while it is looked up.
      if (id == 2) {
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new AlertDialog.Builder(this).setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // OK and cancel both clear the flag, so a later prepare of dialog 2 won't
                     // repaint until new info is set.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }).create();
      }
      if (id == 3) {
         // An indeterminate spinner is shown, since no progress is reported.
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               // Cancelling the progress cancels the lookup.
               if (currentInfoTask != null) {
                  currentInfoTask.cancel(true);
               }
               // The lookup state is cleared even when no task was running.
               clearTrackInfo(Podcast33681.this);
               removeDialog(3);
            }
         });
         return progressDialog;
      }
      return super.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // While showingTrackInfo is false, dialog 2 keeps whatever its views already hold.
      if (id == 2 && showingTrackInfo) {
         ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
               && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
         showSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
         showSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
         showSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
         showSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
         showSection(trackInfoDescription, R.id.description_heading, R.id.description_line,
               R.id.description_text);
         trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
      } else if (id == 3) {
         // Read once, so the branches below all see the same item.
         final AudioItem item = pendingAudioItem;
         if (item == null) {
            // Posted, so it runs only after showDialog(3) has returned.
            uiHandler.post(new Podcast33681_TrackInfoErrorRunnable(this));
         } else if (item.type.isLiveStream()) {
            // A stream whose last fetch returned a bad page shows without metadata.
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
               MetadataFetchTask fetchTask = new MetadataFetchTask(new Podcast33681_TrackInfoMetadataListener(this, item));
               currentInfoTask = fetchTask;
               fetchTask.execute(item.uri);
            } else {
               // Passing the empty instance makes showTrackInfo leave out the metadata block.
               showTrackInfo(item, PlaylistResult.empty());
            }
         } else if (item.isAsset()) {
            AssetLoadTask assetTask = new AssetLoadTask(new Podcast33681_TrackInfoLoadCallback(this, item));
            currentInfoTask = assetTask;
            String folder = playlist.assetFolder;
            try {
               // With folder "audio" and uri "ep1.mp3" the asset "audio/ep1.mp3" is opened; with a
               // null or empty folder, the uri alone is used.
               assetTask.execute(getAssets().openFd(folder != null && folder.length() > 0
                     ? folder + "/" + item.uri : item.uri));
            } catch (IOException e) {
               // An asset that can't be opened shows with its title and description only.
               clearTrackInfo(this);
               uiHandler.post(new Podcast33681_ShowTrackInfoRunnable(this, item));
            }
         } else {
            // Every item that is neither a live stream nor an asset is looked up by its uri
            // through RemoteLoadTask.
            RemoteLoadTask remoteTask = new RemoteLoadTask(new Podcast33681_TrackInfoLoadCallback(this, item));
            currentInfoTask = remoteTask;
            remoteTask.execute(item.uri);
         }
      }
   }

   // Asks the manager to expand the playlist from the track arrays and to save it afterwards.
   private void expandPlaylist() {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Podcast33681/podcast_playlist_838685_483435_33681";
      expander.detailActivity = "com.BrimeVik.JWOnlineL.Podcast33681_Episode";
      // The built playlist becomes the manager's current one before the expand request goes out.
      Podcast33681_PlaylistManager.setCurrentPlaylist(expander.build());
      Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Podcast33681_PlaylistManager.class);
      intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast33681_track_files);
      intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast33681_track_titles);
      intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast33681_track_descriptions);
      intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast33681_track_types);
      intent.putExtra(EXTRA + "FILENAME", "Podcast33681_playlist.json");
      // The expanded playlist is saved to the file that the LOAD in onCreate reads.
      intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
      startService(intent);
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      setTitleResource(R.string.Podcast33681_activity_title);
      // The shared layout's repeat button is not served here.
      findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
      recyclerView = findViewById(R.id.recycler);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
      filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // The receiver is registered before the LOAD is sent, so the answer can't be missed.
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      // A saved playlist up to a day old is loaded. While the manager is busy, its result arrives
      // without a new request.
      if (!Podcast33681_PlaylistManager.isLoadingOrExpanding(this)) {
         Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Podcast33681_PlaylistManager.class);
         intent.putExtra(EXTRA + "FILENAME", "Podcast33681_playlist.json");
         // DAY_IN_MILLIS is 86,400,000 ms, the oldest saved playlist the manager may accept.
         intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
         startService(intent);
      }
   }

   @Override
   protected void onDestroy() {
      // A lookup still running is cancelled before the activity goes.
      if (currentInfoTask != null) {
         currentInfoTask.cancel(true);
      }
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      super.onDestroy();
   }

   // The options menu holds the navigation to the other podcasts.
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      return super.createOptionsMenu(getMenuInflater(), menu);
   }

   /**
    * The player buttons of the layout. Play starts the list's current episode, or the first, through
    * the play intent; pause, stop, previous and next go to the player as they are. Shuffle and
    * repeat are not offered on this screen.
    */
   public void onClick(View view) {
      int id = view.getId();
      if (id == R.id.play && playlist != null) {
         try {
            // A current index below 0 becomes 0, so -1 plays the first track.
            createPlayIntent(this, playlist, Math.max(playlist.getCurrentIndex(), 0), null,
                  UniqueIdGenerator.nextId()).send();
         } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
         }
      } else if (id == R.id.pause || id == R.id.stop || id == R.id.prev || id == R.id.next) {
         // For example, R.id.stop sends "com.BrimeVik.JWOnlineL.audio.action.STOP".
         String action = id == R.id.pause ? "PAUSE" : id == R.id.stop ? "STOP" : id == R.id.prev ? "PREVIOUS" : "NEXT";
         startService(new Intent("com.BrimeVik.JWOnlineL.audio.action." + action, null, this, AudioService.class));
      }
   }

   @Override
   public void onEpisodeClick(int position) {
      Intent intent = new Intent(this, Podcast33681_Episode.class);
      // CLEAR_TOP brings back an episode screen already in the task instead of stacking another.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);
      // The episode screen takes this playlist from the manager.
      Podcast33681_PlaylistManager.setCurrentPlaylist(playlist);
      // The episode intent is handed to AdManager, wrapped in an IntentCallback, with the
      // interstitial request.
      AdManager.showInterstitial(this, new IntentCallback(this, intent));
   }

   @Override
   public String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getPlaylistPrefix() {
      return "Podcast";
   }

   @Override
   protected String getActivityTitle() {
      return getString(R.string.Podcast33681_activity_title);
   }

   @Override
   protected boolean isAdsEnabled() {
      return activityHelper.isEnabled(this, "none");
   }

   @Override
   protected void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isLegacyMode() {
      return false;
   }
}
