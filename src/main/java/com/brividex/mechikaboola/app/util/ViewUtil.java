/*
 * Static view helpers: a background setter that picks the right method for the API level, and a
 * lookup of a view's position in its window.
 */
package com.brividex.mechikaboola.app.util;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class ViewUtil {

	/**
	 * Sets or, with null, clears the background on every API level.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setDrawableBackground(View view, Drawable drawable) {
		// setBackground exists only from JELLY_BEAN on. Older devices use the deprecated call,
		// which is why both suppressions are needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	/**
	 * Top-left corner of the view in window coordinates.
	 */
	public static Point getViewPosition(View view) {
		int[] location = new int[2];
		// Fills index 0 with x and index 1 with y, measured from the window's origin, not the
		// screen's.
		view.getLocationInWindow(location);
		return new Point(location[0], location[1]);
	}
}
