/*
 * Static helpers over a Context's theme: they resolve an attribute to a resource id, wrap a
 * context in another theme, and read textColorPrimary. Nothing is cached, so each call asks the
 * theme again.
 */
package com.BrimeVik.JWOnlineL;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads values of the current theme.
public class ThemeUtils {

   // The resource id the theme attribute points to, or 0 when the theme does not set it.
   public static int resolveThemeAttribute(Context context, int attr) {
      TypedValue value = new TypedValue();
      // Passing true resolves references, so the id returned is that of the final resource.
      if (!context.getTheme().resolveAttribute(attr, value, true))
         return 0;
      return value.resourceId;
   }

   public static Context getThemedContext(Context context, int themeResId) {
      return new ContextThemeWrapper(context, themeResId);
   }

   // The theme's primary text colour, for text and icons on the theme's background.
   public static int getPrimaryTextColor(Context context) {
      TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
      try {
         // The literal colour is returned when the theme lacks the attribute. The finally block
         // recycles the TypedArray even if getColor throws.
         return values.getColor(0, 0xDFFFFFFF);
      }
      finally {
         values.recycle();
      }
   }
}
