/*
 * Drives the Podcast33678 list screen and its episode screen through Robolectric the way a user
 * would, and checks what they show against the shared AudioService and AudioCacheService. setUp
 * mounts external storage, makes AsyncTask work run inline, installs both services through Host
 * and records the playlist manager's broadcasts by their short names. Each test starts the list
 * with start(), then taps rows, buttons and menu items through the helpers at the bottom. Each
 * helper ends with Host.settle before control returns to the test. Player checks wait with runFor,
 * using Host.PREPARE_MILLIS as the base.
 */
package com.BrimeVik.JWOnlineL;

import static com.BrimeVik.JWOnlineL.Screens.contextMenu;
import static com.BrimeVik.JWOnlineL.Screens.optionsMenu;
import static com.BrimeVik.JWOnlineL.Screens.rowTexts;
import static com.BrimeVik.JWOnlineL.Screens.rows;
import static com.BrimeVik.JWOnlineL.Screens.runFor;
import static com.BrimeVik.JWOnlineL.Screens.select;
import static com.BrimeVik.JWOnlineL.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import com.BrimeVik.JWOnlineL.AudioService.PlayerState;
import com.BrimeVik.JWOnlineL.Playlist.RepeatMode;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Podcast 33678's list and episode screens, as a user reaches them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Podcast33678Test {
   /**
    * Prefix shared by every playlist manager action the test listens for, so cutting it off leaves
    * names such as PLAYLIST_LOADED.
    */
   private static final String PM = "com.BrimeVik.JWOnlineL.Podcast33678.PlaylistManager.broadcast.";
   private static final String DELETED = "The downloaded file was deleted";
   /**
    * Filled by the receiver registered in setUp. JUnit builds a new test instance for each test
    * method, so every test starts with an empty list.
    */
   private final List<String> managerBroadcasts = new ArrayList<>();
   /**
    * The service instance Host installed, read directly to check player state after each action.
    */
   private AudioService audio;

   @Before
   public void setUp() {
      // Reports external storage as mounted, so code that checks the storage state before reading
      // or writing files sees it available.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Runs every AsyncTask's background work synchronously on the calling thread, so loading and
      // downloading finish inside the call that started them.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      for (String file : new String[] { "audio_cache.dat", "Podcast33678_cache.dat" })
         AudioCacheService.registerCacheMap(file, null);
      Host.install(AudioService.class, AudioCacheService.class);
      audio = Host.service(AudioService.class);
      listen(new IntentFilter(), new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // The substring depends on every registered action beginning with PM, which the
            // actions passed below all do.
            managerBroadcasts.add(intent.getAction().substring(PM.length()));
         }
      }, PM + "PLAYLIST_LOADED", PM + "PLAYLIST_NOT_LOADED", PM + "PLAYLIST_EXPANDED");
   }

   @Test
   public void startShowsTheFeedsEpisodesExpandedFirstThenLoadedAndRefreshReexpands() {
      // With no saved playlist yet, the first start reports NOT_LOADED and then expands the feed.
      ActivityController<Podcast33678> first = start();
      assertEquals("Study Notes", first.get().getTitle().toString());
      assertEquals("[Reading With Purpose, Making a Timetable, Taking Good Notes]", rowTexts(first.get(), R.id.episode_title).toString());
      assertEquals("[0:02, 0:01, 0:03]", rowTexts(first.get(), R.id.episode_duration).toString());
      assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", managerBroadcasts.toString());
      // The first activity is torn down completely before the second start, so only the second
      // instance's broadcasts are counted.
      first.pause().stop().destroy();

      managerBroadcasts.clear();
      Podcast33678 list = start().get();
      // The second start finds the playlist the first one saved and only loads it, without
      // expanding the feed.
      assertEquals("[PLAYLIST_LOADED]", managerBroadcasts.toString());
      assertEquals(3, rows(list).size());
      managerBroadcasts.clear();
      MenuItem refresh = optionsMenu(list).findItem(R.id.refresh);
      list.onOptionsItemSelected(refresh);
      // While the refresh is running, the menu item carries an action view. It is gone once
      // Host.settle has let the refresh complete.
      assertNotNull(refresh.getActionView());
      Host.settle();
      assertEquals("[PLAYLIST_EXPANDED]", managerBroadcasts.toString());
      assertNull(refresh.getActionView());
      assertEquals(3, rows(list).size());
   }

   @Test
   public void tappingAnEpisodeOpensItsScreen() {
      Podcast33678 list = start().get();
      // Row index 1 is the second episode, which the screen numbers from one as "2 of 3".
      Podcast33678_Episode episode = open(list, 1);
      assertEquals("Making a Timetable", text(episode, R.id.title_text));
      assertEquals("2 of 3", text(episode, R.id.track_text));
      assertFalse(text(episode, R.id.date_text).isEmpty());
      assertEquals("Finding a regular time to study.", text(episode, R.id.description_text));
      assertEquals("0:01", text(episode, R.id.time_total));
      assertEquals("Not downloaded", text(episode, R.id.status_text));
   }

   // Groups: 4 share, 11 download and play, 12 download, 14 stream, 15 play, 16 pause, 17 stop,
   // 18 rewind, 19 delete.
   @Test
   public void theListsContextMenuOffersWhatTheRowsStateAllows() {
      Podcast33678 list = start().get();
      // An episode that is not downloaded offers download and play, download, stream and share.
      assertEquals("[11, 12, 14, 4]", actions(row(list, 0)).toString());
      choose(list, row(list, 0), 12);
      assertEquals("Downloaded", rowTexts(list, R.id.episode_status).get(0));
      // Once downloaded, the row offers play and delete in place of the download and stream
      // actions.
      assertEquals("[15, 19, 4]", actions(row(list, 0)).toString());
      choose(list, row(list, 0), 15);
      // Waits for the preparation delay plus one second more before reading the player state.
      runFor(Host.PREPARE_MILLIS + 1000);
      assertEquals(PlayerState.Playing, audio.getState());
      assertTrue(audio.isPlayingFromCache());
      // While playing, the row offers pause, stop, rewind and delete, but not play.
      assertEquals("[16, 17, 18, 19, 4]", actions(row(list, 0)).toString());
      choose(list, row(list, 0), 16);
      assertEquals(PlayerState.Paused, audio.getState());
      choose(list, row(list, 0), 18);
      // Rewinding a paused track puts the position back to exactly zero.
      assertEquals(0, audio.getPosition());
      choose(list, row(list, 0), 17);
      assertEquals(PlayerState.Stopped, audio.getState());
      choose(list, row(list, 0), 19);
      assertEquals(DELETED, ShadowToast.getTextOfLatestToast());
      // Deleting the file returns the row to the actions of an episode that was never downloaded.
      assertEquals("[11, 12, 14, 4]", actions(row(list, 0)).toString());

      // Download and play on the second row ends up playing from the cache, not streaming.
      choose(list, row(list, 1), 11);
      runFor(Host.PREPARE_MILLIS);
      assertEquals("Making a Timetable", audio.getCurrentItem().title);
      assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
      // Streaming the third row replaces the track that was playing from the cache.
      choose(list, row(list, 2), 14);
      runFor(Host.PREPARE_MILLIS);
      assertEquals("Taking Good Notes", audio.getCurrentItem().title);
      assertTrue(audio.isPlaying() && audio.isStreaming());
      choose(list, row(list, 2), 4);
      // The shared text is "Listening to", the title, a bracket holding the author, the podcast
      // and the date, then the episode URI.
      assertEquals("Listening to Taking Good Notes (Study Notes Team, Study Notes, Nov 24, 2026) http://127.0.0.1:18089/podcast33678_3.wav",
            shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void theRowAndTheEpisodeScreenShowThePlayersLiveState() {
      Podcast33678 list = start().get();
      choose(list, row(list, 2), 14);
      runFor(Host.PREPARE_MILLIS);
      // Row index 2 is the streamed episode, and its status text follows the player.
      assertEquals("Streaming", rowTexts(list, R.id.episode_status).get(2));
      // Stream is not offered again for the row that is already streaming.
      assertFalse(actions(row(list, 2)).contains(14));
      // The controller is kept rather than only the activity, so the screen can be destroyed later
      // in the test.
      ActivityController<Podcast33678_Episode> screen = screen(list, 2);
      Podcast33678_Episode episode = screen.get();
      assertEquals("Streaming", text(episode, R.id.status_text));
      click(episode, R.id.pause);
      assertEquals("Paused", text(episode, R.id.status_text));
      // Pausing from the episode screen also updates the list's row, so both screens show the
      // shared player's state.
      assertEquals("Paused", rowTexts(list, R.id.episode_status).get(2));
      click(episode, R.id.play);
      assertEquals("Streaming", text(episode, R.id.status_text));
      // This screen shows no word for a stopped track.
      select(episode, R.id.stop);
      assertEquals("", text(episode, R.id.status_text));

      // Leaving the screen ends the time label's blinking.
      View time = episode.findViewById(R.id.time_current);
      screen.pause().stop().destroy();
      // Its visibility is captured after the screen is destroyed. A label still blinking within
      // the next 500 ms would change it.
      int visibility = time.getVisibility();
      runFor(500);
      assertEquals(visibility, time.getVisibility());
   }

   // The context menu's ids are those of the list's groups.
   @Test
   public void theEpisodeScreenPlaysPausesSeeksAndOffersItsMenus() {
      Podcast33678 list = start().get();
      Podcast33678_Episode episode = open(list, 2);
      View buttons = episode.findViewById(R.id.buttons);
      // An episode that is not playing and not downloaded offers the same three actions the list
      // gives such a row, without share.
      assertEquals("[11, 12, 14]", actions(buttons).toString());
      click(episode, R.id.play);
      runFor(Host.PREPARE_MILLIS);
      // Pressing play on the third episode's screen makes the player's track index 2.
      assertEquals(2, audio.trackIndex);
      assertEquals(PlayerState.Playing, audio.getState());
      assertEquals("Streaming", text(episode, R.id.status_text));
      // While playing, the play button is hidden.
      assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
      // Playing adds pause, stop and rewind. Stream is dropped, and download stays because the
      // file is not on disk.
      assertEquals("[11, 12, 16, 17, 18]", actions(buttons).toString());
      SeekBar seekBar = episode.findViewById(R.id.seekbar);
      // The listener is called directly with fromUser true. A progress of 2000 reads 0:02 on the
      // time label at once, and the player moves to within 100 of it after settling.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
      assertEquals("0:02", text(episode, R.id.time_current));
      Host.settle();
      assertEquals(2000, audio.getPosition(), 100);
      click(episode, R.id.pause);
      assertEquals(PlayerState.Paused, audio.getState());
      // Pausing brings the play button back.
      assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
      select(episode, R.id.rewind);
      assertEquals(0, audio.getPosition());
      select(episode, R.id.stop);
      assertEquals(PlayerState.Stopped, audio.getState());

      // A queued download can be cancelled.
      episode.onContextItemSelected(item(buttons, 12));
      assertTrue(actions(buttons).contains(13));
      // While the download is queued, the options menu also shows a cancel item.
      assertTrue(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
      choose(episode, buttons, 13);
      assertEquals("Download cancelled", text(episode, R.id.status_text));

      select(episode, R.id.share);
      assertEquals("Listening to Taking Good Notes (Study Notes Team, Study Notes, Nov 24, 2026) http://127.0.0.1:18089/podcast33678_3.wav",
            shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
      select(episode, R.id.preferences);
      assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

      // A second screen is opened on the first episode while the third is still the current track.
      Podcast33678_Episode first = open(list, 0);
      assertTrue(optionsMenu(first).findItem(R.id.goto_current_track).isVisible());
      select(first, R.id.goto_current_track);
      // Going to the current track switches the screen to the third episode's title.
      assertEquals("Taking Good Notes", text(first, R.id.title_text));
   }

   @Test
   public void theListsPlayerButtonsAndOptionsMenu() {
      Podcast33678 list = start().get();
      // This podcast shows no shuffle indicator and no shuffle menu items.
      assertEquals(View.GONE, list.findViewById(R.id.indicator_shuffle).getVisibility());
      assertFalse(optionsMenu(list).findItem(R.id.shuffle_mode_on).isVisible() || optionsMenu(list).findItem(R.id.shuffle_mode_off).isVisible());
      // Play with no track chosen starts at the first row.
      click(list, R.id.play);
      runFor(Host.PREPARE_MILLIS);
      assertEquals("Reading With Purpose", audio.getCurrentItem().title);
      assertTrue(optionsMenu(list).findItem(R.id.goto_current_track).isVisible());
      click(list, R.id.next);
      runFor(Host.PREPARE_MILLIS);
      assertEquals("Making a Timetable", audio.getCurrentItem().title);
      click(list, R.id.prev);
      runFor(Host.PREPARE_MILLIS);
      assertEquals("Reading With Purpose", audio.getCurrentItem().title);
      click(list, R.id.pause);
      assertEquals(PlayerState.Paused, audio.getState());
      click(list, R.id.play);
      assertEquals(PlayerState.Playing, audio.getState());
      click(list, R.id.stop);
      assertEquals(PlayerState.Stopped, audio.getState());

      // The repeat button cycles the modes; the menu sets one.
      String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
      // Each press moves to the next mode in this order, starting from off and wrapping back to
      // off.
      RepeatMode[] modes = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
      for (int i = 0; i < modes.length; i++) {
         click(list, R.id.indicator_repeat);
         assertEquals(modes[i], audio.getPlaylist().repeatMode);
         assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
      }
      // The menu items set a mode directly instead of stepping through the cycle.
      select(list, R.id.repeat_mode_all);
      assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
      select(list, R.id.repeat_mode_off);
      assertEquals(RepeatMode.OFF, audio.getPlaylist().repeatMode);

      select(list, R.id.goto_current_track);
      // The first track is current after prev, so the episode screen is asked for index 0. The
      // default of -1 makes a missing extra fail the check.
      assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
      select(list, R.id.share);
      assertEquals("Listening to Reading With Purpose (Study Notes Team, Study Notes, Dec 8, 2026) http://127.0.0.1:18089/podcast33678_1.wav",
            shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
      // Playback is started again so the menu's stop has something to stop.
      click(list, R.id.play);
      runFor(Host.PREPARE_MILLIS);
      assertTrue(audio.isPlaying());
      select(list, R.id.stop);
      assertEquals(PlayerState.Stopped, audio.getState());
      select(list, R.id.preferences);
      assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
      // Navigation items are found by their title, since the loop does not use their ids.
      Menu menu = optionsMenu(list);
      for (int i = 0; i < menu.size(); i++)
         if (menu.getItem(i).getTitle().toString().equals("Weekly Talks"))
            list.onOptionsItemSelected(menu.getItem(i));
      // The item titled "Weekly Talks" opens the Podcast33682 list screen.
      assertEquals(Podcast33682.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void downloadProgressAndStatusShowInTheRowAndOnTheEpisodeScreen() {
      Podcast33678 list = start().get();
      // Another episode plays meanwhile.
      choose(list, row(list, 0), 14);
      // Waits for preparation plus two seconds, so the first episode's position has moved forward.
      runFor(Host.PREPARE_MILLIS + 2000);
      Podcast33678_Episode episode = open(list, 2);
      List<String> seen = new ArrayList<>();
      // What both screens show when the downloader reports its progress.
      listen(new IntentFilter(), new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            seen.add(rowTexts(list, R.id.episode_status).get(2) + " | " + text(episode, R.id.status_text));
         }
      }, "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS");
      select(episode, R.id.download);
      // At the first progress report the list row still reads Queued, while the episode screen
      // already shows the byte count.
      assertEquals("Queued | Downloading 6.04 kB of 6.04 kB", seen.get(0));
      assertEquals("Downloaded", rowTexts(list, R.id.episode_status).get(2));
      assertEquals("Downloaded", text(episode, R.id.status_text));
      // The playing episode's position is not saved as this one's.
      AudioCacheService cache = Host.service(AudioCacheService.class);
      // The third episode's saved progress stays at 0, even though the first episode has been
      // playing for two seconds.
      assertEquals(0, cache.getProgress("http://127.0.0.1:18089/podcast33678_3.wav"));

      assertTrue(optionsMenu(episode).findItem(R.id.delete).isVisible());
      select(episode, R.id.delete);
      assertEquals("Download deleted", text(episode, R.id.status_text));
      assertEquals(DELETED, ShadowToast.getTextOfLatestToast());
      // After the delete, the row reads Ready.
      assertEquals("Ready", rowTexts(list, R.id.episode_status).get(2));
   }

   private ActivityController<Podcast33678> start() {
      // setup() takes the activity through create, start and resume before the test settles it.
      ActivityController<Podcast33678> controller = Robolectric.buildActivity(Podcast33678.class).setup();
      Host.settle();
      return controller;
   }

   // Taps the list's row and builds the episode screen it starts.
   private static Podcast33678_Episode open(Podcast33678 list, int row) {
      return screen(list, row).get();
   }

   /**
    * getNextStartedActivity consumes the intent the row tap started. A tap that opens nothing, or
    * opens another screen, fails here instead of in the test.
    */
   private static ActivityController<Podcast33678_Episode> screen(Podcast33678 list, int row) {
      row(list, row).performClick();
      Intent intent = shadowOf(list).getNextStartedActivity();
      assertEquals(Podcast33678_Episode.class.getName(), intent.getComponent().getClassName());
      // The episode screen is built from the very intent the list started, so it receives the
      // list's extras.
      ActivityController<Podcast33678_Episode> screen = Robolectric.buildActivity(Podcast33678_Episode.class, intent).setup();
      Host.settle();
      return screen;
   }

   private static void listen(IntentFilter filter, BroadcastReceiver receiver, String... actions) {
      for (String action : actions)
         filter.addAction(action);
      // A filter holding the default category still matches intents that carry no category, and
      // also matches intents sent with that category.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Registered on the application's LocalBroadcastManager and never unregistered, so the
      // receiver hears every matching broadcast until the test ends.
      LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
   }

   private static void click(Activity activity, int id) {
      activity.findViewById(id).performClick();
      Host.settle();
   }

   // The list tells its actions by group, the episode screen by item id.
   private static int action(MenuItem item) {
      // A group id of 0 means no group, so the item id is used instead. For example, a list item
      // in group 12 and an episode item with id 12 both give 12.
      return item.getGroupId() != 0 ? item.getGroupId() : item.getItemId();
   }

   private static List<Integer> actions(View view) {
      // The actions are kept in menu order, because the tests compare whole ordered lists.
      List<Integer> actions = new ArrayList<>();
      Menu menu = contextMenu(view);
      for (int i = 0; i < menu.size(); i++)
         actions.add(action(menu.getItem(i)));
      return actions;
   }

   /**
    * Returns the first item whose action matches. The AssertionError names the missing action, so
    * the failure says which one was absent.
    */
   private static MenuItem item(View view, int action) {
      Menu menu = contextMenu(view);
      for (int i = 0; i < menu.size(); i++)
         if (action(menu.getItem(i)) == action)
            return menu.getItem(i);
      throw new AssertionError("no item " + action);
   }

   private static void choose(Activity activity, View view, int action) {
      // The activity handles the selection exactly as it would handle a tap in the context menu,
      // and the test settles afterwards.
      activity.onContextItemSelected(item(view, action));
      Host.settle();
   }

   private static View row(Activity activity, int position) {
      // Position is the row's index in the list as Screens.rows returns it, starting at zero.
      return rows(activity).get(position);
   }
}
