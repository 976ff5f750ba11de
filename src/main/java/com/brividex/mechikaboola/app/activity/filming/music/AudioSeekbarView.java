/*
 * Horizontal trimming bar whose draggable pointer picks the start offset of an audio clip. A touch
 * listener on the pointer moves it by the raw-x change between events, keeps it inside the bar,
 * and turns its left edge into a millisecond offset shown in the two time labels. The listener
 * given to setEventListener is told when a drag begins and gets the chosen offset when the finger
 * lifts. The play and stop icons both call its clickPointer. reset and setCutSec supply the track
 * duration and clip length the offset math uses, and onLayout puts back the remembered left edge.
 */
package com.brividex.mechikaboola.app.activity.filming.music;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.ui.Icon;
import com.brividex.mechikaboola.app.util.DateUtil;

public class AudioSeekbarView extends LinearLayout {
	
	/**
	 * Raw screen x of the previous touch event; each move shifts the pointer by the difference
	 * from this value.
	 */
	private int mOldX = 0;
	/**
	 * Pointer left edge in pixels, kept so onLayout can restore it; reset sets it back to 0.
	 */
	private int mLastLeft = 0;
	private int mDuration = 0;
	/**
	 * Clip length in milliseconds; the pointer's range maps onto the duration minus this value.
	 */
	private int mCutSec = 0;
	/**
	 * Becomes true on the first move of a gesture, so a plain tap does not report a new start.
	 */
	private boolean mIsMove = false;
	private LinearLayout mPointer;
	private Icon mPlayButton;
	private Icon mStopButton;
	private View mBar;
	private TextView mStartTime;
	private TextView mEndTime;
	private AQuery mAq;
	
	public interface AudioSeekBarEventListener {
        void startMoveSeekBar();
        void stopMoveSeekBar(long start);
        void clickPointer();
    }
	
	private AudioSeekBarEventListener mSeekBarEventListener = null;
	
	public void setEventListener(AudioSeekBarEventListener listener) {
        this.mSeekBarEventListener = listener;
        
        // The play and stop icons share one action, so the listener decides whether to play or
        // pause.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSeekBarEventListener.clickPointer();
			}
		});
        
        mStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSeekBarEventListener.clickPointer();
			}
		});
    }
	
	public AudioSeekbarView(Context context) {
		super(context);
		init();
    }
	
	public AudioSeekbarView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
    }
	
	private void init() {
		// Inflated with this view as parent for layout params but not attached, then added below
		// as the single child.
		LinearLayout main = (LinearLayout)((LayoutInflater)(App.context).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.parts_audio_seekbar, this, false);
		this.addView(main);
		
		// The cast requires the view's context to be an Activity.
		mAq = new AQuery((Activity)getContext(), main);
		mPointer = (LinearLayout) mAq.find(R.id.AudioSeekbarPointer).getView();
		mPlayButton = (Icon) mAq.find(R.id.AudioSeekbarPlayButton).getView();
		mStopButton = (Icon) mAq.find(R.id.AudioSeekbarStopButton).getView();
		mStartTime = mAq.find(R.id.AudioSeekbarStartTime).text("0:00").getTextView();
		mEndTime = mAq.find(R.id.AudioSeekbarEndTime).text("0:00").getTextView();
		mBar =  mAq.find(R.id.AudioSeekbarBar).getView();
		mPointer.setOnTouchListener(new DragViewListener());
    }
	
	public void setCutSec(int sec) {
		mAq.find(R.id.AudioSeekbarPointerTxt).text(sec + "sec");
		// Stored in milliseconds, e.g. 15 becomes 15000.
		mCutSec = sec * 1000;
	}
	
	/**
	 * Takes a new track's length in milliseconds, puts the remembered pointer position back to 0
	 * and shows the whole length as time remaining; the pointer itself moves on the next layout
	 * pass.
	 */
	public void reset(int duration) {
		mDuration = duration;
		mLastLeft = 0;
		mStartTime.setText("0:00");
		mEndTime.setText(DateUtil.milliSecondsToTime(duration));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// After the normal layout the pointer is placed back at mLastLeft, otherwise a layout pass
		// would return it to where its layout puts it.
		super.onLayout(changed, l, t, r, b);
		
		int top = mPointer.getTop();
		mPointer.layout(mLastLeft, top, (mLastLeft + mPointer.getWidth()), (top + mPointer.getHeight()));
	}
	
	public void setPlay() {
		mPlayButton.setVisibility(View.GONE);
		mStopButton.setVisibility(View.VISIBLE);
	}
	
	public void setStop() {
		mPlayButton.setVisibility(View.VISIBLE);
		mStopButton.setVisibility(View.GONE);
	}
	
	/**
	 * Largest left edge that keeps the pointer inside the bar, e.g. a 600 px bar and a 40 px
	 * pointer give 560.
	 */
	private int getMax() {
		return mBar.getWidth() - mPointer.getWidth();
	}
	
	public class DragViewListener implements OnTouchListener {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Raw coordinates are used because the pointer moves under the finger, which would
			// skew view-relative x.
			int x = (int)event.getRawX();
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPointer.setPressed(true);
					mIsMove = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// startMoveSeekBar fires only on the first move of each gesture.
					if (! mIsMove) {
						if (mSeekBarEventListener != null) {
							mSeekBarEventListener.startMoveSeekBar();
						}
					}
					
					mIsMove = true;
					mLastLeft = getLeft(x);
					
					int top = mPointer.getTop();
					mPointer.layout(mLastLeft, top, mLastLeft + mPointer.getWidth(), top + mPointer.getHeight());
					getTime();
					break;
				case MotionEvent.ACTION_UP:
					mPointer.setPressed(false);
					
					if (mIsMove && mSeekBarEventListener != null) {
						mSeekBarEventListener.stopMoveSeekBar(getTime());
					}
					
					mIsMove = false;
					break;
			}
			
			// Updated on every action, including down, so the first move measures from the
			// touch-down point.
			mOldX = x;
            return true;
		}
		
		/**
		 * Maps the pointer's left edge to a start offset: its fraction of getMax times the
		 * duration minus the clip length, so the clip ends inside the track. E.g. left 280 of max
		 * 560, a 60000 ms track and a 15000 ms clip give 0.5 × 45000 = 22500 ms. Both labels are
		 * updated, the end label showing the time after the offset.
		 */
		private long getTime() {
			float position  = (float)mPointer.getLeft() / (float)getMax(); 
			long time = (long)((float)(mDuration - mCutSec) * position);
			// A clip longer than the track makes the span negative, so the offset is floored at 0.
			if (time < 0) time = 0;
			mStartTime.setText(DateUtil.milliSecondsToTime((int)time));
			mEndTime.setText(DateUtil.milliSecondsToTime(mDuration - (int)time));
			return time;
		}
		
		/**
		 * New left edge is the current one plus the finger's movement since the last event,
		 * clamped to 0 through getMax.
		 */
		private int getLeft(int nowX) {
			int left = mPointer.getLeft() + (nowX - mOldX);
			if (left < 0) {
				left = 0;
			} else {
				int max = getMax();
				if (max < left) left = max;
			}
			return left;
		}
	}
}
