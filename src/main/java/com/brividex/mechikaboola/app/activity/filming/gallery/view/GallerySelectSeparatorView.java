/*
 * Drag handle that moves the activity's GallerySelectBase layout vertically through its top
 * margin; setTarget must run before any touch. A drag follows the finger and snaps to a top or
 * bottom stop near the ends. A tap that drifts no more than 3dp toggles between the two stops.
 */
package com.brividex.mechikaboola.app.activity.filming.gallery.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;

public class GallerySelectSeparatorView extends LinearLayout implements View.OnTouchListener
{
	private int   mCheckTopY= 0;
	private int   mCheckBottomY = 0;
	private int   mStartY   = 0;
	private int   mOldY     = 0;
	private boolean mIsClick = false;
	
	private LinearLayout mBaseLayout;
	private AQuery mBaseAq;
	
	public GallerySelectSeparatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mCheckTopY    = App.dpToPx(50);
		mCheckBottomY = App.dpToPx(50)*-1;
		
		View view = LayoutInflater.from(context).inflate(R.layout.parts_gallery_select_separator, this);
		
		view.findViewById(R.id.separatorArrow);
	}
	
	public void setTarget(Activity activity)
	{
		mBaseLayout = (LinearLayout)activity.findViewById(R.id.GallerySelectBase);
		mBaseAq = new AQuery(mBaseLayout);
		
		this.setOnTouchListener(this);
	}
	
	public void setDefaultPosition()
	{
		mBaseAq.margin(0, 0, 0, 0);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		int nowY  = (int)event.getRawY();
		int nextY = -1;
		
		switch( event.getAction() )
		{
			case MotionEvent.ACTION_DOWN:
				mIsClick = true;
				mStartY =  mBaseLayout.getTop(); 
				break;
			
			case MotionEvent.ACTION_UP:	
				if( mIsClick ) 
				{
					nextY = 0;
					// A base at 0 goes to the upper stop, where getTop() plus the base top equals
					// 30dp; any other position returns to 0.
					if( mBaseLayout.getTop() == 0 ) nextY = this.getTop()*-1 + App.dpToPx(30);
					mBaseAq.margin(0, App.pxToDp(nextY), 0, 0);
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				int mov = nowY - mOldY;
				
				int baseTop 	   = mBaseLayout.getTop() + mov;
				int separatorTop = this.getTop()        + baseTop;
				nextY = baseTop;
				
				// mStartY is the base top at ACTION_DOWN; once the base is more than 3dp from it,
				// the gesture counts as a drag.
				if( App.dpToPx(3) < Math.abs(mStartY - baseTop) ) 
				{
					mIsClick = false;
				}
				
				// Moving up with the separator above 50dp snaps to the upper stop; moving down
				// with the base top above -50dp snaps back to 0.
				if( mov < 0 && separatorTop < mCheckTopY	  ) 
				{
					nextY = this.getTop()*-1 + App.dpToPx(30);
				}
				
				if( 0 < mov && mCheckBottomY < baseTop ) 
				{
					nextY = 0;
				}
				
				mBaseAq.margin(0, App.pxToDp(nextY), 0, 0);
				break;
		}	
		
		mOldY = nowY;
		return true;
	}
}
