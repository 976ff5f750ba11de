/*
 * Shows scene thumbnails in a four-column grid drawn over a bitmap of numbered cells, and lets the
 * user reorder them by press-and-hold dragging or delete one by tapping the top-left corner of its
 * tile. Child 0 is the background image, and each later child i is a scene tile placed in cell
 * i-1. A touch-down picks a candidate tile; moves that stay on it for 150 ms start a drag; each
 * move then re-targets and shifts the other tiles with animations; release either reorders or runs
 * the delete hit test. Reorders and confirmed deletions are written to the Filming object and
 * reported to the PreviewActivity.
 */
package com.brividex.mechikaboola.app.activity.filming.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.ui.CommonDialogFragment;
import com.brividex.mechikaboola.app.ui.CommonDialogListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * DnD可能なGridView
 */
public class SortableGridView extends RelativeLayout implements View.OnTouchListener, CommonDialogListener {

	////////////////////////////////////////
	// クラス変数
	private Activity 		 mActivity;
	private AQuery    		 mAq;

	/**
	 * Margin around the whole grid, one tenth of a column width, recomputed on every onLayout.
	 */
	private int mOuterPadding;
	/**
	 * Guards init so the background and the tiles are added only once.
	 */
	public boolean  isAlreadyInit = false;

	/**
	 * Inset of each thumbnail inside its cell; getColOrRowFromPosition also treats this band at
	 * each cell edge as outside the cell.
	 */
	private int mScenePadding = App.dpToPx(15);

	/**
	 * The column count is fixed; the row count is derived from the cut count in init.
	 */
	private int mColNum 	= 4;
	private int mRowNum 	= 0;
	private int mCutNum;
	/**
	 * Side length of one square cell, set in onLayout from the view width.
	 */
	private int mChildSize;
	/**
	 * Width and height of the top-left zone of a cell that counts as a delete tap.
	 */
	private int mDelArea;
	/**
	 * Child index waiting for the delete dialog's answer; -1 when none is pending.
	 */
	private int mDelIndex		= -1;
	/**
	 * Kept so clean can recycle the background bitmap.
	 */
	private Bitmap mGridBmp;

	/**
	 * One wobble rotation, created lazily and shared by every idle tile.
	 */
	private RotateAnimation mPuruAnim;

	/**
	 * Child index currently being dragged, or -1.
	 */
	private int mDragged = -1;
	/**
	 * Per child, the slot that animateGap last moved it to, or -1 when it still sits in its own
	 * slot.
	 */
	private ArrayList<Integer> mNewPositions = new ArrayList<Integer>();

	/**
	 * Candidate tile for a drag and the time accumulated on it; a drag starts once 150 ms have
	 * been spent over the same cell.
	 */
	private int mDragCheckIndex = -1;
	private long mDragCheckTime = 0;
	private long mDragCheckLastTime = 0;

	/**
	 * Position of the previous touch event and the last valid drop target seen during a drag.
	 */
	private int mLastX 		= -1;
	private int mLastY 		= -1;
	private int mLastTarget = -1;


	public Filming mFilming;

	////////////////////////////////////////
	// コンストラクタ
	public SortableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Needed so getChildDrawingOrder is consulted and the dragged tile can be drawn on top.
		setChildrenDrawingOrderEnabled(true);
		setOnTouchListener(this);
	}

	////////////////////////////////////////
	// Overrideメソッド(protected/publick)

	 public void init(
	    		Activity activity,
	    		Filming filming){

		 if(!isAlreadyInit){
			 mActivity = activity;
			 mFilming  = filming;

			 mCutNum   = filming.getCut();
			 // Rows round up; for example, 10 cuts over 4 columns gives ceil(2.5) = 3 rows.
			 mRowNum   = (int)Math.ceil((double)mCutNum / (double)mColNum);
			 mDelArea  = mChildSize / 2;

			 // The background is added before the tiles so that it becomes child 0 and the tiles
			 // become children 1..n.
			 addView(drawGridWithNumber());
			 setScenes();
			 isAlreadyInit = true;
		 }
	 }

	 public void updateData(Filming filming){
		 mFilming = filming;
	 }

	 public void updateDataWithClear(Filming filming){
		 mFilming = filming;
		 // Removes children from the last one down to index 1, leaving only the background, which
		 // refreshGrid then redraws from the new Filming.
		 int last = getChildCount() - 1;
		 for (int i=last; i>0; i--){
			 removeViewAt(i);
		 }
		 refreshGrid();
	 }

	public void clean(){
		mGridBmp.recycle();
		mGridBmp = null;
		removeAllViews();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Example: a width of 400 gives a margin of 400/4/10 = 10 and a cell size of (400-20)/4 =
		// 95.
		mOuterPadding = (r - l) / mColNum / 10;
		mChildSize = ((r - l) - (mOuterPadding * 2)) / mColNum;
		int childNum = getChildCount();

		if (childNum != 0){
			// The background spans every row and column plus the margin on both sides.
			int w = mChildSize * mColNum + (mOuterPadding * 2);
			int h = mRowNum * mChildSize + (mOuterPadding * 2);
			getChildAt(0).layout(0, 0, w, h);
		}

        for (int i=1; i<childNum; i++) {
            // The dragged child follows the finger in dragAction, so layout passes must not snap
            // it back to its slot.
            if (i != mDragged){
            	Point xy = getPosition(i);
                getChildAt(i).layout(xy.x, xy.y, xy.x + mChildSize, xy.y + mChildSize);
            }
        }
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
        // Moves the dragged child to the last drawing position and shifts the later ones forward;
        // with 5 children and child 2 dragged, the order is 0, 1, 3, 4, 2.
        if (mDragged == -1)
            return i;
        else if (i == childCount - 1)
            return mDragged;
        else if (i >= mDragged)
            return i + 1;
        return i;
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		// Adds a slot entry for every child added, so that animateGap can look up the child by
		// index.
		mNewPositions.add(-1);
	}

	@Override
	public void removeViewAt(int index) {
		// Stops the child's animation before removing it, and drops its slot entry at the same
		// index.
		getChildAt(index).setAnimation(null);
		super.removeViewAt(index);
		mNewPositions.remove(index);
	}

	////////////////////////////////////////
	// private関数

	private void setScenes(){
        // Thumbnails fill the cell minus mScenePadding on each side; the delete button is 36% of a
        // cell.
        int thumSize = mChildSize - (mScenePadding * 2);
        FrameLayout.LayoutParams lp
        = new FrameLayout.LayoutParams(thumSize, thumSize);
        lp.setMargins(mScenePadding, mScenePadding, mScenePadding, mScenePadding);
        lp.gravity = Gravity.TOP;

		int sceneNum = mFilming.getScenesCount();

        int delBtnSize = (int)(mChildSize * 0.36d);
		for (int i=0; i<sceneNum; i++){
			// Each tile is inflated from the same layout, given the scene's thumbnail, started
			// wobbling and appended as the next child.
			View layout = mActivity.getLayoutInflater().inflate(R.layout.parts_preview_base_grid, null);
			mAq = new AQuery(mActivity, layout);
	        mAq.find(R.id.SortableGridViewImageView).image(mFilming.getSceneThumFile(i), thumSize).width(thumSize, false).height(thumSize, false).getImageView().setLayoutParams(lp);
	        mAq.find(R.id.SortableGridViewDel).width(delBtnSize, false).height(delBtnSize, false);
			animateChild(layout);
	        addView(layout);
		}
	}

	/**
	 * indexからグリッド上の位置(child自身の左上)を計算する
	 *
	 * @param index
	 * @return
	 */
    private Point getPosition(int index) {
        // Child indexes start at 1, so with 4 columns child 1 is at column 0, row 0, and child 5
        // is at column 0, row 1.
        int col = (index - 1) % mColNum;
        int row = (index - 1) / mColNum;
        return new Point(mChildSize * col + mOuterPadding, mChildSize * row + mOuterPadding);
    }


    private int getIndexFromPosition(int x, int y){
    	int col = getColOrRowFromPosition(x);
    	int row = getColOrRowFromPosition(y);

    	if (col == -1 || row == -1){
    		return -1;
    	}

    	// Converts the cell to a child index by adding 1. It rejects only cells past the child
    	// count, so it can return a slot after the last tile, and callers bound the result.
    	int index = col + mColNum * row;
    	return (index > getChildCount()) ? -1 : index + 1;
    }

    private int getColOrRowFromPosition(int pos){
    	int i = 0;
    	// Steps one cell at a time until the position falls inside a cell's inner band. With a
    	// cell size of 100 and a padding of 15, 130 maps to cell 1, while 110 falls in the edge
    	// band and gives -1. Zero or negative input gives -1.
    	while (pos > 0){
	    	if (mScenePadding < pos && pos < mChildSize - mScenePadding){
	    		return i;
	    	}
	    	pos -= mChildSize;
	    	i++;
    	}
    	return -1;
    }

    ////////////////////////////////////////
    // タッチイベント処理

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        int lastX = (int)event.getX();
        int lastY = (int)event.getY();

        // The action is masked so that pointer-index bits do not hide the action type.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastX = lastX;
                mLastY = lastY;
                checkDraggedDown();
                break;

            case MotionEvent.ACTION_MOVE:
                if (mDragged == -1)
                	checkDraggedMove();
                else
                    dragAction(lastX, lastY);
                // checkDraggedMove reads mLastX and mLastY before this update, so it tests the
                // previous event's point.
                mLastX = lastX;
                mLastY = lastY;
                break;

            case MotionEvent.ACTION_UP:
            	// Any unfinished press-and-hold is cancelled on release.
            	mDragCheckIndex = -1;
            	mDragCheckTime 	= 0;

                // A release without a drag counts as a tap and is checked against the delete
                // zones.
                if (mDragged != -1)
                    finishDragged();
                else checkDel(lastX, lastY);

                break;
        }

        // Returns true while a drag or a drag candidate exists, so the listener reports these
        // events as consumed.
        return mDragged != -1 || mDragCheckIndex != -1;
    }

    private void checkDraggedDown(){
    	mDragCheckIndex = -1;
    	mDragCheckTime 	= 0;

    	// Only the background is present, so there is nothing to drag.
    	if (getChildCount() == 1){
    		return;
    	}

    	int index = getIndexFromPosition(mLastX, mLastY);
    	// The touch must land inside an existing tile, not on a margin, a cell edge or an empty
    	// cell.
    	if (index == -1 || index >= getChildCount() || index == mDragCheckIndex){
    		return;
    	}

    	mDragCheckIndex 	= index;
    	mDragCheckTime 		= 0;
    	// Starts timing from the touch-down.
    	mDragCheckLastTime 	= System.currentTimeMillis();
    }

    private void checkDraggedMove(){
    	int index = getIndexFromPosition(mLastX, mLastY);
    	long now = System.currentTimeMillis();
    	// Time spent outside the candidate cell is not counted, but the accumulated time is kept.
    	// For example, 100 ms, then leaving the cell, then 60 ms back on it reaches 160 ms and
    	// starts the drag.
    	if (index != mDragCheckIndex){
    		mDragCheckLastTime = now;
    		return;
    	}

    	mDragCheckTime += now - mDragCheckLastTime;
    	mDragCheckLastTime = now;

    	// After this, mDragged is set and later moves go to dragAction instead.
    	if (mDragCheckTime >= 150){
    		mDragged = index;
    		animateDragged();
    		((PreviewActivity)mActivity).setEnableScrollView(false);
    	}
    }
    private void checkDel(int x, int y){
    	int index = getDelIndexFromPosition(x, y);
    	if (index != -1){
    		delOne(index);
    	}
    }

    private void dragAction(int x, int y) {
        //移動
    	int halfSize = mChildSize / 2;
        // Centres the dragged tile under the finger; onLayout skips this child so it stays there.
        getChildAt(mDragged).layout(x - halfSize, y - halfSize, x + halfSize, y + halfSize);

        //アニメーション
        int target = getIndexFromPosition(x, y);
        // Only a change to a valid cell re-targets, so releasing over a gap still drops the tile
        // on the last valid target.
        if (mLastTarget != target){
        	if (target != -1){
        		animateGap(target);
	            mLastTarget = target;
        	}
        }
    }

    private void finishDragged(){
    	// Replaces the enlarged, faded drag animation with the normal wobble.
    	View v = getChildAt(mDragged);
    	v.clearAnimation();
    	animateChild(v);

        if (mLastTarget != -1){
        	// Clamps a drop past the last tile to the last tile; with 5 scenes, a drop on slot 7
        	// becomes slot 5.
        	if (mFilming.getScenesCount() < mLastTarget){
        		mLastTarget = mFilming.getScenesCount();
        	}
            reorderChildren();
        } else{
        	// No valid target was reached, so the tile snaps back to its own cell.
        	Point xy = getPosition(mDragged);
            v.layout(xy.x, xy.y, xy.x + mChildSize, xy.y + mChildSize);
        }

        // Clears the drag state so the next gesture starts fresh.
        mLastTarget = -1;
        mDragged = -1;
        ((PreviewActivity)mActivity).setEnableScrollView(true);
    }

    /**
     * ドラッグした子を目標位置へ移動し、子を並べ直す
     */
    @SuppressLint("WrongCall")
	protected void reorderChildren()
    {
    	//子供のリストを作成＆並び替え
    	mFilming.changeOrder(mLastTarget - 1, mDragged - 1);
    	// Collects every child, including the background, with its animation cleared, before they
    	// are all removed and added back in the new order.
    	ArrayList<View> children = new ArrayList<View>();
        for (int i=0; i<getChildCount(); i++){
            getChildAt(i).clearAnimation();
            children.add(getChildAt(i));
        }
        removeAllViews();

        // Moves the dragged view by adjacent swaps so each tile in between shifts one place. For
        // example, dragged 2 with target 4 swaps 2↔3, then 3↔4, giving the order 1, 3, 4, 2.
        while(mDragged != mLastTarget)
        	if (mLastTarget == children.size()){
                children.add(children.remove(mDragged));
                mDragged = mLastTarget;
        	} else if (mDragged < mLastTarget){
                Collections.swap(children, mDragged, mDragged+1);
                mDragged = mDragged + 1;
        	} else if (mDragged > mLastTarget){
                Collections.swap(children, mDragged, mDragged-1);
                mDragged = mDragged - 1;
        	}

        //子供を再追加
        for (int i=0; i<children.size(); i++){
            // Resets the slot entry so later gap animations start from the tile's real cell.
            mNewPositions.set(i, -1);
            View v = children.get(i);
            // Index 0 is the background and does not wobble.
            if (i != 0) animateChild(v);
            addView(v);
        }

        // Calls onLayout directly so the tiles are placed right away in their new cells.
        onLayout(true, this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
        ((PreviewActivity)mActivity).updateFromSortableGrid(mFilming);
    }

    private void delOne(int index){
    	// Kept for onDialogLeftClick, which runs after the user answers the dialog.
    	mDelIndex = index;
        String askStr    = mActivity.getString(R.string.AlertDelFileMessage);
        String cancelStr = mActivity.getString(R.string.CmnCancel);
        String delStr = mActivity.getString(R.string.CmnDelete);

        CommonDialogFragment dialog
	        = CommonDialogFragment.newInstance(askStr, CommonDialogFragment.DOUBLE, false, delStr, cancelStr);
	    dialog.show(((PreviewActivity)mActivity).getSupportFragmentManager(),"common2");
	    // The listener is set after show, so this view receives the button callbacks.
	    dialog.setCommonDialogListener(this);
    }
    public int getDelIndexFromPosition(int x, int y){
    	int col = getDelColOrRowFromPosition(x);
    	int row = getDelColOrRowFromPosition(y);

    	if (col == -1 || row == -1){
    		return -1;
    	}

    	// Valid only for a cell that holds a tile. With 5 tiles (6 children), cell 4 returns child
    	// 5 and cell 5 returns -1.
    	int index = col + mColNum * row;
    	return (index < getChildCount() - 1) ? index + 1 : -1;
    }
    protected int getDelColOrRowFromPosition(int pos){
    	int i = 0;
    	// Only the first mDelArea pixels of each cell count. With a cell of 100 and an area of 50,
    	// 130 hits cell 1 and 160 gives -1.
    	while (pos > 0){
	    	if (pos < mDelArea){
	    		return i;
	    	}
	    	pos -= mChildSize;
	    	i++;
    	}
    	return -1;
    }

    @Override
	public void onDialogLeftClick(CommonDialogFragment dialog) {
		// Excludes both "nothing pending" (-1) and the background at 0.
		if (mDelIndex > 0){
			// The scene index is the child index minus 1. After removal, refreshGrid redraws the
			// background so the highlighted cell moves.
			mFilming.delScene(mDelIndex -1);
			removeViewAt(mDelIndex);
			refreshGrid();
			((PreviewActivity)mActivity).updateFromSortableGrid(mFilming);
		}
		mDelIndex = -1;
	}

	@Override
	public void onDialogRightClick(CommonDialogFragment dialog) {
		mDelIndex = -1;
	}

	@SuppressLint("WrongCall")
	private void refreshGrid(){
    	// Keeps the tiles with their animations cleared, swaps in a freshly drawn background at
    	// index 0 and re-adds the tiles from index 1 with the wobble.
    	ArrayList<View> children = new ArrayList<View>();
        for (int i=0; i<getChildCount(); i++){
        	View v = getChildAt(i);
        	v.setAnimation(null);
            children.add(v);
        }

        removeAllViews();

        addView(drawGridWithNumber());
        for (int i=1; i<children.size(); i++){
            View v = children.get(i);
            animateChild(v);
            addView(v);
        }

        onLayout(true, this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
    }

	private ImageView drawGridWithNumber(){
        // The bitmap covers every row and column plus the margin; the RGB_565 format has no alpha,
        // so it is filled white first.
        int addPadding   = mOuterPadding * 2;
        int w = mChildSize * mColNum;
		int h = mRowNum * mChildSize;
        mGridBmp = Bitmap.createBitmap(w + addPadding, h + addPadding, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(mGridBmp);
        Paint  paint  = new Paint();
        paint.setStrokeWidth((float)1.0d);

        int i;

        //背景
        paint.setColor(Color.rgb(255, 255, 255));
        canvas.drawRect(new Rect(0, 0, w + addPadding, h + addPadding), paint);

        // 8. DRAW GRID
    	paint.setColor(Color.rgb(200, 200, 200));
		for (i=0; i<=mColNum; i++) {
			int pos = mChildSize * i + mOuterPadding;
			float over = (i == mColNum) ? paint.getStrokeWidth() : 0;
			float last =  ((mCutNum % mColNum) < i && (mCutNum % mColNum) != 0) ?  mChildSize : 0;
	        canvas.drawLine(pos - over, mOuterPadding, pos - over, h - last + mOuterPadding, paint); // Vertical lines
		}
		// The top line is shortened when there are fewer cuts than columns; 3 cuts drop one cell.
		// The bottom line of a partial row is shortened to its filled cells; 10 cuts keep 2 cells.
		for (i=0; i<=mRowNum + 1; i++) {
			int pos = mChildSize * i + mOuterPadding;
			float over = (i == mRowNum) ? paint.getStrokeWidth() : 0;
			float last = (i == 0         && mCutNum < mColNum) ?  (mColNum - mCutNum) * mChildSize : 0;
			if (i == mRowNum     &&    (mCutNum % mColNum) != 0) last = (mColNum - (mCutNum % mColNum)) * mChildSize;
	        canvas.drawLine(mOuterPadding, pos - over, w - last + mOuterPadding, pos - over, paint); // Horizontal lines
		}

        // 9. DRAW NUMBERS
        paint.setTextSize(48.0f);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.rgb(230, 230, 230));
        // Numbers run row by row from 1 up to mCutNum; the labelled break leaves both loops at
        // once. The baseline sits a tenth of a cell below the centre.
        int num = 1;
        numbers:
        for(i=0; i<=mRowNum; i++)
            for(int col=0; col<mColNum; col++) {
                int x = mChildSize * col +  mChildSize / 2 +    mOuterPadding; // x value for number (changes for each column)
                int y = mChildSize * i  + (mChildSize / 2) + mOuterPadding + mChildSize / 10; // y value for number (changes for each row)
                canvas.drawText("" + num, x, y, paint); // draw the number
                num++;

            	if (mCutNum < num){
                    break numbers; // End loop
            	}
            }

      //現在選択枠を表示
        if(mFilming.getScenesCount() < mCutNum){
	        int lineWidth = 6;
	        // The border is inset by half its width so the 6-pixel stroke stays inside the cell.
	        int inset = lineWidth / 2;
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(lineWidth);
	        Resources res = getResources();
	        paint.setColor(res.getColor(R.color.Base));

	        int col = mOuterPadding + mChildSize * (mFilming.getScenesCount() % mColNum);
	        int row = mOuterPadding + mChildSize * (mFilming.getScenesCount() / mColNum);
	        canvas.drawRect(new Rect(col + inset, row + inset, col + mChildSize - inset, row + mChildSize - inset), paint);
        }

        ImageView v = new ImageView(App.context);
        v.setImageBitmap(mGridBmp);
        return v;
	}

	////////////////////////////////////////
    // アニメーション
    private void animateChild(View v){
    	// Rotates between -0.8 and 0.8 degrees about the cell centre, reversing every 70 ms
    	// without end. The pivot uses the cell size at first creation.
    	if (mPuruAnim == null){
	        mPuruAnim = new RotateAnimation(-0.8f, 0.8f, mChildSize / 2, mChildSize / 2);
	        mPuruAnim.setDuration(70);
	        mPuruAnim.setRepeatCount(TranslateAnimation.INFINITE);
	        mPuruAnim.setRepeatMode(TranslateAnimation.REVERSE);
	        mPuruAnim.setFillEnabled(true);
	        mPuruAnim.setFillAfter(true);
    	}
        v.clearAnimation();
        v.startAnimation(mPuruAnim);
    }

    private void animateDragged(){
    	View v = getChildAt(mDragged);

        AnimationSet animSet = new AnimationSet(true);
        // Grows from 0.667 to 1.2 about the centre and fades to half opacity; fill-after holds
        // this until finishDragged clears it.
        ScaleAnimation scale = new ScaleAnimation(0.667f, 1.2f, 0.667f, 1.2f, mChildSize / 2, mChildSize / 2);
        scale.setDuration(150);

        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
        alpha.setDuration(100);
        animSet.addAnimation(scale);
        animSet.addAnimation(alpha);
        animSet.setFillEnabled(true);
        animSet.setFillAfter(true);
        v.clearAnimation();
        v.startAnimation(animSet);
    }

    private void animateGap(int target) {
        for (int i=0; i<getChildCount(); i++){
            View v = getChildAt(i);
            if (i == mDragged) continue;

            int newPos = i;
            // Tiles between the dragged slot and the target shift by one toward the gap. Dragged 2
            // with target 4 moves children 3 and 4 to slots 2 and 3; dragged 4 with target 2 moves
            // 2 and 3 to 3 and 4.
            if (mDragged < target && i >= mDragged + 1 && i <= target) newPos--;
            else if (target < mDragged && i >= target && i < mDragged) newPos++;

            // Starts from where the previous gap animation left the tile, so a new target animates
            // from its current visual spot.
            int oldPos = (mNewPositions.get(i) == -1) ? i : mNewPositions.get(i);
            if (oldPos == newPos) continue;
            Point oldXY = getPosition(oldPos);
            Point newXY = getPosition(newPos);
            // TranslateAnimation offsets are relative to the view's laid-out position, so both
            // slot positions are converted to offsets from getLeft and getTop.
            Point oldOffset = new Point(oldXY.x - v.getLeft(), oldXY.y - v.getTop());
            Point newOffset = new Point(newXY.x - v.getLeft(), newXY.y - v.getTop());
            AnimationSet animSet = new AnimationSet(true);
            TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, oldOffset.x, Animation.ABSOLUTE, newOffset.x, Animation.ABSOLUTE, oldOffset.y, Animation.ABSOLUTE, newOffset.y);
            translate.setDuration(150);
            // The wobble pivots on the shifted centre and starts after the 150 ms slide.
            RotateAnimation shake = new RotateAnimation(-0.8f, 0.8f, newOffset.x + (mChildSize / 2), newOffset.y + (mChildSize / 2));
            shake.setDuration(70);
            shake.setStartTime(160);
            shake.setRepeatCount(TranslateAnimation.INFINITE);
            shake.setRepeatMode(TranslateAnimation.REVERSE);
            animSet.addAnimation(translate);
            animSet.addAnimation(shake);
            animSet.setFillEnabled(true);
            animSet.setFillAfter(true);
            v.clearAnimation();
            v.startAnimation(animSet);
            // Records the visual slot for the next target change.
            mNewPositions.set(i, newPos);
        }
    }
}
