/*
 * Runs task on a Handler bound to the main looper until stop(). The first run comes one interval
 * after start(). stop() both removes pending posts and clears running, so a repeater run that is
 * already queued returns without running task or rescheduling.
 */
package com.BrimeVik.JWOnlineL;

import android.os.Handler;
import android.os.Looper;

// Runs a Runnable on the main thread every half second between start() and stop().
public class RepeatingTask {
   private static final long INTERVAL_MS = 500;

   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable task;
   private boolean running;

   private final Runnable repeater = new Runnable() {
      @Override
      public void run() {
         if (!running)
            return;
         task.run();
         // Rescheduling after task.run() measures each gap from the end of a run, so a slow task
         // stretches the period.
         handler.postDelayed(this, INTERVAL_MS);
      }
   };

   public RepeatingTask(Runnable task) {
      this.task = task;
   }

   // A second start while running changes nothing.
   public void start() {
      if (running)
         return;
      running = true;
      handler.postDelayed(repeater, INTERVAL_MS);
   }

   public void stop() {
      running = false;
      handler.removeCallbacks(repeater);
   }
}
