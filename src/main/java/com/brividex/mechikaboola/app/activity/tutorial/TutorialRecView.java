/*
 * Runs a step-by-step tutorial overlay on the recording screen, but only when SharedUtil reports
 * it has not yet been completed. init() inflates the alert layout into RecordBase, dims
 * RecordCover and wires the tutorial buttons to clickNext, clickBack and clickSkip. Each of these
 * changes mStep and calls move(), which shows that step's text, buttons and background. Steps 1 to
 * 5 build a masked background from the position and width of an on-screen view, step 6 uses a
 * common background, and step 7 or skipping calls end(). end() marks the tutorial done, removes
 * the overlay and opens registration when the user is not logged in.
 */
package com.brividex.mechikaboola.app.activity.tutorial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.util.LoginUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.app.util.ViewUtil;

public class TutorialRecView {
	
	/**
	 * Reaching this step is the finish state rather than a page: move() treats 7 as end(), and
	 * clickNext never lets mStep go past it.
	 */
	private final int MAX_STEP = 7;
	
	private Activity		mActivity;
	private AQuery			mAq;
	private TutorialHelper	mHelper;
	private View			mAddView;
	
	/**
	 * Only its initializer assigns it, so it is always true here; it is passed to every mask
	 * builder and to setBgCommon.
	 */
	private boolean	mIsLandScape = true;
	
	/**
	 * Starts at 1 so the move() at the end of init() draws the first page; the clamps in clickNext
	 * and clickBack keep it within 1..7.
	 */
	private int		mStep = 1;

	public void show(Activity activity) {
		// When the tutorial is already recorded nothing is set up, so no button is wired and the
		// fields stay null.
		if (! SharedUtil.isAlreadyRecTutorial()) {
			init(activity);
		}
	}
	
	private void init(Activity activity) {
		
		mActivity	= activity;
		mAq			= new AQuery(activity);
		mHelper		= new TutorialHelper(activity);
		
		FrameLayout base = (FrameLayout) mAq.find(R.id.RecordBase).getView();
		// The view is inflated with no parent and then added by hand, and the reference is kept so
		// end() can remove exactly this overlay.
		mAddView = mActivity.getLayoutInflater().inflate(R.layout.parts_tutorial_alert, null);
		base.addView(mAddView);
		
		// Alpha 100 of 255 gives a lighter dim during the tutorial than the 178 that end()
		// restores.
		mAq.find(R.id.RecordCover).getView().setBackgroundColor(Color.argb(100, 0, 0, 0));
		
		mHelper.guardClick();
		
		// AQuery's clicked(handler, name) calls the named public method by reflection, so these
		// methods must keep their names and their single View parameter.
		mAq.find(R.id.TutorialSingleBtn).clicked(this, "clickNext");
		mAq.find(R.id.TutorialNextBtn).clicked(this, "clickNext");
		mAq.find(R.id.TutorialBackBtn).clicked(this, "clickBack");
		mAq.find(R.id.TutorialSkip).clicked(this, "clickSkip");
		
		move();
	}
	
	public void clickNext(View v) {
		// For example, pressing next on step 6 gives 7, and move() then ends the tutorial.
		mStep ++;
		
		if (MAX_STEP < mStep)
			mStep = MAX_STEP;
		
		move();
	}
	
	public void clickBack(View v) {
		
		mStep --;
		
		// Pressing back on step 1 leaves the step at 1 and simply redraws it.
		if (mStep < 1)
			mStep = 1;
		
		move();
	}
	
	public void clickSkip(View v) {
		end();
	}
	
	private void move() {
		switch (mStep) {
			case 1:
				showStep1();
				break;
			case 2:
				showStep2();
				break;
			case 3:
				showStep3();
				break;
			case 4:
				showStep4();
				break;
			case 5:
				showStep5();
				break;
			case 6:
				showStep6();
				break;
			case 7:
				end();
				break;
			// Unreachable while the clamps keep mStep between 1 and 7.
			default:
				break;
		}
	}
	
	private void end() {
		// Recorded first, so show() will not start the tutorial again even if the rest of this
		// method fails.
		SharedUtil.alreadyRecTutorial();
		mAq.find(R.id.RecordCover).getView().setBackgroundColor(Color.argb(178, 0, 0, 0));
		
		FrameLayout base = (FrameLayout) mAq.find(R.id.RecordBase).getView();
		base.removeView(mAddView);
		
		// Registration opens only after the overlay is gone.
		if (! App.isLogin() )
			LoginUtil.goRegister(mActivity);
	}
	
	private void showStep1() {
		mHelper.setTxt(R.string.TutorialCameraFirstText);
		mHelper.showSingleButton();
		mHelper.setBgBitmap( getBgStep1() );
	}
	
	private void showStep2() {
		mHelper.setTxt(R.string.TutorialCameraSecondText);
		mHelper.showNextBackButton();
		mHelper.setBgBitmap( getBgStep2() );
	}
	
	private void showStep3() {
		mHelper.setTxt(R.string.TutorialCameraThirdText);
		mHelper.showNextBackButton();
		mHelper.setBgBitmap( getBgStep3() );
	}
	
	private void showStep4() {
		mHelper.setTxt(R.string.TutorialCameraFourthText);
		mHelper.showNextBackButton();
		mHelper.setBgBitmap( getBgStep4() );
	}
	
	private void showStep5() {
		mHelper.setTxt(R.string.TutorialCameraFifthText);
		mHelper.showNextBackButton();
		mHelper.setBgBitmap( getBgStep5() );
	}
	
	private void showStep6() {
		mHelper.setTxt(R.string.TutorialCameraSixthText);
		// No target view is highlighted here, so the background does not depend on any view's
		// position.
		mHelper.showEndBackButton();
		mHelper.setBgCommon(mIsLandScape);
	}
	
	private Bitmap getBgStep1() {
		// Relies on the view being laid out, since getWidth() returns 0 before layout and the
		// highlight would collapse to addSize.
		View	v	= mAq.find(R.id.RecordSecAndCutArea).getView();
		int		width	= v.getWidth();
		Point	p	= ViewUtil.getViewPosition(v);
		
		int addSize = App.dpToPx(4);
		// The size grows by addSize and the origin shifts back by half of it, so the highlight
		// stays centred. It is also raised by a third of the width. If dpToPx(4) gives 8 and width
		// is 90, this is (x-4, y-34, 98).
		return TutorialMaskImage.makeMaskBg(p.x - (addSize/2), p.y - (addSize/2) - width/3, width + addSize, mIsLandScape);
	}
	
	private Bitmap getBgStep2() {
		View	v	= mAq.find(R.id.RecordBtnRec).getView();
		int		width	= v.getWidth();
		Point	p	= ViewUtil.getViewPosition(v);
		
		// The larger margin centres the same way: if dpToPx(28) gives 56 and width is 100, the
		// call gets (x-28, y-28, 156).
		int addSize = App.dpToPx(28);
		return TutorialMaskImage.makeMaskBg(p.x - (addSize/2), p.y - (addSize/2), width + addSize, mIsLandScape);
	}
	
	private Bitmap getBgStep3() {
		View	v	= mAq.find(R.id.RecordPreviewArea).getView();
		int		width	= v.getWidth();
		Point	p	= ViewUtil.getViewPosition(v);
		
		int addSize = App.dpToPx(40);
		// Besides the centring shift, the highlight is raised by a further 14dp.
		return TutorialMaskImage.makeMaskBg(p.x - (addSize/2), p.y - (addSize/2) - App.dpToPx(14), width + addSize, mIsLandScape);
	}
	
	private Bitmap getBgStep4() {
		View	v	= mAq.find(R.id.RecordSaveAndNewIconArea).getView();
		// The position comes from the save/new icon area but the size comes from the making list
		// area, so the highlight is sized to the list.
		int		width	= mAq.find(R.id.RecordMakingListArea).getView().getWidth();
		Point	p	= ViewUtil.getViewPosition(v);
		
		int addSize = App.dpToPx(38);
		return TutorialMaskImage.makeMaskBg(p.x - (addSize/2), p.y - (addSize/2), width + addSize, mIsLandScape);
	}
	
	private Bitmap getBgStep5() {
		View	v	= mAq.find(R.id.RecordMakingListArea).getView();
		int		width	= v.getWidth();
		Point	p	= ViewUtil.getViewPosition(v);
		
		int addSize = App.dpToPx(30);
		return TutorialMaskImage.makeMaskBg(p.x - (addSize/2), p.y - (addSize/2), width + addSize, mIsLandScape);
	}
}
