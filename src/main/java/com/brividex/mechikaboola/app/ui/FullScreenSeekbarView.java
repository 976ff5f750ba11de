/*
 * A full-screen player seek bar that puts a pointer, a bar and two time labels inside itself,
 * moves the pointer from playback time or from finger drags, and reports drags as a ratio.
 * updatePointer turns milliseconds into a pixel offset using mDuration from setDuration, and
 * dragging turns an offset back into a ratio. Both paths store the offset in mLastLeft and call
 * update, which moves the pointer, sets the bar and rewrites the elapsed and remaining labels.
 * onLayout applies mLastLeft again so a layout pass keeps the pointer where it was.
 */
package com.brividex.mechikaboola.app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.util.DateUtil;

public class FullScreenSeekbarView extends FrameLayout {
    private FullScreenSeekbarPointerView mPointer;
    private FullScreenSeekbarBarView mBar;
    private TextView mLeftTime;
    private TextView mRightTime;
    private FullScreenPlayerSeekBarEventListener mSeekBarEventListener;

    private int mDuration = 0;
    /**
     * Raw screen x of the previous touch event; the next move's drag distance is measured from it.
     */
    private int mOldX = 0;
    /**
     * Pointer's left offset in pixels, kept between 0 and getMax() by pointerLimit.
     */
    private int mLastLeft = 0;

    public FullScreenSeekbarView(Context context) {
        super(context);
        init();
    }

    public FullScreenSeekbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullScreenSeekbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setEventListener(FullScreenPlayerSeekBarEventListener l) {
        mSeekBarEventListener = l;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The superclass places the children where the layout puts them, so the pointer is moved
        // back to mLastLeft afterwards.
        super.onLayout(changed, l, t, r, b);

        int top = mPointer.getTop();

        mPointer.layout(mLastLeft, top, mLastLeft + mPointer.getWidth(), top + mPointer.getHeight());
    }

    private void init() {
        // The context must be an Activity; any other context throws ClassCastException here.
        Activity act = (Activity) getContext();
        View parts = act.getLayoutInflater().inflate(R.layout.parts_full_screen_seek_bar, null);
        mPointer = (FullScreenSeekbarPointerView) parts.findViewById(R.id.FullScreenSeekbarPointer);
        mBar = (FullScreenSeekbarBarView) parts.findViewById(R.id.FullScreenSeekbarBar);
        mLeftTime = (TextView) parts.findViewById(R.id.FullScreenSeekbarLeft);
        mRightTime = (TextView) parts.findViewById(R.id.FullScreenSeekbarRight);

        addView(parts);

        // タッチ時の移動用
        mPointer.setOnTouchListener(new DragViewListener());
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Negative times are ignored. Example: duration 60000, millis 15000 gives ratio 0.25; with
     * getMax() 388 the left offset is ceil(97.0) = 97.
     */
    public void updatePointer(int millis) {
        if (millis >= 0) {
            float ratio = (float) millis / (float) mDuration;
            int left = (int) Math.ceil((float) getMax() * ratio);

            mLastLeft = pointerLimit(left);

            update(ratio);
        }
    }

    private void update(float ratio) {
        int top = mPointer.getTop();
        mPointer.layout(mLastLeft, top, mLastLeft + mPointer.getWidth(), top + mPointer.getHeight());

        mBar.setPosition(ratio);

        if (mDuration != 0) {
            // Example: duration 65500 and ratio 0.5 give 32750, cut to 32000, so the labels read
            // 32000 elapsed and 33500 remaining.
            int millis = (int) Math.floor((float) mDuration * ratio) / 1000 * 1000; // 秒単位の幅しか無いのでミリ秒は切り捨てる
            mLeftTime.setText(DateUtil.milliSecondsToFullScreenPlayerTime(millis));
            mRightTime.setText(DateUtil.milliSecondsToFullScreenPlayerTime(mDuration - millis));
        }
    }

    private int getMax() {
        // The furthest left the pointer may go: bar width minus pointer width, plus 4dp.
        return mBar.getWidth() - mPointer.getWidth() + App.dpToPx(4);
    }

    private int getLeft(int x) {
        // Adds the finger's movement since the last event to the pointer's current left edge.
        int left = mPointer.getLeft() + (x - mOldX);

        return pointerLimit(left);
    }

    private int pointerLimit(int left) {
        if (left < 0) {
            left = 0;
        } else if (getMax() < left) {
            left = getMax();
        }

        return left;
    }

    public class DragViewListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw coordinates are used because the pointer moves with the finger, so coordinates
            // relative to the view would shift during the drag.
            int action = event.getAction();
            int x = (int) event.getRawX();

            switch (action) {
                // Only moves change the position; a down event just records x, so the first move
                // measures from the touch-down point.
                case MotionEvent.ACTION_MOVE:
                    mLastLeft = getLeft(x);
                    // Example: offset 194 with getMax() 388 gives ratio 0.5, which also goes to
                    // the listener.
                    float ratio = (float) mLastLeft / (float) getMax();

                    update(ratio);

                    if (mSeekBarEventListener != null) {
                        mSeekBarEventListener.moveSeekBar(ratio);
                    }
                    break;
            }
            // Recorded for every action, including down and up.
            mOldX = x;

            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true;
        }
    }

    public interface FullScreenPlayerSeekBarEventListener {
        public void moveSeekBar(float ratio);
    }
}
