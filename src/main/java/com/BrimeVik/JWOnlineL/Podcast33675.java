/*
 * Shows one podcast's episode list and drives its playlist manager. onCreate registers a local
 * broadcast receiver and then sends a LOAD request for the saved playlist file. A
 * PLAYLIST_NOT_LOADED answer leads to an EXPAND request built from the track resource arrays, and
 * a loaded or expanded playlist is read back from the manager's static current playlist into a new
 * list adapter. The player buttons send actions to AudioService, and an episode tap hands the
 * playlist to the manager before opening the episode screen.
 */
package com.BrimeVik.JWOnlineL;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;

/**
 * List screen of podcast 33675. It shows the episodes of its playlist manager's playlist, loaded
 * from the saved playlist or else expanded from the track arrays, and a tap opens the episode
 * screen on that episode.
 */
public class Podcast33675 extends AndromoActivity implements PlaylistAdapter.EpisodeClickListener {
   /**
    * Prefix of this podcast's manager actions and broadcasts; the action and broadcast names are
    * built by appending to it.
    */
   private static final String MANAGER = "com.BrimeVik.JWOnlineL.Podcast33675.PlaylistManager.";
   /**
    * Prefix of the extras the manager reads, shared by every podcast's manager.
    */
   private static final String EXTRA = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.";
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
   private LocalBroadcastManager localBroadcastManager;
   private RecyclerView recyclerView;
   /**
    * Null until the manager reports a playlist, and play clicks are ignored while it is null.
    */
   private Playlist playlist;

   // A missing or stale saved playlist is expanded again; a loaded or expanded one is shown.
   private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Any other broadcast in the filter, LOADED or EXPANDED, only takes effect once the
         // manager holds a current playlist; otherwise it is dropped.
         if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
            expandPlaylist();
         } else if (Podcast33675_PlaylistManager.getCurrentPlaylist() != null) {
            playlist = Podcast33675_PlaylistManager.getCurrentPlaylist();
            // A new adapter is set on every loaded or expanded broadcast, so the list is rebuilt
            // from scratch each time.
            recyclerView.setAdapter(new PlaylistAdapter(Podcast33675.this, Podcast33675.this, null,
                  playlist, null, R.layout.podcast_list_row_podcast33675));
         }
      }
   };

   /**
    * Builds the PendingIntent that asks AudioService to play trackIndex of this podcast's
    * playlist, with a PendingIntent for the manager's load of "Podcast33675_playlist.json".
    */
   static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
      Intent intent = new Intent("com.BrimeVik.JWOnlineL.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.TRACK_INDEX", trackIndex);
      // The extras are read by AudioService, keyed by the full names given here.
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYER_TYPE", 2);
      if (playlist != null) {
         // Without a playlist, the play request carries no playlist id.
         intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_ID", playlist.id);
      }
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_MANAGER_PREFIX", Podcast33675_PlaylistManager.getActionPrefix());
      // A null or empty title is left out; onClick always passes null here.
      if (title != null && !title.isEmpty()) {
         intent.putExtra("com.BrimeVik.JWOnlineL.extra.TITLE", title);
      }
      Intent loadIntent = Podcast33675_PlaylistManager.createLoadIntent(context, "Podcast33675_playlist.json");
      intent.putExtra("com.BrimeVik.JWOnlineL.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, UniqueIdGenerator.nextId(), loadIntent, 0));
      // The caller chooses requestCode; onClick passes a fresh id for the same reason as the load
      // intent.
      return PendingIntent.getService(context, requestCode, intent, 0);
   }

   // Asks the manager to expand the playlist from the track arrays and to save it afterwards.
   private void expandPlaylist() {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Podcast33675/podcast_playlist_838685_483435_33675";
      expander.detailActivity = "com.BrimeVik.JWOnlineL.Podcast33675_Episode";
      // The built playlist becomes the manager's current one before the expand request goes out,
      // so it carries this id and detail screen from the start.
      Podcast33675_PlaylistManager.setCurrentPlaylist(expander.build());
      Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Podcast33675_PlaylistManager.class);
      intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast33675_track_files);
      intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast33675_track_titles);
      intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast33675_track_descriptions);
      intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast33675_track_types);
      intent.putExtra(EXTRA + "FILENAME", "Podcast33675_playlist.json");
      // The expanded playlist is saved to the same file the LOAD in onCreate reads, so a later
      // start can load it instead of expanding again.
      intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
      startService(intent);
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      setTitleResource(R.string.Podcast33675_activity_title);
      // The shared layout's repeat button is not served here.
      findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
      recyclerView = findViewById(R.id.recycler);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      // The receiver is registered before the LOAD is sent, so the manager's answer can't arrive
      // unheard.
      IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
      filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      // A saved playlist up to a day old is loaded. While the manager is busy, its result arrives
      // without a new request.
      if (!Podcast33675_PlaylistManager.isLoadingOrExpanding(this)) {
         Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Podcast33675_PlaylistManager.class);
         intent.putExtra(EXTRA + "FILENAME", "Podcast33675_playlist.json");
         // DAY_IN_MILLIS is 86,400,000 ms; the manager gets this as the oldest saved playlist it
         // may accept.
         intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
         startService(intent);
      }
   }

   @Override
   protected void onDestroy() {
      // Unregistering stops later manager broadcasts from reaching a destroyed activity and its
      // list.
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
            // getCurrentIndex below 0 becomes 0: -1 plays track 0, while 3 plays track 3.
            createPlayIntent(this, playlist, Math.max(playlist.getCurrentIndex(), 0), null,
                  UniqueIdGenerator.nextId()).send();
         } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is only logged, and nothing plays.
            e.printStackTrace();
         }
      } else if (id == R.id.pause || id == R.id.stop || id == R.id.prev || id == R.id.next) {
         // The view id picks the action suffix; for example R.id.prev sends
         // "com.BrimeVik.JWOnlineL.audio.action.PREVIOUS".
         String action = id == R.id.pause ? "PAUSE" : id == R.id.stop ? "STOP" : id == R.id.prev ? "PREVIOUS" : "NEXT";
         startService(new Intent("com.BrimeVik.JWOnlineL.audio.action." + action, null, this, AudioService.class));
      }
   }

   @Override
   public void onEpisodeClick(int position) {
      Intent intent = new Intent(this, Podcast33675_Episode.class);
      // CLEAR_TOP brings back an episode screen already in the task, closing those above it,
      // rather than stacking another.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // position is the adapter row, which the episode screen reads as its track index.
      intent.putExtra("TRACK_INDEX", position);
      // The episode screen takes this playlist from the manager.
      Podcast33675_PlaylistManager.setCurrentPlaylist(playlist);
      // The episode intent is wrapped in an IntentCallback and handed to AdManager with the
      // interstitial request.
      AdManager.showInterstitial(this, new IntentCallback(this, intent));
   }

   @Override
   public String[] getActivityClasses() {
      // The classes of the other screens, used for navigation by the base activity.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getPlaylistPrefix() {
      return "Podcast";
   }

   @Override
   protected String getActivityTitle() {
      return getString(R.string.Podcast33675_activity_title);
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
