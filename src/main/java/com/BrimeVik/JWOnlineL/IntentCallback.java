/*
 * Wraps an activity and an intent built earlier into a Runnable, so code that takes a callback can
 * start that screen later without holding either itself.
 */
package com.BrimeVik.JWOnlineL;

import android.app.Activity;
import android.content.Intent;

// Starts its intent from its activity when run, for example once an interstitial closes.
public class IntentCallback implements Runnable {
   private final Activity activity;
   private final Intent intent;

   public IntentCallback(Activity activity, Intent intent) {
      this.activity = activity;
      this.intent = intent;
   }

   @Override
   public void run() {
      activity.startActivity(intent);
   }
}
