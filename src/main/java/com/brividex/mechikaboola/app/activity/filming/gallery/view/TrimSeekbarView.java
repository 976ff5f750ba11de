/*
 * Horizontal seek bar whose draggable pointer picks the start of a fixed-length cut inside a
 * video. The drag handler moves the pointer by the finger's travel, clamped to the bar, and maps
 * its left edge to a start time in milliseconds. It then updates the start and remaining-time
 * labels and tells the listener. onLayout reapplies the last left edge, so a relayout keeps the
 * pointer where it was dropped. Until reset and setCutSec are called, both lengths are 0, so every
 * position maps to start 0.
 */
package com.brividex.mechikaboola.app.activity.filming.gallery.view;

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
import com.brividex.mechikaboola.app.util.DateUtil;

public class TrimSeekbarView extends LinearLayout 
{
	private AQuery mAq;
	private LinearLayout mPointer;
	private View mBar;
	private TextView mStartTime;
	private TextView mEndTime;
	
	private int   mOldX 	 = 0;
	private int mLastLeft   = 0;
	private int mDuration   = 0;
	private int mCutSec     = 0;
	
	private boolean mIsMove = false;
	
	/**
	 * startMoveSeekBar fires once per drag, on its first move; moveMoveSeekBar fires on every move
	 * with the start time in ms.
	 */
	public interface TrimSeekBarEventListener
	{
		public void startMoveSeekBar();
		public void moveMoveSeekBar( long time );
	}
	private TrimSeekBarEventListener mSeekBarEventListener = null;
	public void setEventListener( TrimSeekBarEventListener eventListener ) {
		mSeekBarEventListener = eventListener; 
	}
	
	public TrimSeekbarView(Context context) {
		super(context);			
		init();
	}

	public TrimSeekbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	// 初期化
	private void init() 
	{
		LayoutInflater inflater = (LayoutInflater) App.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout main = (LinearLayout) inflater.inflate(R.layout.parts_trim_seekbar, this, false);
		this.addView(main);
		
		// getContext() must be an Activity, or this cast throws.
		mAq = new AQuery((Activity)getContext(), main);
		mPointer   = (LinearLayout) mAq.find(R.id.TrimSeekbarPointer).getView();
		mStartTime = mAq.find(R.id.TrimSeekbarStartTime).text("0:00").getTextView();
		mEndTime   = mAq.find(R.id.TrimSeekbarEndTime).text("0:00").getTextView();
		mBar       = mAq.find(R.id.TrimSeekbarBar).getView();

		mPointer.setOnTouchListener(new DragViewListener());
	}
	
	public void setCutSec( int cutSec )
	{
		mAq.find(R.id.TrimSeekbarPointerTxt).text(cutSec+"sec");
		mCutSec=cutSec*1000;
	}
	
	// ドラッグ処理
	public class DragViewListener implements OnTouchListener 
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
        	int nowX = (int) event.getRawX();
        	switch( event.getAction() )
        	{
        		case MotionEvent.ACTION_DOWN: 
        			mPointer.setPressed(true);
        			mIsMove = false;
        			break;
        			
        		case MotionEvent.ACTION_UP: 
        			mPointer.setPressed(false);
        			mIsMove = false;
        			break;
        			
        		case MotionEvent.ACTION_MOVE:
        			if( ! mIsMove && mSeekBarEventListener != null ) mSeekBarEventListener.startMoveSeekBar();
        			mIsMove = true;
        			
        			// The pointer is placed with layout() directly, so the parent's next layout
        			// pass would move it back; mLastLeft keeps the value that onLayout restores.
        			mLastLeft = this.getLeft(nowX);
        			int top = mPointer.getTop();
        			mPointer.layout(mLastLeft, top, mLastLeft + mPointer.getWidth(), top + mPointer.getHeight());
        		
        			long time = this.getTime();
        			if( mIsMove && mSeekBarEventListener != null ) mSeekBarEventListener.moveMoveSeekBar( time );
        			break;
        	}
        	
        	mOldX = nowX;
        	
        	return true;
        }
        
        /**
         * Adds the finger's travel since the previous event, then clamps the result to
         * 0..getMax().
         */
        private int getLeft(int nowX)
        {
			int left = mPointer.getLeft() + (nowX - mOldX);

			if      ( left  < 0     ) left = 0;
			else if ( getMax()<left ) left = getMax();
			
			return left;
        }
        /**
         * Takes the left edge as a fraction of the travel and multiplies it by the time left for
         * the start. E.g. max 450px, left 225px, a 60000 ms video and a 15000 ms cut give start
         * 22500 ms and an end label of 37500 ms. A cut longer than the video gives a negative
         * product, which is clamped to 0.
         */
        private long getTime()
        {
        	float moveDegree = (float)mPointer.getLeft()/getMax();
        	
        	long sTime = (long)((mDuration-mCutSec)*moveDegree);
        	if( sTime < 0 ) sTime = 0;
        	        	
        	mStartTime.setText(DateUtil.milliSecondsToTime((int)sTime));
        	mEndTime.setText(DateUtil.milliSecondsToTime(mDuration-(int)sTime));
        	
        	return sTime;
        }
    }
	
    public void reset(int duration)
    {
    	mDuration = duration;
    	
    	// mLastLeft goes to 0, but the pointer only moves there on the next layout.
    	mLastLeft=0;
        mStartTime.setText("0:00");
        mEndTime.setText(DateUtil.milliSecondsToTime(duration));
    }
    
	// 起動時の位置を決める
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)  
    {
        super.onLayout(changed, l, t, r, b);
        
        int top = mPointer.getTop();
        mPointer.layout(mLastLeft, top, mLastLeft + mPointer.getWidth(), top + mPointer.getHeight());
    }
    
    private int getMax()
    {
    	// Range of the pointer's left edge, so its right edge never passes the end of the bar.
    	return mBar.getWidth() - mPointer.getWidth(); 
    }
}
