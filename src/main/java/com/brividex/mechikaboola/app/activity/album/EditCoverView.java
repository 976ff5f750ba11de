/*
 * Shows a bitmap through an image matrix, with one-finger panning and two-finger pinch zooming. It
 * keeps two pairs of matrices, one for the cover step and one for the thumbnail step, and mIsThum
 * selects the active pair. In each pair, the base matrix is a snapshot taken when a gesture starts
 * and the img matrix is the one drawn. Each move or scale event rebuilds img from base plus the
 * gesture so far. next() seeds the thumbnail pair from the cover pair. back() shows the cover
 * matrix again as it was left. getDispImage renders the view as it currently looks.
 */
package com.brividex.mechikaboola.app.activity.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

// 画像表示・編集系
public class EditCoverView extends ImageView {
	// Const
	private static final int TOUCH_NONE   = 0;
	/**
	 * mTouchMode moves from NONE to SINGLE on the first finger down, and from any mode to MULTI
	 * when a pinch begins.
	 */
	private static final int TOUCH_SINGLE = 1;
	private static final int TOUCH_MULTI  = 2;

	/**
	 * Fed only events with two or more pointers, so a single finger never starts a scale.
	 */
	private ScaleGestureDetector mGestureDetector;

	// Config
	private boolean mIsThum = false;
	private int     mTouchMode  = TOUCH_NONE;

	/**
	 * Base matrices hold the image position at the start of the current gesture; img matrices are
	 * what is drawn.
	 */
	private Matrix  mBaseCoverMatrix = new Matrix();
	private Matrix  mImgCoverMatrix  = new Matrix();
	private Matrix  mBaseThumMatrix  = new Matrix();
	private Matrix  mImgThumMatrix   = new Matrix();
	/**
	 * Where the current drag started; move deltas are measured from this point.
	 */
	private PointF  mPoint = new PointF();           // ドラッグ開始点

	public EditCoverView(Context context) {
		super(context);
		init(context);
	}

	public EditCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EditCoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(ImageTouchListener);
		mGestureDetector = new ScaleGestureDetector(context, SimpleListener);
	}

	public void setImageBitmap(Bitmap bmp, int screenW, int screenH) {
		setImageBitmap(bmp);
		// Centres the bitmap. The division is done on ints, so odd gaps round toward zero: screen
		// 1080 and bitmap 801 give 139. A bitmap larger than the screen gives a negative offset.
		float dx = (screenW - bmp.getWidth())  / 2;
		float dy = (screenH - bmp.getHeight()) / 2;
		currentImgMatrix().setTranslate(dx,dy);
		currentBaseMatrix().setTranslate(dx,dy);
		setImageMatrix(mImgCoverMatrix);
		invalidate();
	}

	/**
	 * Cover matrices keep their last pan and zoom. Thumbnail matrices stay as they are until the
	 * next call to next() replaces them.
	 */
	public void back() {
		mIsThum = false;
		setImageMatrix(mImgCoverMatrix);
		invalidate();
	}

	public void next() {
		mIsThum =true;
		// New copies, so thumbnail edits start from the cover framing without changing the cover
		// matrices.
		mBaseThumMatrix = new Matrix(mBaseCoverMatrix);
		mImgThumMatrix  = new Matrix(mImgCoverMatrix);
		setImageMatrix(mImgThumMatrix);
		invalidate();
	}

	public Bitmap getDispImage() {
		// Destroying before building forces a fresh capture of the current matrix. The bitmap has
		// the view's size, including any area outside the image.
		setDrawingCacheEnabled(true);
		destroyDrawingCache();
		buildDrawingCache();
		return getDrawingCache();
	}

	private Matrix currentBaseMatrix() {
		return mIsThum ? mBaseThumMatrix : mBaseCoverMatrix;
	}

	private Matrix currentImgMatrix() {
		return mIsThum ? mImgThumMatrix : mImgCoverMatrix;
	}

	OnTouchListener ImageTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The mask removes the pointer index bits, so pointer down and pointer up events match
			// the cases below.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			int count = event.getPointerCount();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A drag starts only from idle, so a finger landing during a pinch does not start
				// a drag.
				if (mTouchMode == TOUCH_NONE && count == 1) {
					mPoint.set(event.getX(), event.getY());
					// Snapshots the current position as the base that move deltas are applied to.
					currentBaseMatrix().set(currentImgMatrix());
					mTouchMode = TOUCH_SINGLE;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// After a pinch, the mode is already NONE from onScaleEnd, so lifting the last
				// finger changes nothing here.
				if (mTouchMode == TOUCH_SINGLE) {
					mTouchMode = TOUCH_NONE;
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// When the dragging finger lifts first, the drag goes on from the finger left.
				if (mTouchMode == TOUCH_SINGLE && event.getActionIndex() == 0) {
					// Moves the start point and base to the remaining finger and current position,
					// so the image does not jump.
					mPoint.set(event.getX(1), event.getY(1));
					currentBaseMatrix().set(currentImgMatrix());
				}
				break;
	 
			case MotionEvent.ACTION_MOVE:
				if (mTouchMode == TOUCH_SINGLE) {
					// Rebuilds from base on each move, so deltas don't add up: start (100,100) and
					// a finger at (130,90) gives a translation of (30,-10) from base.
					currentImgMatrix().set(currentBaseMatrix());
					currentImgMatrix().postTranslate(event.getX() - mPoint.x, event.getY() - mPoint.y);
				}
				break;
			} 
			// Runs after the switch, so a pinch overrides any drag change made for this event.
			if (count >= 2) {
				mGestureDetector.onTouchEvent(event);
			}
			// Applied on every event, even those that changed nothing.
			setImageMatrix(currentImgMatrix());
			return true;
		}
	};

	private ScaleGestureDetector.SimpleOnScaleGestureListener SimpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Resets to the gesture-start base, then scales about the fingers' focus point.
			currentImgMatrix().set(currentBaseMatrix());
			currentImgMatrix().postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return super.onScale(detector);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			currentBaseMatrix().set(currentImgMatrix());
			// While in MULTI, ACTION_MOVE does not pan, so panning and scaling do not fight.
			mTouchMode = TOUCH_MULTI;
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// A remaining finger does not resume panning; a new ACTION_DOWN is needed to start a
			// drag.
			mTouchMode = TOUCH_NONE;
			super.onScaleEnd(detector);
		}
	};
}
