/*
 * Exercises podcast 33675's list screen and episode screen against the player and cache services.
 * Both services are bound through `Host` so the screens' binds reach the same instances the tests
 * inspect. `open` builds the list, taps an episode and builds the episode screen from the recorded
 * intent. `runFor` settles and then moves time so preparation and playback progress. The tests
 * check the list's contents, play, pause and seek, downloading, cancelling and deleting,
 * download-and-play, rewind and stop, and the share, preferences and go-to-current-track items.
 */
package com.BrimeVik.JWOnlineL;

import static com.BrimeVik.JWOnlineL.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Podcast 33675 from its list: the feed's episodes, and the jobs of its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast33675Test {
   /**
    * The URIs the feed gives the three episodes, used as keys into the player's current item and
    * the cache.
    */
   private static final String FIRST = "http://127.0.0.1:18089/podcast33675_1.wav";
   private static final String SECOND = "http://127.0.0.1:18089/podcast33675_2.wav";
   private static final String THIRD = "http://127.0.0.1:18089/podcast33675_3.wav";
   private AudioService player;
   private AudioCacheService cache;

   @Before
   public void setUp() {
      // Installed before any activity, so the screens' binds reach these instances and
      // `Host.service` returns the same ones.
      Host.install(AudioService.class, AudioCacheService.class);
      player = Host.service(AudioService.class);
      cache = Host.service(AudioCacheService.class);
      // Code that checks the external storage state sees it mounted for the whole test.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
   }

   @Test
   public void theListShowsTheFeedsEpisodesAndATapOpensOne() {
      Podcast33675 list = Robolectric.buildActivity(Podcast33675.class).setup().get();
      // Lets the list's playlist work finish before its contents are checked.
      Host.settle();
      assertEquals("Daily Thoughts", list.getTitle().toString());
      assertEquals(View.GONE, list.findViewById(R.id.indicator_repeat).getVisibility());
      RecyclerView recycler = list.findViewById(R.id.recycler);
      assertEquals(3, recycler.getAdapter().getItemCount());
      // A measure and layout pass creates the row view holders; before it,
      // `findViewHolderForAdapterPosition` finds none.
      recycler.measure(0, 0);
      recycler.layout(0, 0, 480, 800);
      RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(1);
      assertEquals("Small Kindnesses", ((TextView) row.itemView.findViewById(R.id.episode_title)).getText().toString());
      row.itemView.performClick();
      // The tap only records an intent; the episode screen is built from it below.
      Intent open = shadowOf(list).getNextStartedActivity();
      assertEquals(Podcast33675_Episode.class.getName(), open.getComponent().getClassName());
      Podcast33675_Episode episode = Robolectric.buildActivity(Podcast33675_Episode.class, open).setup().get();
      Host.settle();
      assertEquals("Small Kindnesses", text(episode, R.id.title_text));
      // Index 1 shows as "2 of 3", counting from one.
      assertEquals("2 of 3", text(episode, R.id.track_text));
      assertEquals("How little acts of kindness add up.", text(episode, R.id.description_text));
   }

   @Test
   public void theEpisodePlaysPausesAndSeeksShowingStatusAndTime() {
      Podcast33675_Episode episode = open(0).get();
      episode.findViewById(R.id.play).performClick();
      // Settles the play request, then advances 300 ms so preparation completes.
      runFor(Host.PREPARE_MILLIS);
      assertTrue(player.isPlaying());
      assertEquals(FIRST, player.getCurrentItem().uri);
      assertEquals("Streaming", text(episode, R.id.status_text));
      SeekBar seekBar = episode.findViewById(R.id.seekbar);
      // Calls the listener directly with `fromUser` true, as a drag would; 10000 ms shows as
      // "0:10".
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
      Host.settle();
      // Allows 100 ms either way for playback that continued.
      assertEquals(10000, player.getPosition(), 100);
      assertEquals("0:10", text(episode, R.id.time_current));
      assertEquals(10000, seekBar.getProgress(), 100);
      episode.findViewById(R.id.pause).performClick();
      Host.settle();
      assertTrue(player.isPaused());
      assertEquals("Paused", text(episode, R.id.status_text));
      episode.findViewById(R.id.play).performClick();
      Host.settle();
      assertEquals("Streaming", text(episode, R.id.status_text));
   }

   @Test
   public void theEpisodeDownloadsCancelsAndDeletes() {
      Podcast33675_Episode episode = open(2).get();
      ShadowActivity shadow = shadowOf(episode);
      shadow.clickMenuItem(R.id.download);
      // Checked before any settle, while the download is still pending.
      assertTrue(Screens.optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
      shadow.clickMenuItem(R.id.cancel_download);
      Host.settle();
      assertEquals("Download cancelled", text(episode, R.id.status_text));

      shadow.clickMenuItem(R.id.download);
      Host.settle();
      assertEquals("Downloaded", text(episode, R.id.status_text));
      assertTrue(cache.hasCacheEntry(THIRD));
      // Once downloaded, the menu offers delete instead of download.
      assertFalse(Screens.optionsMenu(episode).findItem(R.id.download).isVisible());
      assertTrue(Screens.optionsMenu(episode).findItem(R.id.delete).isVisible());
      shadow.clickMenuItem(R.id.delete);
      // Waits for the status text to change instead of settling once.
      await(() -> text(episode, R.id.status_text).equals("Download deleted"));
      assertFalse(cache.hasCacheEntry(THIRD));
   }

   @Test
   public void downloadAndPlayPlaysTheEpisodeOnceDownloaded() {
      Podcast33675_Episode episode = open(1).get();
      // Item 11 of the play button's context menu.
      episode.onContextItemSelected(new RoboMenuItem(11));
      runFor(Host.PREPARE_MILLIS);
      // Index 1 is the second episode; playback starts only once it is cached, so it plays from
      // the cache.
      assertTrue(cache.hasCacheEntry(SECOND));
      assertTrue(player.isPlaying());
      assertEquals(SECOND, player.getCurrentItem().uri);
      assertTrue(player.isPlayingFromCache());
   }

   @Test
   public void theEpisodeRewindsAndStops() {
      Podcast33675_Episode episode = open(0).get();
      episode.findViewById(R.id.play).performClick();
      // 300 ms to prepare, then 5000 ms of playback.
      runFor(Host.PREPARE_MILLIS + 5000);
      assertTrue(player.getPosition() >= 5000);
      shadowOf(episode).clickMenuItem(R.id.rewind);
      runFor(1000);
      // At least 5000 ms, then rewind and 1000 ms of playback, ends near 1000 ms, so the rewind
      // went back to the start.
      assertEquals(1000, player.getPosition(), 100);
      assertEquals(1000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress(), 100);
      shadowOf(episode).clickMenuItem(R.id.stop);
      Host.settle();
      assertTrue(player.isStopped());
   }

   @Test
   public void theEpisodeSharesOpensPreferencesAndGoesToTheCurrentTrack() {
      ActivityController<Podcast33675_Episode> controller = open(0);
      Podcast33675_Episode episode = controller.get();
      episode.findViewById(R.id.play).performClick();
      runFor(Host.PREPARE_MILLIS + 2000);
      // Shows track index 2 while track 0 keeps playing.
      controller.newIntent(new Intent(episode, Podcast33675_Episode.class).putExtra("TRACK_INDEX", 2));
      Host.settle();
      assertEquals("3 of 3", text(episode, R.id.track_text));
      // Downloading the shown episode keeps its saved position, not the playing one's.
      shadowOf(episode).clickMenuItem(R.id.download);
      Host.settle();
      assertEquals("Downloaded", text(episode, R.id.status_text));
      // The third episode never played, so its stored progress is 0 even though track 0 has played
      // about 2000 ms.
      assertEquals(0, cache.getProgress(THIRD));
      // Offered because the shown track differs from the playing one.
      assertTrue(Screens.optionsMenu(episode).findItem(R.id.goto_current_track).isVisible());
      ShadowActivity shadow = shadowOf(episode);
      shadow.clickMenuItem(R.id.goto_current_track);
      assertEquals("A Quiet Start", text(episode, R.id.title_text));

      shadow.clickMenuItem(R.id.share);
      Intent share = shadow.getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, share.getAction());
      String text = share.getStringExtra(Intent.EXTRA_TEXT);
      // The message names the playing episode and ends with its URI, not the shown episode's.
      assertTrue(text, text.startsWith("Listening to A Quiet Start") && text.endsWith(FIRST));
      shadow.clickMenuItem(R.id.preferences);
      assertEquals(PodcastPreferences.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
   }

   /** Opens the list, then the episode at index as a tap on its row does. */
   private ActivityController<Podcast33675_Episode> open(int index) {
      // A new list screen per call, settled so its playlist is ready before the tap.
      Podcast33675 list = Robolectric.buildActivity(Podcast33675.class).setup().get();
      Host.settle();
      // Goes through the same handler a row tap uses, with no layout needed.
      list.onEpisodeClick(index);
      ActivityController<Podcast33675_Episode> controller =
            Robolectric.buildActivity(Podcast33675_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
      Host.settle();
      return controller;
   }

   private static String text(Podcast33675_Episode episode, int id) {
      // Text of the view with the given id on the episode screen.
      return ((TextView) episode.findViewById(id)).getText().toString();
   }

   private static void runFor(long millis) {
      // Settles first so queued starts and posts run before the clock moves.
      Host.settle();
      Screens.runFor(millis);
   }
}
