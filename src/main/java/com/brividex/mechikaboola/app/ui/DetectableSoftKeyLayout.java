/*
 * Guesses whether the soft keyboard opened or closed by comparing each proposed measure height
 * with the current height. It posts the matching callback when the change is larger than a
 * threshold.
 */
package com.brividex.mechikaboola.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DetectableSoftKeyLayout extends FrameLayout {

	/**
	 * In pixels; smaller changes, such as from a toolbar, are ignored.
	 */
	private static final int MIN_KEYBOARD_HEIGHT = 300;
	private KeyboardListener keyboardListener;

	public DetectableSoftKeyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetectableSoftKeyLayout(final Context context) {
		super(context);
	}

	public void setKeyboardListener(KeyboardListener keyboardListener) {
		this.keyboardListener = keyboardListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (keyboardListener != null) {
			int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
			int actualHeight = getHeight();
			// Positive means the layout is shrinking: current 1800 and proposed 1100 gives 700,
			// which is over 300, so the keyboard counts as shown.
			final int difference = actualHeight - proposedheight;
			if (difference != 0) {
				// Posting defers the callback until after this measure pass finishes.
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (difference > MIN_KEYBOARD_HEIGHT) {
							keyboardListener.onKeyboardShown();
						} else if (difference < -MIN_KEYBOARD_HEIGHT) {
							keyboardListener.onKeyboardHidden();
						}
					}
				});
			}
		}
	}

	public interface KeyboardListener {
		public void onKeyboardShown();

		public void onKeyboardHidden();
	}
}
