/*
 * Draws a ring around a target view that fills clockwise from the top over a given number of
 * seconds. init sizes this view to the target's width plus four stroke widths and sets the arc's
 * bounding rectangle. start runs a single-thread scheduled executor that adds mAddAngle every 10
 * ms and calls postInvalidate, and onDraw draws the arc up to mAngle. stop shuts the executor
 * down.
 */
package com.brividex.mechikaboola.app.activity.filming.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RecordProgressView extends View {

    private double mAngle = 0;
    private double mAddAngle = 0;
    private int mStrokeWidth = App.dpToPx(3);
    private ScheduledExecutorService mSes = null;
    private Paint mPaint = new Paint();
    private RectF mDrawRect = new RectF(0, 0, 0, 0);


    public RecordProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSec(int sec) {
        // The degrees added per 10 ms tick are 360 / (sec + 0.5) / 100. For sec 10 this gives
        // about 0.343, so the ring fills in about 1050 ticks, or 10.5 s.
        mAddAngle = 360 / (((double) sec) + 0.5) * 0.01;
    }

    public void init(int sec, View target) {

        setSec(sec);

        // target.getWidth() is 0 until the target has been laid out, so init is meant to run after
        // layout.
        int wh = target.getWidth() + (mStrokeWidth * 4);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(wh, wh);
        setLayoutParams(layoutParams);

        // Inset keeps the stroke inside the view. mStrokeWidth / 2 is integer division, so a 3 px
        // stroke gives 2.
        int fix = (int) Math.ceil(mStrokeWidth / 2) + 1;
        mDrawRect = new RectF(fix, fix, (wh - fix), (wh - fix));
    }

    public synchronized void start() {

        // Stopping first means a restart never leaves two timers running.
        stop();
        mAngle = 0;

        mSes = Executors.newSingleThreadScheduledExecutor();
        mSes.scheduleAtFixedRate(mTask, 0, 10, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {

        if (mSes != null) {
            mSes.shutdown();
            mSes = null;
        }
    }

    private final Runnable mTask = new Runnable() {

        @Override
        public void run() {

            // The angle is clamped to 360, and the timer stops on the tick after it gets there.
            // Locked with start(), so a late tick of an old timer never stops a restarted one.
            synchronized (RecordProgressView.this) {
                if (mAngle == 360) stop();

                mAngle += mAddAngle;
                if (360 < mAngle) mAngle = 360;
            }
            RecordProgressView.this.postInvalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {

        // Rotating 270 degrees about the centre moves arc angle 0 from three o'clock to twelve
        // o'clock. Width is used for both centre coordinates because init makes the view square.
        canvas.rotate(270, getWidth() / 2, getWidth() / 2);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(App.context.getResources().getColor(R.color.Base));

        // The angle is cut to a whole number of degrees before drawing.
        canvas.drawArc(mDrawRect, 0, (int) mAngle, false, mPaint);
    }
}
