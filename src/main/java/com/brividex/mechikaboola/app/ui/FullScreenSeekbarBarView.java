/*
 * Draws the seek bar track as a black rounded bar, with a white rounded bar over its played part.
 * setPosition stores a fraction and sizes the white bar from the last measured width.
 */
package com.brividex.mechikaboola.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brividex.mechikaboola.app.App;

public class FullScreenSeekbarBarView extends View {
    private float mPosition = 0;
    private RectF mBaseRect;
    private RectF mPastRect;
    private Paint mPaint;
    private int mWidth;
    /**
     * Total space held back for the pointer, 2 dp on each side.
     */
    private int mPointerSpace = App.dpToPx(2) *2;
    private final int mHeight = App.dpToPx(4);
    private final int mR = App.dpToPx(4) /2;

    public FullScreenSeekbarBarView(Context context) {
        super(context);
        init();
    }

    public FullScreenSeekbarBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullScreenSeekbarBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With a 300 px spec and dpToPx(2) = 4, the width becomes 300 - 8 = 292.
        mWidth = MeasureSpec.getSize(widthMeasureSpec)-mPointerSpace;

	    // The height spec is ignored; the bar is always 4 dp tall.
	    setMeasuredDimension(mWidth, mHeight);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Built again whenever the measured width has changed, so the track follows the view.
        if (mBaseRect == null || mBaseRect.right != mWidth)
            mBaseRect = new RectF(0, 0, mWidth, mHeight);

        mPaint.setColor(Color.rgb(0, 0, 0));
        canvas.drawRoundRect(mBaseRect, mR, mR, mPaint);

        // A position of exactly 0 draws no white bar.
        if (mPosition != 0) {
            mPaint.setColor(Color.rgb(255, 255, 255));
            canvas.drawRoundRect(mPastRect, mR, mR, mPaint);
        }
    }

    public void setPosition(float position) {
        mPosition = position;
	    // The fraction is expected between 0 and 1: with mWidth 292, 0.5 gives a right edge of
	    // 146. The width is captured now, so a later remeasure is not reflected until the next
	    // call.
	    mPastRect = new RectF(0, 0, mWidth * position, mHeight);
	    invalidate();
    }
}
