package com.BrimeVik.JWOnlineL;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * The host's part that Robolectric leaves to the tests and the start command: it lets the main
 * looper run what the app posted.
 */
public class Host {
   public static void settle() {
      shadowOf(Looper.getMainLooper()).idle();
   }
}
