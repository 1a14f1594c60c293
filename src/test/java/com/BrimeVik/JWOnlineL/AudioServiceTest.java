/*
 * Robolectric tests that start AudioService with the same intents the screens send. They read the
 * results from its local broadcasts, its getters and the last MediaPlayer shadow. podcastPlaylist
 * builds Podcast33682's playlist through its PlaylistManager, and play hands it to the service as
 * a list screen would. runFor with Host's PREPARE_MILLIS and TRACK_MILLIS moves time past
 * preparing and past a whole track.
 */
package com.BrimeVik.JWOnlineL;

import static com.BrimeVik.JWOnlineL.Screens.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback service, sent the intents and handed the playlists the podcast screens give it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
   /**
    * The prefixes of the service's extras, of its broadcast actions, and of the PlaylistManager's
    * extras.
    */
   private static final String X = "com.BrimeVik.JWOnlineL.extra.";
   private static final String B = "com.BrimeVik.JWOnlineL.broadcast.";
   private static final String PM = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.";
   /**
    * The playlist id that podcastPlaylist seeds and that the play-intent test expects back.
    */
   private static final String ID = "Podcast33682/podcast_playlist_838685_483435_33682";

   private Application app;
   private AudioService service;
   /**
    * Every matched broadcast, in arrival order.
    */
   private final List<Intent> broadcasts = new ArrayList<>();

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      Host.install(AudioCacheService.class, AudioService.class);
      service = Host.service(AudioService.class);
      IntentFilter filter = new IntentFilter();
      for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
         filter.addAction(B + name);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
         }
      }, filter);
   }

   @Test
   public void playingATrackPreparesThenPlaysWithItsTitleAndPositions() {
      Playlist playlist = podcastPlaylist();
      // Before any time passes, the only state sent is Preparing.
      play(playlist, 1, -1);
      assertEquals(Arrays.asList("Preparing"), states());
      assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
      runFor(Host.PREPARE_MILLIS);
      assertEquals(Arrays.asList("Preparing", "Playing"), states());
      // PLAYER_TYPE echoes the playerType that play sets.
      assertEquals(2, last("STATE_CHANGED").getIntExtra(X + "PLAYER_TYPE", 0));
      // assertSame shows the broadcast carries the playlist's own item object.
      assertSame(playlist.getItem(1), last("STATE_CHANGED").getParcelableExtra(X + "CURRENT_ITEM"));
      assertTrue(service.isStreaming());
      Notification notification = shadowOf(service).getLastForegroundNotification();
      assertEquals("A Day of Rest", notification.extras.getString(Notification.EXTRA_TITLE));
      // Tapping the notification opens Podcast33682_Episode at the same track index.
      Intent open = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals(Podcast33682_Episode.class.getName(), open.getComponent().getClassName());
      assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
      runFor(2000);
      assertEquals(playlist.getUri(1), last("POSITION_CHANGED").getStringExtra(X + "FILE"));
      // After 2000 ms of play, the position broadcast names the track's URI and reports 2000.
      assertEquals(2000, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));
   }

   @Test
   public void pausePlayAgainSeekNextPreviousAndStop() {
      Playlist playlist = podcastPlaylist();
      play(playlist, 0, -1);
      // Playback runs 1000 ms past preparing before the pause.
      runFor(Host.PREPARE_MILLIS + 1000);
      ShadowMediaPlayer player = Host.lastPlayer();
      send(service.getPauseAction());
      assertEquals(AudioService.PlayerState.Paused, service.getState());
      // The position stays at 1000 through 3000 ms of pause.
      runFor(3000);
      assertEquals(1000, service.getPosition());
      // Playing the paused track again with SEEK_TO 5000 reuses the same player and goes to 5000.
      play(playlist, 0, 5000);
      assertSame(player, Host.lastPlayer());
      assertEquals(AudioService.PlayerState.Playing, service.getState());
      assertEquals(5000, service.getPosition());
      service.seekTo(20000);
      Host.settle();
      assertEquals(20000, service.getPosition());
      send(service.getNextAction());
      assertEquals(1, service.trackIndex);
      runFor(Host.PREPARE_MILLIS);
      assertEquals(AudioService.PlayerState.Playing, service.getState());
      send(service.getPreviousAction());
      assertEquals(0, service.trackIndex);
      // The track changes after the first one: next gave 1, then previous gave 0.
      assertEquals(Arrays.asList(1, 0), trackChanges().subList(1, 3));
      send(service.getStopAction());
      assertEquals(AudioService.PlayerState.Stopped, service.getState());
      assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(X + "STATE"));
      // Stopping also removes the foreground notification.
      assertNull(shadowOf(service).getLastForegroundNotification());
   }

   @Test
   public void atATrackEndTheRepeatModeDecidesWhatFollows() {
      Playlist playlist = podcastPlaylist();
      // OFF: the next track, and after the last one the end.
      play(playlist, 1, -1);
      endTrack();
      assertEquals(2, service.trackIndex);
      assertEquals(AudioService.PlayerState.Playing, service.getState());
      endTrack();
      // When the last track ends under OFF, playback stops and no TRACK_CHANGED is sent.
      assertEquals(AudioService.PlayerState.Stopped, service.getState());
      // ONE_TRACK: the same track again.
      service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
      play(playlist, 0, -1);
      endTrack();
      assertEquals(0, service.trackIndex);
      assertEquals(AudioService.PlayerState.Playing, service.getState());
      // ALL_TRACKS: after the last track the first.
      service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
      play(playlist, 2, -1);
      endTrack();
      assertEquals(0, service.trackIndex);
      // The full TRACK_CHANGED order: 1 and 2 under OFF, 0 and 0 under ONE_TRACK, then 2 and 0
      // under ALL_TRACKS.
      assertEquals(Arrays.asList(1, 2, 0, 0, 2, 0), trackChanges());
   }

   @Test
   public void aDownloadedEpisodePlaysFromItsFile() {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      Playlist playlist = podcastPlaylist();
      AudioCacheService cache = Host.service(AudioCacheService.class);
      cache.switchFile("audio_cache.dat");
      Host.settle();
      String uri = playlist.getUri(0);
      // A DOWNLOAD intent sent straight to AudioCacheService caches track 0 before it is played.
      app.startService(new Intent("com.BrimeVik.JWOnlineL.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(X + "FROM_URI", uri));
      Host.settle();
      String path = cache.getFilePath(uri);
      assertTrue(new File(path).isFile());
      play(playlist, 0, -1);
      assertTrue(service.isPlayingFromCache());
      assertFalse(service.isStreaming());
      // The player's data source is the cached file's path rather than the URI.
      assertEquals(DataSource.toDataSource(path), Host.lastPlayer().getDataSource());
   }

   @Test
   public void aListScreensPlayIntentLoadsTheSavedPlaylistAndPlaysTheTrack() throws Exception {
      Playlist saved = podcastPlaylist();
      // With no current playlist, the play intent has to load the saved one.
      Podcast33682_PlaylistManager.setCurrentPlaylist(null);
      assertNull(service.getPlaylist());
      // Sending the PendingIntent from createPlayIntent is what a list screen does to play track
      // 2.
      Podcast33682.createPlayIntent(app, saved, 2, "Good Neighbours", 5).send();
      Host.settle();
      assertEquals(ID, service.getPlaylist().id);
      assertEquals(2, service.trackIndex);
      runFor(Host.PREPARE_MILLIS);
      assertEquals(AudioService.PlayerState.Playing, service.getState());
      assertEquals("Good Neighbours", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
   }

   @Test
   public void anItemThatCannotBePlayedGivesAnErrorAndStops() {
      // An asset the app does not hold.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Weekly Talks");
      play(expander.expand(new String[] { "missing.wav" }, new String[] { "Missing" }, new String[] { "" }, new String[] { "asset" }).build(), 0, -1);
      // A track that cannot be opened reports "Unable to play" with its title, and the service
      // stops.
      assertEquals("Unable to play Missing", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
      assertEquals(AudioService.PlayerState.Stopped, service.getState());
      // A track the player gives up on while playing.
      play(podcastPlaylist(), 0, -1);
      runFor(Host.PREPARE_MILLIS);
      // A MediaPlayer error after playback began gives the same message for that track's title and
      // a Stopped state.
      Host.lastPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
      Host.settle();
      assertEquals("Unable to play Talking at the Table", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
      assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(X + "STATE"));
   }

   // The podcast's playlist as its list screen gets it: expanded from the feed by its manager, and
   // saved.
   private Playlist podcastPlaylist() {
      // A seed playlist holding only the id is made current. The EXPAND intent then works from the
      // four resource arrays, and the result is read back through getCurrentPlaylist.
      Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
      seed.id = ID;
      Podcast33682_PlaylistManager.setCurrentPlaylist(seed.build());
      Intent intent = new Intent("com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.action.EXPAND", null, app, Podcast33682_PlaylistManager.class);
      intent.putExtra(PM + "FILES_RES_ID", R.array.Podcast33682_track_files);
      intent.putExtra(PM + "TITLES_RES_ID", R.array.Podcast33682_track_titles);
      intent.putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Podcast33682_track_descriptions);
      intent.putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Podcast33682_track_types);
      intent.putExtra(PM + "FILENAME", "Podcast33682_playlist.json");
      // Saving to Podcast33682_playlist.json is what gives the play-intent test a saved playlist
      // to load.
      intent.putExtra(PM + "SAVE_AFTER_EXPANDING", true);
      app.startService(intent);
      Host.settle();
      return Podcast33682_PlaylistManager.getCurrentPlaylist();
   }

   // As the list screen's playTrack does.
   private void play(Playlist playlist, int index, int seekTo) {
      service.setPlaylist(playlist);
      // playerType is set directly, and the first test's PLAYER_TYPE check expects this value.
      service.playerType = 2;
      service.setPlaylistActive(true);
      Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
      intent.putExtra(X + "TRACK_INDEX", index);
      // A negative seekTo sends no SEEK_TO extra at all.
      if (seekTo >= 0) {
         intent.putExtra(X + "SEEK_TO", seekTo);
      }
      app.startService(intent);
      Host.settle();
   }

   private void send(String action) {
      // action is one of the strings the service exposes, such as getPauseAction().
      app.startService(new Intent(action, null, app, AudioService.class));
      Host.settle();
   }

   // Prepares the track, plays it to its end, and prepares what follows.
   private void endTrack() {
      runFor(Host.PREPARE_MILLIS);
      runFor(Host.TRACK_MILLIS);
      runFor(Host.PREPARE_MILLIS);
   }

   private Intent last(String name) {
      // The search starts from the newest broadcast, so the latest one with that action is
      // returned.
      for (int i = broadcasts.size() - 1; i >= 0; i--) {
         if (broadcasts.get(i).getAction().equals(B + name)) {
            return broadcasts.get(i);
         }
      }
      return null;
   }

   private List<String> states() {
      List<String> states = new ArrayList<>();
      for (Intent intent : broadcasts) {
         if (intent.getAction().equals(B + "STATE_CHANGED")) {
            states.add(intent.getStringExtra(X + "STATE"));
         }
      }
      return states;
   }

   private List<Integer> trackChanges() {
      List<Integer> tracks = new ArrayList<>();
      for (Intent intent : broadcasts) {
         if (intent.getAction().equals(B + "TRACK_CHANGED")) {
            tracks.add(intent.getIntExtra(X + "TRACK_INDEX", -1));
         }
      }
      return tracks;
   }
}
