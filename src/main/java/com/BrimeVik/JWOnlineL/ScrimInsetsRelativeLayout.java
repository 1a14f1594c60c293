/*
 * Relative layout that covers the window-inset bands on its edges with a drawable from the
 * insetForeground attribute of the shared ScrimInsetsFrameLayout styleable. Insets reach it
 * through fitSystemWindows, which also decides whether the view draws at all; draw then paints the
 * drawable over the children in four strips.
 */
package com.BrimeVik.JWOnlineL;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
 // Members.
 private Drawable insetForeground;
 private Rect scrimBounds = new Rect();;
 private Rect insets;
 private InsetsCallback insetsCallback;
 // Constructors.
 public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
  super(context, attrs);
  initAttributes(context, attrs, 0);
 }
 public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
  super(context, attrs, defStyleAttr);
  initAttributes(context, attrs, defStyleAttr);
 }
 // Private methods.
 private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
  final TypedArray a = context.obtainStyledAttributes(
      attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
  if (a == null) return;
  insetForeground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
  a.recycle();
  // The drawable is not painted until insets are known; fitSystemWindows turns drawing on when
  // insetForeground is set.
  setWillNotDraw(true);
 }
 @Override
 public void draw(Canvas canvas) {
  super.draw(canvas);
  int width = getWidth();
  int height = getHeight();
  if (insets != null) if (insetForeground != null) {
   int sc = canvas.save();
   // The canvas is shifted by the scroll offset and restored afterwards, so the strips sit at the
   // visible edges and later drawing is unaffected.
   canvas.translate(getScrollX(), getScrollY());
   // Top.
   scrimBounds.set(0, 0, width, insets.top);
   insetForeground.setBounds(scrimBounds);
   insetForeground.draw(canvas);
   // Bottom.
   scrimBounds.set(0, height - insets.bottom, width, height);
   // The bottom band starts at the height minus the bottom inset: with height 1920 and an inset of
   // 144 it covers rows 1776 to 1920 across the full width.
   insetForeground.setBounds(scrimBounds);
   insetForeground.draw(canvas);
   // Left.
   scrimBounds.set(0,
    insets.top,
    insets.left,
    height - insets.bottom);
   insetForeground.setBounds(scrimBounds);
   insetForeground.draw(canvas);
   // Right.
   scrimBounds.set(width - insets.right,
    insets.top,
    width,
    height - insets.bottom);
   insetForeground.setBounds(scrimBounds);
   insetForeground.draw(canvas);
   // Return to count.
   canvas.restoreToCount(sc);
  }
 }
 @Override
 protected boolean fitSystemWindows(Rect insets) {
  // Keeps its own copy of the insets; a later system call replaces it and triggers a fresh redraw.
  this.insets = new Rect(insets);
  setWillNotDraw(insetForeground == null); // As long as we don't have an insetForeground this view will be transparent.
  android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
  return true;
 }
 @Override
 protected void onAttachedToWindow() {
  super.onAttachedToWindow();
  if (insetForeground != null) {
   insetForeground.setCallback(this);
  }
 }
 @Override
 protected void onDetachedFromWindow() {
  super.onDetachedFromWindow();
  if (insetForeground != null) {
   // Clearing the callback on detach stops the drawable from invalidating a view that is no longer
   // in the window.
   insetForeground.setCallback(null);
  }
 }
 public void setOnInsetsCallback(InsetsCallback insetsCallback) {
  this.insetsCallback = insetsCallback;
 }
 // Public interfaces.
 public interface InsetsCallback {
 }
}
