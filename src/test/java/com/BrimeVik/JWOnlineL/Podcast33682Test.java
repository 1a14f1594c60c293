/*
 * Checks the Podcast33682 list and episode screens, reached the way a user gets there: start()
 * opens the Podcast33678 launcher screen and picks "Weekly Talks" from its options menu. setUp
 * mounts storage, runs AsyncTask work inline, registers the cache file names, installs the
 * services and records this podcast's playlist-manager broadcasts by their short names. Tests act
 * through choose, click and select. Here click also waits long enough for the player to settle, so
 * no extra wait is needed after a player button. Context menus are read as group ids on the list
 * and as item ids on the episode screen.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Podcast 33682's list and episode screens, reached from the launcher's navigation. */
@RunWith(RobolectricTestRunner.class)
public class Podcast33682Test {
   /**
    * Only actions with this podcast's prefix are recorded, so broadcasts from the launcher
    * screen's own manager are not counted.
    */
   private static final String PM = "com.BrimeVik.JWOnlineL.Podcast33682.PlaylistManager.broadcast.";
   private final List<String> managerBroadcasts = new ArrayList<>();
   private AudioService audio;
   private AudioCacheService cache;

   @Before
   public void setUp() {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      // The launcher screen that start() builds is Podcast33678, so its cache file is registered
      // along with this podcast's file.
      for (String file : new String[] { "audio_cache.dat", "Podcast33678_cache.dat", "Podcast33682_cache.dat" })
         AudioCacheService.registerCacheMap(file, null);
      Host.install(AudioService.class, AudioCacheService.class);
      audio = Host.service(AudioService.class);
      cache = Host.service(AudioCacheService.class);
      IntentFilter filter = new IntentFilter();
      for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
         filter.addAction(PM + action);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            managerBroadcasts.add(intent.getAction().substring(PM.length()));
         }
      }, filter);
   }

   @Test
   public void reachedFromTheLauncherItShowsTheFeedsEpisodesAndRefreshReexpandsThem() {
      ActivityController<Podcast33682> first = start();
      Podcast33682 list = first.get();
      assertEquals("Weekly Talks", list.getTitle().toString());
      assertEquals("[Talking at the Table, A Day of Rest, Good Neighbours]", rowTexts(list, R.id.episode_title).toString());
      assertEquals("[0:02, 0:01, 0:03]", rowTexts(list, R.id.episode_duration).toString());
      // The first start has no saved playlist, so it reports NOT_LOADED and then expands the feed.
      assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", managerBroadcasts.toString());
      first.pause().stop().destroy();

      // Later starts load the saved playlist; refresh expands the feed again.
      managerBroadcasts.clear();
      list = start().get();
      // A second start loads the saved playlist and does not expand the feed.
      assertEquals("[PLAYLIST_LOADED]", managerBroadcasts.toString());
      assertEquals(3, rows(list).size());
      managerBroadcasts.clear();
      MenuItem refresh = optionsMenu(list).findItem(R.id.refresh);
      // The list reports the refresh item as handled, and the item carries an action view until
      // the refresh completes.
      assertTrue(list.onOptionsItemSelected(refresh));
      assertNotNull(refresh.getActionView());
      Host.settle();
      assertEquals("[PLAYLIST_EXPANDED]", managerBroadcasts.toString());
      assertNull(refresh.getActionView());
      assertEquals(3, rows(list).size());
   }

   @Test
   public void tappingAnEpisodeOpensItsScreen() {
      Podcast33682 list = start().get();
      rows(list).get(2).performClick();
      // open consumes the intent started by the tap just above.
      Podcast33682_Episode episode = open(list);
      assertEquals("Good Neighbours", text(episode, R.id.title_text));
      assertEquals("3 of 3", text(episode, R.id.track_text));
      assertFalse(text(episode, R.id.date_text).isEmpty());
      assertEquals("Getting to know the people next door.", text(episode, R.id.description_text));
      assertEquals("0:03", text(episode, R.id.time_total));
      // "3 of 3" and 0:03 belong to the third episode, the row that was tapped.
      assertEquals("Not downloaded", text(episode, R.id.status_text));
   }

   @Test
   public void theListsContextMenuFollowsTheRowsState() {
      Podcast33682 list = start().get();
      assertEquals("[11, 12, 14, 4]", groups(list, 0));
      choose(list, 0, 12);
      // Rows with nothing to report show an empty status. Only the downloaded row reads
      // Downloaded.
      assertEquals("[Downloaded, , ]", rowTexts(list, R.id.episode_status).toString());
      // Once downloaded, the row offers play and delete in place of the download and stream
      // actions.
      assertEquals("[15, 19, 4]", groups(list, 0));
      choose(list, 0, 15);
      runFor(Host.PREPARE_MILLIS + 1000);
      assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
      // While the episode plays from the cache, the row offers pause, stop, rewind, delete and
      // share.
      assertEquals("[16, 17, 18, 19, 4]", groups(list, 0));
      choose(list, 0, 16);
      assertEquals(AudioService.PlayerState.Paused, audio.getState());
      choose(list, 0, 18);
      assertEquals(0, audio.getPosition());
      choose(list, 0, 17);
      assertEquals(AudioService.PlayerState.Stopped, audio.getState());
      choose(list, 0, 19);
      assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
      // Deleting the file returns the first row to the actions of an episode that was never
      // downloaded.
      assertEquals("[11, 12, 14, 4]", groups(list, 0));

      // Download and play, then stream another row.
      choose(list, 1, 11);
      runFor(Host.PREPARE_MILLIS);
      assertEquals("A Day of Rest", audio.getCurrentItem().title);
      assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
      choose(list, 2, 14);
      runFor(Host.PREPARE_MILLIS);
      assertEquals("Good Neighbours", audio.getCurrentItem().title);
      assertTrue(audio.isPlaying() && audio.isStreaming());
      // The first row reads Ready after its file was deleted. The second reads Stopped because
      // streaming the third took over the player.
      assertEquals("[Ready, Stopped, Streaming]", rowTexts(list, R.id.episode_status).toString());
      // A streaming row keeps download but offers neither download and play nor stream.
      assertEquals("[12, 16, 17, 18, 4]", groups(list, 2));
      choose(list, 2, 4);
      assertEquals("Listening to Good Neighbours (Weekly Talks Team, Weekly Talks, Nov 26, 2026) http://127.0.0.1:18089/podcast33682_3.wav",
            shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void thePlayerButtonsAndTheOptionsMenuDriveThePlayer() {
      Podcast33682 list = start().get();
      click(list, R.id.play);
      // Play with no track chosen starts at index 0. Next and prev then move the index by one in
      // each direction.
      assertEquals(0, audio.trackIndex);
      assertTrue(audio.isPlaying());
      click(list, R.id.next);
      assertEquals(1, audio.trackIndex);
      click(list, R.id.prev);
      assertEquals(0, audio.trackIndex);
      click(list, R.id.pause);
      assertEquals(AudioService.PlayerState.Paused, audio.getState());
      click(list, R.id.play);
      assertTrue(audio.isPlaying());
      click(list, R.id.stop);
      assertEquals(AudioService.PlayerState.Stopped, audio.getState());
      // Playback is started again so a current track exists for the menu items checked below.
      click(list, R.id.play);

      // The repeat indicator cycles the modes; the menu sets one.
      String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
      // Three presses step through all three repeat modes, each with its own toast, ending at off.
      for (String toast : toasts) {
         click(list, R.id.indicator_repeat);
         assertEquals(toast, ShadowToast.getTextOfLatestToast());
      }
      select(list, R.id.repeat_mode_all);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

      // The options menu lists the other podcasts by title next to "Go to current track".
      assertTrue(visible(optionsMenu(list)).containsAll(Arrays.asList("Go to current track", "Daily Thoughts", "Study Notes", "Music Hour")));
      select(list, R.id.goto_current_track);
      // The first track is current, so the episode screen opened from the menu receives
      // TRACK_INDEX 0.
      assertEquals(0, open(list).getIntent().getIntExtra("TRACK_INDEX", -1));
      select(list, R.id.share);
      // The list's share text is only the title and the URI. The episode screen's share text adds
      // author, podcast and date in brackets.
      assertEquals("Listening to Talking at the Table http://127.0.0.1:18089/podcast33682_1.wav",
            shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
      select(list, R.id.preferences);
      assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
      select(list, R.id.stop);
      assertEquals(AudioService.PlayerState.Stopped, audio.getState());
   }

   @Test
   public void theEpisodeScreenPlaysPausesSeeksAndOffersItsMenus() {
      Podcast33682 list = start().get();
      // The first row is streamed before the third row's screen is opened, so that screen is not
      // showing the current track.
      choose(list, 0, 14);
      runFor(Host.PREPARE_MILLIS);
      rows(list).get(2).performClick();
      Podcast33682_Episode episode = open(list);
      // The third episode is neither playing nor downloaded, so its screen offers only download
      // and play, download and stream.
      assertEquals("[11, 12, 14]", egroups(episode));
      assertTrue(visible(optionsMenu(episode)).contains("Go to current track"));
      select(episode, R.id.goto_current_track);
      assertEquals("Talking at the Table", text(episode, R.id.title_text));
      assertEquals("1 of 3", text(episode, R.id.track_text));
      // After the screen switches to the playing first track, stream gives way to pause, stop and
      // rewind.
      assertEquals("[11, 12, 16, 17, 18]", egroups(episode));
      assertEquals("Streaming", text(episode, R.id.status_text));

      SeekBar seekBar = episode.findViewById(R.id.seekbar);
      // The listener is called directly with fromUser true. A progress of 2000 moves the player to
      // within 100 of 2000.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
      Host.settle();
      assertEquals(2000, audio.getPosition(), 100);
      click(episode, R.id.pause);
      assertEquals(AudioService.PlayerState.Paused, audio.getState());
      assertEquals("Paused", text(episode, R.id.status_text));
      // While paused, the screen offers no pause and no play, and keeps stop and rewind.
      assertEquals("[11, 12, 17, 18]", egroups(episode));
      click(episode, R.id.play);
      assertTrue(audio.isPlaying());
      assertEquals("Streaming", text(episode, R.id.status_text));
      assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
      select(episode, R.id.rewind);
      assertEquals(0, audio.getPosition(), 100);
      select(episode, R.id.stop);
      assertEquals(AudioService.PlayerState.Stopped, audio.getState());

      select(episode, R.id.download);
      assertEquals("Downloaded", text(episode, R.id.status_text));
      // A downloaded, stopped track offers only play and delete.
      assertEquals("[15, 19]", egroups(episode));
      assertTrue(visible(optionsMenu(episode)).contains("Delete download"));
      select(episode, R.id.delete);
      assertEquals("Download deleted", text(episode, R.id.status_text));
      assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
      // Once the file is deleted, the first five visible options come back in this order.
      assertEquals("[Share, Download, Rewind, Stop, Preferences]", visible(optionsMenu(episode)).subList(0, 5).toString());
      select(episode, R.id.share);
      assertEquals("Listening to Talking at the Table (Weekly Talks Team, Weekly Talks, Dec 10, 2026) http://127.0.0.1:18089/podcast33682_1.wav",
            shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
      select(episode, R.id.preferences);
      assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void downloadProgressAndStatusShowInTheRowAndOnTheEpisodeScreen() {
      ActivityController<Podcast33682> controller = start();
      Podcast33682 list = controller.get();
      List<String> seen = new ArrayList<>();
      // Records the second row's status each time a download report or cache status change
      // arrives.
      watch(() -> seen.add(rowTexts(list, R.id.episode_status).get(1)));
      choose(list, 1, 12);
      // Queued is one of the states the row passes through. After all reports, the row reads
      // Downloaded.
      assertTrue(seen.contains("Queued"));
      assertEquals("[, Downloaded, ]", rowTexts(list, R.id.episode_status).toString());

      // The third row is tapped before the list is paused and stopped, so its intent is waiting
      // for open.
      rows(list).get(2).performClick();
      controller.pause().stop();
      Podcast33682_Episode episode = open(list);
      seen.clear();
      // The earlier watcher is still registered, so seen also collects the row's text. The checks
      // use contains, which allows for that.
      watch(() -> seen.add(text(episode, R.id.status_text)));
      select(episode, R.id.download);
      // Passing the whole list as the message shows every observed status if the download text is
      // missing.
      assertTrue(seen.toString(), seen.contains("Downloading 6.04 kB of 6.04 kB"));
      assertEquals("Downloaded", text(episode, R.id.status_text));
      // The progress bar is hidden once the download completes.
      assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
      controller.restart();
      Host.settle();
      // After restart, the list shows both downloads, including the one made on the episode screen
      // while the list was stopped.
      assertEquals("[, Downloaded, Downloaded]", rowTexts(list, R.id.episode_status).toString());
   }

   // Runs after the screens' receivers for each download report and cache status change.
   private static void watch(Runnable check) {
      // Both actions share one filter, and the default category also lets intents sent with that
      // category match.
      IntentFilter filter = new IntentFilter("com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.BrimeVik.JWOnlineL.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Never unregistered, so every watcher stays active until the test ends.
      LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            check.run();
         }
      }, filter);
   }

   // The launcher screen's navigation opens this podcast's list screen.
   private ActivityController<Podcast33682> start() {
      // The launcher screen is settled before its menu is read, so its options menu is fully
      // built.
      Podcast33678 launcher = Robolectric.buildActivity(Podcast33678.class).setup().get();
      Host.settle();
      Menu menu = optionsMenu(launcher);
      MenuItem item = null;
      for (int i = 0; i < menu.size(); i++)
         if ("Weekly Talks".contentEquals(menu.getItem(i).getTitle()))
            item = menu.getItem(i);
      // Handling the navigation item reports true and starts the list screen. The intent it
      // started is then used to build that screen.
      assertTrue(launcher.onOptionsItemSelected(item));
      Intent intent = shadowOf(launcher).getNextStartedActivity();
      ActivityController<Podcast33682> controller = Robolectric.buildActivity(Podcast33682.class, intent).setup();
      Host.settle();
      return controller;
   }

   private static Podcast33682_Episode open(Activity from) {
      // Consumes the next intent the activity started. If it is not for the episode screen, the
      // test fails here.
      Intent intent = shadowOf(from).getNextStartedActivity();
      assertEquals(Podcast33682_Episode.class.getName(), intent.getComponent().getClassName());
      Podcast33682_Episode episode = Robolectric.buildActivity(Podcast33682_Episode.class, intent).setup().get();
      Host.settle();
      return episode;
   }

   /**
    * Returns the group ids in menu order, formatted like "[11, 12, 14, 4]" for direct comparison.
    */
   private static String groups(Podcast33682 list, int row) {
      List<Integer> groups = new ArrayList<>();
      Menu menu = contextMenu(rows(list).get(row));
      for (int i = 0; i < menu.size(); i++)
         groups.add(menu.getItem(i).getGroupId());
      return groups.toString();
   }

   /**
    * Picks the first item in the group and returns at once, so later items in the same group are
    * never selected. A group that is missing throws.
    */
   private static void choose(Podcast33682 list, int row, int group) {
      Menu menu = contextMenu(rows(list).get(row));
      for (int i = 0; i < menu.size(); i++)
         if (menu.getItem(i).getGroupId() == group) {
            list.onContextItemSelected(menu.getItem(i));
            Host.settle();
            return;
         }
      throw new AssertionError("no item " + group);
   }

   /**
    * Reads item ids, because the episode screen's button menu is compared by item id.
    */
   private static String egroups(Podcast33682_Episode episode) {
      List<Integer> ids = new ArrayList<>();
      Menu menu = contextMenu(episode.findViewById(R.id.buttons));
      for (int i = 0; i < menu.size(); i++)
         ids.add(menu.getItem(i).getItemId());
      return ids.toString();
   }

   // A tap on a player button, then what the player does within a second.
   private static void click(Activity activity, int id) {
      activity.findViewById(id).performClick();
      Host.settle();
      // Waits for the preparation delay plus 700 ms, so a tap on a player button can be followed
      // at once by checks on the player.
      runFor(Host.PREPARE_MILLIS + 700);
   }

   /**
    * Keeps menu order and skips hidden items, so subList(0, 5) gives the first five options a user
    * can see.
    */
   private static List<String> visible(Menu menu) {
      List<String> names = new ArrayList<>();
      for (int i = 0; i < menu.size(); i++)
         if (menu.getItem(i).isVisible())
            names.add(menu.getItem(i).getTitle().toString());
      return names;
   }
}
