package com.BrimeVik.JWOnlineL;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast preferences and keeps each ListPreference summary equal to its selected entry.
 * It listens for changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
   // Members.
   private ListPreference playModePreference;
   // PreferenceFragmentCompat's implementation.
   @Override
   public final void a() {
      if (this.a_4 == null) {
         // Must run after super.onCreate. If a_4 is still null it fails fast.
         throw new RuntimeException("This should be called after super.onCreate.");
      }
      final android.support.v7.preference.d manager = this.a_4;
      final PreferenceScreen preferenceScreen;
      // Inflate preferences.
      preferenceScreen = manager.a(d_3, b());
      boolean invalidateRoot = false;
      // Assign the result to the corresponding fields in the preference manager.
      final android.support.v7.preference.d preferenceManager = this.a_4;
      // The root is replaced only when a different screen was inflated, and only then is a refresh
      // posted.
      if (preferenceScreen != preferenceManager.c) {
         if (preferenceManager.c != null) {
            preferenceManager.c.l();
         }
         preferenceManager.c = preferenceScreen;
         invalidateRoot = true;
      }
      // Prepare MessageHandler.
      if (invalidateRoot && preferenceScreen != null) {
         b = true;
         // hasMessages(1) keeps a second message 1 from being queued while one is still pending.
         if (c && !e.hasMessages(1)) {
            e.obtainMessage(1).sendToTarget();
         }
      }
      // Retrieve reference to playModePreference to dynamically change its summary showing the currently active entry.
      playModePreference = ((ListPreference) (b().c("DEFAULT_PLAY_MODE")));
   }
   // Listen to changes in the SharedPreferences registry.
   @Override
   public void onResume() {
      super.onResume();
      // Update preference's summary with active entries.
      playModePreference.a((CharSequence) playModePreference.f().toString());
      // Register listener.
      SharedPreferences pref = android.support.v7.preference.d.a(getActivity());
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
      SharedPreferences pref = android.support.v7.preference.d.a(getActivity());
      if (pref != null) {
         pref.unregisterOnSharedPreferenceChangeListener(this);
      }
   }
   // OnSharedPreferenceChangeListener's implementation.
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      Preference connectionPref = a(key);
      // Other preference types keep their summaries unchanged.
      if (connectionPref instanceof ListPreference) {
         ListPreference listPref = (ListPreference) connectionPref;
         // Set summary to be the user-description for the selected value.
         connectionPref.a(listPref.f());
      }
   }
}
