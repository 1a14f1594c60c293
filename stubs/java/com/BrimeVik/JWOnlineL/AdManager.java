package com.BrimeVik.JWOnlineL;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads.
 */
public class AdManager {
   // No banner is loaded; the ad container stays empty.
   public static void loadBanner(Activity activity, LinearLayout adLayout) {
   }

   // No interstitial is shown, so the callback runs at once.
   public static void showInterstitial(Activity activity, IntentCallback callback) {
      if (callback != null)
         callback.run();
   }

   public static void resetSession() {
   }

   public static void onStop(Activity activity) {
   }
}
