/*
 * Fills its bounds with a white, anti-aliased triangle pointing up, sized again on each draw from
 * the view's current width and height.
 */
package com.brividex.mechikaboola.app.activity.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TutorialBlowOffArrowView extends View {
    private Paint mPaint = new Paint();
    private Path mPath = new Path();

    public TutorialBlowOffArrowView(Context context) {
        super(context);
    }

    public TutorialBlowOffArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialBlowOffArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = this.getWidth();
        float h = this.getHeight();
        // The path is reused across draws, so it is cleared first. For a 40 by 20 view the corners
        // are (0,20), (20,0) and (40,20), with the apex at the top centre.
        mPath.reset();
        mPath.moveTo(0, h);
        mPath.lineTo(w/2, 0);
        mPath.lineTo(w, h);
        mPath.close();

        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mPath, mPaint);
    }
}
