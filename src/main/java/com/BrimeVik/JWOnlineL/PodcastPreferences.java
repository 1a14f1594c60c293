/*
 * Shows the podcast settings screen by placing PodcastPreferencesFragment in the layout's content
 * area beneath a toolbar, whose up arrow closes the activity. Other code can call the static
 * getDefaultPlayMode to read the play-mode choice that the fragment's list preference stores under
 * the same DEFAULT_PLAY_MODE key.
 */
package com.BrimeVik.JWOnlineL;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
   // Static methods.
   public static PlaybackMode getDefaultPlayMode(Context context) {
      // Read overall mode from preferences.
      PlaybackMode defaultPlayMode = PlaybackMode.STREAM;
      SharedPreferences pref = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
      if (pref != null) {
         // The stored text must be the name of a PlaybackMode constant, because valueOf throws
         // IllegalArgumentException on any other string; a missing key yields STREAM.
         defaultPlayMode = PlaybackMode.valueOf(pref.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
      }
      return defaultPlayMode;
   }
   // Protected fields.
   protected Toolbar toolbar;
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Set the view.
      setContentView(R.layout.podcast_preferences_layout);
      // Display the preferences fragment.
      getSupportFragmentManager().beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();
      // Setup toolbar.
      toolbar = findViewById(R.id.toolbar);
      if (toolbar != null) {
         // The toolbar has to become the action bar before getSupportActionBar is called, so that
         // the configuration below applies to it.
         setSupportActionBar(toolbar);
      }
      // Configure the action bar.
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayShowHomeEnabled(true);
         actionBar.setDisplayUseLogoEnabled(false);
         actionBar.setHomeButtonEnabled(true);
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setDisplayShowTitleEnabled(true);
         actionBar.setTitle(R.string.options_menu_preferences);
      }
   }
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle navigation (back) button.
      if (item.getItemId() == android.R.id.home) {
         // Finishing returns to whatever screen started this activity; the item is still passed on
         // to the superclass.
         finish();
      }
      return super.onOptionsItemSelected(item);
   }
   @Override
   protected void onStart() {
      super.onStart();
   }
   @Override
   protected void onStop() {
      super.onStop();
      // Call AdManager's onStop method.
      AdManager.onStop(this);
   }
   @Override
   protected void onResume() {
      super.onResume();
   }
}
