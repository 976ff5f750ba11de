/*
 * Draws the seek bar pointer as a white circle over a blurred, translucent dark circle of the same
 * size. It sits inside a fixed 24 dp square.
 */
package com.brividex.mechikaboola.app.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brividex.mechikaboola.app.App;

public class FullScreenSeekbarPointerView extends View {
    private Paint mPaint;
    private Paint mShadowPaint;
    /**
     * Radius, half of a 20 dp diameter.
     */
    private final int mSize = App.dpToPx(20) / 2;
    private final int mShadowSize = App.dpToPx(2);
    /**
     * Centre offset equals radius plus shadow, 10 + 2 = 12 dp, which is the middle of the 24 dp
     * view.
     */
    private final int mPos = mSize + mShadowSize;


    public FullScreenSeekbarPointerView(Context context) {
        super(context);
        init();
    }

    public FullScreenSeekbarPointerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullScreenSeekbarPointerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.rgb(255, 255, 255));

        mShadowPaint = new Paint();
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setColor(Color.argb(112,0,0,0));
        // The blur spreads the shadow about 2 dp beyond the circle, which the 2 dp margin absorbs.
        mShadowPaint.setMaskFilter(new BlurMaskFilter(mShadowSize, BlurMaskFilter.Blur.NORMAL));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are ignored; the view is always 24 by 24 dp.
        setMeasuredDimension(App.dpToPx(24), App.dpToPx(24));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shadow is drawn first so the white circle covers its centre.
        canvas.drawCircle(mPos, mPos, mSize, mShadowPaint);
        canvas.drawCircle(mPos, mPos, mSize, mPaint);

    }
}
