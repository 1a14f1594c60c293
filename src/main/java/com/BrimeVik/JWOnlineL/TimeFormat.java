/*
 * Turns playback times and byte counts into display text. Both time methods go through
 * formatSeconds, which gets no negative input and formats with Locale.US, so the digits stay ASCII
 * in any device language. Sizes use Android's Formatter, which follows the context's locale.
 */
package com.BrimeVik.JWOnlineL;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

// Texts for playback times and download sizes.
public class TimeFormat {

   // "m:ss", or "h:mm:ss" from an hour on; 0 and negative times give "0:00".
   public static String formatPosition(int ms) {
      // Milliseconds are cut down to whole seconds, so 59999 ms gives "0:59".
      return formatSeconds((ms > 0) ? (ms / 1000) : 0);
   }

   // The same text for a length in seconds.
   public static String formatDuration(int seconds) {
      return formatSeconds((seconds > 0) ? seconds : 0);
   }

   private static String formatSeconds(int seconds) {
      // For example, 3725 s gives hours 1, minutes 2 and secs 5, which is "1:02:05"; 125 s gives
      // "2:05".
      int hours = seconds / 3600;
      int minutes = (seconds / 60) % 60;
      int secs = seconds % 60;
      if (hours > 0)
         return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
      return String.format(Locale.US, "%d:%02d", minutes, secs);
   }

   // fmt takes the done and total sizes as two strings, for example "%1$s of %2$s".
   public static String formatProgress(Context context, long done, long total, String fmt) {
      return String.format(fmt, Formatter.formatFileSize(context, done),
         Formatter.formatFileSize(context, total));
   }

   // fmt takes the size as one string.
   public static String formatBytes(Context context, long bytes, String fmt) {
      return String.format(fmt, Formatter.formatFileSize(context, bytes));
   }

   // Byte counts in KiB, so a progress bar's max and progress fit an int in the same units.
   public static int scaleBytes(long bytes) {
      // For example, 5 GiB is 5242880 KiB. Only sizes over 2 TiB reach the clamp.
      long scaled = bytes / 1024;
      return (scaled > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) scaled;
   }
}
