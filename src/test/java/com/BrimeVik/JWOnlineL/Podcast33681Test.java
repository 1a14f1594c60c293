/*
 * Checks the Podcast33681 list screen, which is a RecyclerView, together with an episode opened
 * from it and the list's track-info dialog. setUp installs the services, starts and settles the
 * list, then lays out the RecyclerView so its rows are bound. The tests tap a bound row, build the
 * episode screen from the intent that tap started, and play it. They also start the list a second
 * time, and set pendingAudioItem before calling showDialog.
 */
package com.BrimeVik.JWOnlineL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Podcast 33681: its list, an episode opened from it, and the list's track-info lookup. */
@RunWith(RobolectricTestRunner.class)
public class Podcast33681Test {
   private Podcast33681 list;
   private RecyclerView recycler;

   @Before
   public void setUp() {
      Host.install(AudioService.class, AudioCacheService.class);
      list = Robolectric.buildActivity(Podcast33681.class).setup().get();
      Host.settle();
      recycler = list.findViewById(R.id.recycler);
      // Without a measure and layout pass the RecyclerView binds no rows, and
      // findViewHolderForAdapterPosition would find no holder.
      recycler.measure(0, 0);
      recycler.layout(0, 0, 480, 800);
   }

   @Test
   public void theListShowsTheFeedsEpisodesAndTheTappedOnePlays() {
      assertEquals("Music Hour", list.getTitle().toString());
      // This list shows no repeat indicator.
      assertEquals(View.GONE, list.findViewById(R.id.indicator_repeat).getVisibility());
      assertEquals(3, recycler.getAdapter().getItemCount());
      // Adapter position 2 is the third of the feed's three episodes.
      View row = recycler.findViewHolderForAdapterPosition(2).itemView;
      assertEquals("Quiet Strings", ((TextView) row.findViewById(R.id.episode_title)).getText().toString());
      row.performClick();
      Intent open = shadowOf(list).getNextStartedActivity();
      assertEquals(Podcast33681_Episode.class.getName(), open.getComponent().getClassName());
      Podcast33681_Episode episode = Robolectric.buildActivity(Podcast33681_Episode.class, open).setup().get();
      Host.settle();
      assertEquals("Quiet Strings", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
      // The third row opens as "3 of 3".
      assertEquals("3 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

      episode.findViewById(R.id.play).performClick();
      Host.settle();
      // Advances the main looper by the preparation delay, with a settle before and after it.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.PREPARE_MILLIS));
      Host.settle();
      AudioService player = Host.service(AudioService.class);
      assertTrue(player.isPlaying());
      // The player holds the URI of the third feed item, the one that was tapped.
      assertEquals("http://127.0.0.1:18089/podcast33681_3.wav", player.getCurrentItem().uri);
      assertEquals("Streaming", ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
   }

   @Test
   public void aLaterStartShowsTheSavedPlaylist() {
      // A second start in the same test, after the one setUp made, reads the saved status as
      // FRESH.
      Podcast33681 again = Robolectric.buildActivity(Podcast33681.class).setup().get();
      Host.settle();
      assertEquals(PlaylistStatus.FRESH, Podcast33681_PlaylistManager.readStatus(again));
      assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
   }

   @Test
   public void trackInfoShowsTheEpisodesTitleAndDescriptionOrSaysItFailed() {
      // The dialog reads the item from pendingAudioItem, so it is set before showDialog. The item
      // at adapter index 1 is the second episode.
      list.pendingAudioItem = ((PlaylistAdapter) recycler.getAdapter()).getItem(1);
      list.showDialog(3);
      // The dialog appears only once showingTrackInfo becomes true, so the test waits for it
      // instead of checking at once.
      Screens.await(() -> list.showingTrackInfo);
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals("Morning Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
      assertEquals("A bright piece for the start of the day.",
            ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
      // The wave file has no tags, so there is no artist section.
      assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());

      // Without an item to look up, the progress closes and a toast says so.
      list.pendingAudioItem = null;
      // Same dialog id as before, but with no item set.
      list.showDialog(3);
      Host.settle();
      assertEquals(list.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
   }
}
