/*
 * Checks that ScrimInsetsFrameLayout, given an insetForeground colour and system window insets,
 * paints that colour over the top and bottom inset strips and leaves the middle clear. NATIVE
 * graphics mode makes draw write real pixels into the bitmap.
 */
package com.BrimeVik.JWOnlineL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {
   @Test
   public void paintsInsetStripsAfterFitSystemWindows() {
      ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(
            Robolectric.buildActivity(android.app.Activity.class).get(),
            Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
      // fitSystemWindows is protected, so it is called by reflection. The Rect gives a 10-pixel
      // top inset, a 5-pixel bottom inset and none at the sides.
      ReflectionHelpers.callInstanceMethod(layout, "fitSystemWindows",
            ReflectionHelpers.ClassParameter.from(Rect.class, new Rect(0, 10, 0, 5)));
      // Receiving insets must turn drawing on, or the view's onDraw would be skipped and no strip
      // painted.
      assertFalse(layout.willNotDraw());
      layout.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
      layout.layout(0, 0, 40, 40);
      Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
      layout.draw(new Canvas(bitmap));
      // In the 40-pixel-high view, y=5 falls in the top strip (rows 0 to 9) and y=37 in the bottom
      // strip (rows 35 to 39). y=20 lies between them and must stay fully transparent.
      assertEquals(Color.RED, bitmap.getPixel(20, 5));
      assertEquals(Color.RED, bitmap.getPixel(20, 37));
      assertEquals(0, bitmap.getPixel(20, 20));
   }
}
