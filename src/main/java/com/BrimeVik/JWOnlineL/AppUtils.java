/*
 * Finds a screen's position in the activity_000_classes string array by class name, and reads the
 * app's label from the package manager.
 */
package com.BrimeVik.JWOnlineL;

import android.content.Context;

// The app's name and its top-level screens, as listed in activity_000_classes.
public class AppUtils {

   /**
    * The name the app is shown under. All screens, whatever their index, belong to one app, so the
    * index only says which screen asks.
    */
   public static String getAppName(Context context, int appIndex) {
      return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
   }

   // The index of the calling screen in activity_000_classes, or -1.
   public static int resolveAppIndex(Context context) {
      // Uses the context's runtime class, so only a listed activity gets an index; any other
      // context gets -1.
      return getActivityIndex(context, context.getClass().getName());
   }

   // The index of the class in activity_000_classes, or -1.
   public static int getActivityIndex(Context context, String className) {
      String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
      for (int i = 0; i < classes.length; i++) {
         // The first match wins, and a null className never matches.
         if (classes[i].equals(className))
            return i;
      }
      return -1;
   }
}
