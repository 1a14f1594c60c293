/*
 * Base activity for the app's screens. onCreate calls the subclass hooks in a fixed order: layout,
 * title, Up arrow, then the ad hook. onPostCreate then asks for the default theme colours. The
 * options menu lists every other top-level screen, using the screen's index in
 * getActivityClasses() as the item id, and onOptionsItemSelected turns that id back into a class
 * name to start. createOptionsMenu does not override the framework's onCreateOptionsMenu, so the
 * menu is filled only when some caller passes it a menu.
 */
package com.BrimeVik.JWOnlineL;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout, its title, the Up arrow of the
 * detail screens and the ad hook. The options menu gets the navigation to the other top-level
 * screens named by getActivityClasses().
 */
public abstract class AndromoActivity extends AppCompatActivity {

   // Answers whether an optional feature, named by its key, is on. "none" turns it off.
   public static class ActivityHelper {
      public ActivityHelper() {
      }

      public boolean isEnabled(Context context, String key) {
         // Null, empty and the literal "none" all count as off, and any other value counts as on.
         // The context is never read.
         return (key != null) && (key.length() > 0) && !"none".equals(key);
      }
   }

   // Sets the screen's content view. Called first in onCreate.
   protected abstract void setContentLayout();

   protected abstract String getActivityTitle();

   // The kind of screen, for example "Podcast" or "Podcast Episode".
   protected abstract String getPlaylistPrefix();

   protected abstract boolean isAdsEnabled();

   // True on detail screens, which show Up and finish on it.
   protected abstract boolean isLegacyMode();

   // Class names of the app's top-level screens, in menu order.
   public abstract String[] getActivityClasses();

   // Called from onCreate when ads are enabled, once the layout holds the ad container.
   public void onAdLayoutReady() {
   }

   // The playback position in ms and the track length in ms; -1 when unknown.
   protected void onPositionChanged(int position, int duration) {
   }

   // The screen's background and text colours; -1 stands for the theme's colour.
   protected void applyThemeColors(int backColor, int textColor) {
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout goes in first because getSupportActionBar and onAdLayoutReady below depend on
      // it. A null title leaves the activity's label as the title.
      setContentLayout();
      String title = getActivityTitle();
      if (title != null)
         setTitle(title);
      ActionBar actionBar = getSupportActionBar();
      // The action bar can be null, for example under a theme without one. Top-level screens never
      // get the Up arrow.
      if ((actionBar != null) && isLegacyMode())
         actionBar.setDisplayHomeAsUpEnabled(true);
      if (isAdsEnabled())
         onAdLayoutReady();
   }

   // Runs after the subclass's onCreate, so the views it inflates there are in place.
   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Passing -1 for both colours asks subclasses to use the theme's own colours.
      applyThemeColors(-1, -1);
   }

   protected void setTitleResource(int resId) {
      setTitle(resId);
   }

   /**
    * Adds one item per top-level screen other than this one, titled by its entry in
    * activity_000_titles. The item id is the screen's index in getActivityClasses().
    */
   public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
      String[] classes = getActivityClasses();
      if (classes == null)
         return true;
      // Titles are paired with classes by position. A class with no title at its index falls back
      // to its class name.
      String[] titles = getResources().getStringArray(R.array.activity_000_titles);
      for (int i = 0; i < classes.length; i++) {
         // The running screen is skipped, but the other screens keep their own indices as item
         // ids.
         if (getClass().getName().equals(classes[i]))
            continue;
         String title = (i < titles.length) ? titles[i] : classes[i];
         // An order of CATEGORY_SECONDARY + i keeps the menu in array order after primary items;
         // for example, index 2 gets CATEGORY_SECONDARY + 2. The items always stay in the
         // overflow.
         menu.add(R.id.activity_navigation, i, Menu.CATEGORY_SECONDARY + i, title)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      }
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // On a top-level screen, Up falls through to the superclass.
      if (item.getItemId() == android.R.id.home) {
         if (isLegacyMode()) {
            finish();
            return true;
         }
      }
      else if (item.getGroupId() == R.id.activity_navigation) {
         String[] classes = getActivityClasses();
         int index = item.getItemId();
         // The id is checked against the current array, so an id that no longer fits falls through
         // to the superclass.
         if ((classes != null) && (index >= 0) && (index < classes.length)) {
            Intent intent = new Intent();
            intent.setClassName(this, classes[index]);
            startActivity(intent);
            return true;
         }
      }
      return super.onOptionsItemSelected(item);
   }
}
