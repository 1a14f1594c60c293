/*
 * Drives the podcast preferences screen under Robolectric. It checks that choosing a play mode in
 * the list preference updates both the summary shown and the value
 * PodcastPreferences.getDefaultPlayMode reads back. It also checks that the toolbar's home item
 * closes the screen.
 */
package com.BrimeVik.JWOnlineL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
   @Test
   public void choosingDownloadModeChangesSummaryAndDefaultPlayMode() {
      // setup() takes the activity through create, start and resume, so the fragment is attached
      // and its preferences exist before they are looked up.
      ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
      PodcastPreferences activity = controller.get();
      Toolbar toolbar = activity.findViewById(R.id.toolbar);
      assertEquals("Preferences", toolbar.getTitle().toString());
      PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
            .findFragmentById(R.id.podcast_pref_content);
      ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
      // Before any choice, the summary reads Stream and the stored mode reads back as STREAM.
      assertEquals("Stream", mode.getSummary().toString());
      assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

      // The stored value is the enum constant's name. The summary and getDefaultPlayMode follow it
      // at once, with no looper run in between.
      mode.setValue(PlaybackMode.DOWNLOAD.name());
      assertEquals("Download, then play", mode.getSummary().toString());
      assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

      // android.R.id.home is the id the toolbar's up button sends, and handling it must finish the
      // activity.
      activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
      assertTrue(activity.isFinishing());
   }
}
