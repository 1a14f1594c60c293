/*
 * Resolves the activity to run from the activity system property or from the launcher intent. It
 * installs the two services with Host, builds and sets up the activity, and settles. It then walks
 * the window's views depth-first to print the visible texts and draws the decor view into a bitmap
 * saved as PNG.
 */
package com.BrimeVik.JWOnlineL;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs an activity in Robolectric, the app's host here, prints its title and the
 * texts it shows, and writes a PNG of its window to target/start.png.
 * -Dactivity=Name picks the activity; by default the manifest's launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
   @Test
   public void start() throws Exception {
      // An absent or empty property means the launcher. A name without a dot is taken as a class
      // in the app's package, so -Dactivity=PodcastPreferences runs
      // com.BrimeVik.JWOnlineL.PodcastPreferences.
      String name = System.getProperty("activity", "");
      Intent intent;
      if (name.isEmpty()) {
         // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
         // and getComponent() below would then throw.
         intent = RuntimeEnvironment.getApplication().getPackageManager()
               .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
      } else {
         intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
               name.contains(".") ? name : "com.BrimeVik.JWOnlineL." + name);
      }
      @SuppressWarnings("unchecked")
      Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      Host.install(AudioService.class, AudioCacheService.class);
      Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
      Host.settle();
      System.out.println("Title: " + activity.getTitle());
      View root = activity.getWindow().getDecorView();
      printTexts(root);
      // The decor view's size comes from setup's layout pass. createBitmap throws if either side
      // is 0.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // The path is relative to the working directory. The target folder must already exist, or
      // FileOutputStream throws FileNotFoundException.
      File png = new File("target/start.png");
      try (FileOutputStream out = new FileOutputStream(png)) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Window: " + png.getAbsolutePath());
   }

   private static void printTexts(View view) {
      // A view that is not visible is skipped together with all its children, so only texts on
      // screen print. TextViews with empty text are skipped as well.
      if (view.getVisibility() != View.VISIBLE) return;
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
         System.out.println("Text: " + ((TextView) view).getText());
      }
      if (view instanceof ViewGroup) {
         ViewGroup group = (ViewGroup) view;
         for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
      }
   }
}
