package com.BrimeVik.JWOnlineL;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads.
 */
public class AdManager {
   public static void onStop(Activity activity) {
   }
}
