/*
 * A single helper that plays a 300 ms vertical scale from 0 to full size.
 */
package com.brividex.mechikaboola.app.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class AnimationUtil {

	/**
	 * Unfolds a view that has just become visible downward from its top edge.
	 */
	public static void slideDown(View view) {
		// X scale stays 1; the pivot (0, 0) relative to the view keeps the top edge fixed while
		// the height grows.
		ScaleAnimation anim = new ScaleAnimation(1f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		anim.setDuration(300);
		view.startAnimation(anim);
	}
}
