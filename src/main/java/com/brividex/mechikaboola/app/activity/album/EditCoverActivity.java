/*
 * Runs a two-step crop of the image held in App.uploadCameraBitmapHolder. In the first step the
 * user frames the cover, and Done captures the displayed view as the cover bitmap. Done also
 * switches the EditCoverView into its thumbnail step. In the thumbnail step, Done stores a copy of
 * that cover back in App.uploadCameraBitmapHolder and returns a square thumbnail under "thum" with
 * RESULT_OK. Cancel steps back from the thumbnail step, or closes the screen from the cover step.
 * mType records the current step, and every step change restarts the click guard timer.
 */
package com.brividex.mechikaboola.app.activity.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.util.DateUtil;
import com.brividex.mechikaboola.app.util.ImageUtil;

// アルバムの画像選択
public class EditCoverActivity extends BaseActivity {
	/**
	 * Step values for mType; setView switches the button labels and the thumbnail area's
	 * visibility between them.
	 */
	private static final int TYPE_COVER = 1;
	private static final int TYPE_THUM  = 2;

	// Views
	private FrameLayout   mBase;
	private EditCoverView mImage;

	// General
	private final long CLICK_GUARD_TIME = 1l;
	private AQuery     mAq         = new AQuery(this);
	private int        mType       = TYPE_COVER;
	/**
	 * Cover framing captured from the view's drawing cache when the cover step is completed.
	 */
	private Bitmap     mCoverBmp;
	/**
	 * Makes the thumbnail Done run at most once, so repeated taps cannot set the result twice.
	 */
	private boolean    mGuardDone  = false;
	/**
	 * Ensures the one-time sizing below runs only on the first focus change, not on every later
	 * one.
	 */
	private boolean    mIsAlreadySet = false;
	private long       mOpenTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_cover);
		getActionBar().hide();

		// 初期化
		mBase      = (FrameLayout)   mAq.find(R.id.base).getView();
		mImage     = (EditCoverView) mAq.find(R.id.EditCoverImage).getView();
		setView(TYPE_COVER);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// mBase has real sizes only after layout, so this waits for window focus instead of
		// running in onCreate.
		if(!mIsAlreadySet) {
			mIsAlreadySet = true;
			// Makes the cut area square: a base 1080 wide gives a 1080 by 1080 cut area.
			mAq.find(R.id.EditCoverCutArea).height(mBase.getWidth(), false);
			mImage.setImageBitmap(App.uploadCameraBitmapHolder, mBase.getWidth(), mBase.getHeight());
		}
	}

	/**
	 * キャンセルボタンを押したときの処理
	 * @param v
	 */
	public void clickCancel(View v) {
		// Ignores taps that arrive less than CLICK_GUARD_TIME after the last step change, in
		// DateUtil.getUnixTime units.
		if (DateUtil.getUnixTime() - mOpenTime < CLICK_GUARD_TIME) return;
		if (mType == TYPE_THUM) {
			mImage.back();
			setView(TYPE_COVER);
		} else {
			finish();
		}
	}

	/**
	 * 完了ボタンを押したときの処理
	 * @param v
	 */
	public void clickDone(View v) {
		if (DateUtil.getUnixTime() - mOpenTime < CLICK_GUARD_TIME) return;
		if (mType == TYPE_THUM) {
			if (mGuardDone) return;
			mGuardDone = true;
			// The cover comes from the view's drawing cache, so it is copied here before
			// getDispImage rebuilds that cache for the thumbnail.
			App.uploadCameraBitmapHolder = mCoverBmp.copy(mCoverBmp.getConfig(), false);
			Bitmap thum = ImageUtil.makeSquareBmp(mImage.getDispImage(), 194);
			Intent data = new Intent();
			data.putExtra("thum", thum);
			setResult(RESULT_OK, data);
			finish();
		} else {
			// Captured before next(), so it shows the cover framing; next() then starts the
			// thumbnail from that same framing.
			mCoverBmp = mImage.getDispImage();
			mImage.next();
			setView(TYPE_THUM);
		}
	}
	
	/**
	 * ボタン表示の変更
	 * @param type
	 */
	private void setView(int type) {
		// Restarts the click guard, so the tap that changed the step cannot also trigger the next
		// step's buttons.
		mOpenTime = DateUtil.getUnixTime();
		boolean isThum = type == TYPE_THUM;
		mAq.find(R.id.EditCoverThumArea).visibility(isThum ? View.VISIBLE : View.GONE);
		mAq.find(R.id.EditCoverCancel).text(isThum    ? R.string.CmnBack         : R.string.CmnCancel);
		mAq.find(R.id.EditCoverDone).text(  isThum    ? R.string.AlbumCutThum    : R.string.AlbumCutCover);
		mType = type;
	}
}
