package com.BrimeVik.JWOnlineL;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Shows the podcast preferences and keeps each ListPreference summary equal to its selected entry.
 * It listens for changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
   // Members.
   private ListPreference playModePreference;
   // PreferenceFragmentCompat's implementation.
   @Override
   public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      // Inflate preferences.
      addPreferencesFromResource(R.xml.podcast_preferences);
      // Retrieve reference to playModePreference to dynamically change its summary showing the currently active entry.
      playModePreference = ((ListPreference) (findPreference("DEFAULT_PLAY_MODE")));
   }
   // Listen to changes in the SharedPreferences registry.
   @Override
   public void onResume() {
      super.onResume();
      // Update preference's summary with active entries.
      playModePreference.setSummary(playModePreference.getEntry().toString());
      // Register listener.
      SharedPreferences pref = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (pref != null) {
         // Registered here and removed in onPause, so the two must stay paired.
         pref.registerOnSharedPreferenceChangeListener(this);
      }
   }
   // Do not listen to changes in the SharedPreferences registry when the fragment is not visible anymore.
   @Override
   public void onPause() {
      super.onPause();
      // Unregister listener.
      SharedPreferences pref = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (pref != null) {
         pref.unregisterOnSharedPreferenceChangeListener(this);
      }
   }
   // OnSharedPreferenceChangeListener's implementation.
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      Preference preference = findPreference(key);
      // Other preference types keep their summaries unchanged.
      if (preference instanceof ListPreference) {
         ListPreference listPref = (ListPreference) preference;
         // Set summary to be the user-description for the selected value.
         preference.setSummary(listPref.getEntry());
      }
   }
}
