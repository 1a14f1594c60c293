/*
 * Helpers the tests use to read and drive screens under Robolectric. They read visible texts,
 * build options and context menus the way the framework does, and lay out the RecyclerView to
 * reach its rows. select and runFor end with Host.settle, so queued work has run before a test
 * checks the screen. await polls a condition fed by a task on another thread and fails after ten
 * seconds.
 */
package com.BrimeVik.JWOnlineL;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Screen helpers for the tests. */
public class Screens {
   /** A view's text, or "" while the view is not shown. */
   public static String text(Activity activity, int id) {
      TextView view = activity.findViewById(id);
      // Hidden or gone views read as "", so tests compare texts without checking visibility. An id
      // that is not in the layout gives null here and a NullPointerException.
      return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
   }

   // A view's context menu, built as a long press builds it.
   public static Menu contextMenu(View view) {
      ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
      view.createContextMenu(menu);
      return menu;
   }

   public static Menu optionsMenu(Activity activity) {
      MenuBuilder menu = new MenuBuilder(activity);
      activity.onCreateOptionsMenu(menu);
      // onPrepareOptionsMenu runs after onCreateOptionsMenu, as in the framework, so items the
      // activity hides or changes while preparing show their current state.
      activity.onPrepareOptionsMenu(menu);
      return menu;
   }

   public static void select(Activity activity, int id) {
      // The menu is rebuilt on every call. The assert fails when the activity does not handle the
      // item, and an id missing from the menu passes null.
      assertTrue(activity.onOptionsItemSelected(optionsMenu(activity).findItem(id)));
      Host.settle();
   }

   /** The rows the screen's RecyclerView shows once laid out on a 1080x1920 screen. */
   public static List<View> rows(Activity activity) {
      RecyclerView recycler = activity.findViewById(R.id.recycler);
      // Without this measure and layout pass the RecyclerView has no children. Only rows that fit
      // in the 1920-pixel height are attached, so a long list gives just its first rows.
      recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
      recycler.layout(0, 0, 1080, 1920);
      List<View> rows = new ArrayList<>();
      for (int i = 0; i < recycler.getChildCount(); i++)
         rows.add(recycler.getChildAt(i));
      return rows;
   }

   public static List<String> rowTexts(Activity activity, int id) {
      List<String> texts = new ArrayList<>();
      for (View row : rows(activity)) {
         TextView view = row.findViewById(id);
         // Same visibility rule as text(). A row without a view of this id throws here.
         texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
      }
      return texts;
   }

   /** Lets the main looper's clock run on by millis, then settles. */
   public static void runFor(long millis) {
      // idleFor moves the paused looper's clock on and runs the messages due in that span. For
      // example, runFor(500) runs a task posted with a 400 ms delay but not one posted with a 600
      // ms delay.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
      Host.settle();
   }

   /** Lets the main looper run until condition holds, while a task runs on its own thread. */
   public static void await(BooleanSupplier condition) {
      // The deadline is 10 seconds of wall-clock time. Host.settle runs after each failed check,
      // so results posted back to the main looper get handled.
      for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Host.settle()) {
         assertTrue(System.currentTimeMillis() < end);
         // Yielding gives the worker thread a chance to progress between checks.
         Thread.yield();
      }
   }
}
