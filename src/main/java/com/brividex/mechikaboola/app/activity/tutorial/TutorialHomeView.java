/*
 * Runs a three-step home tutorial over the activity's base frame, unless a saved flag says it was
 * already shown, in which case the activity just finishes. Next and Back move a step counter
 * clamped to 1..4. move then renders that step's text, buttons, background and video through
 * TutorialHelper and places the bubble. Step 4, like Skip, saves the flag and finishes the
 * activity; step 4 also opens the recording screen.
 */
package com.brividex.mechikaboola.app.activity.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.filming.record.RecordActivity;
import com.brividex.mechikaboola.app.util.SharedUtil;

/**
 * This class is the tutorial to introduce about the features of the application.
 */
public class TutorialHomeView {
    private Activity mActivity; // 呼び元のアクティビティ
    private TutorialHelper mHelper;
    private AQuery mAq;
    private Bitmap mBgBmp;

    /**
     * Current step, kept between 1 and 4; step 4 is never rendered and leads straight to the
     * camera.
     */
    private int mStep = 1;
    private boolean mIsLandScape = false;
    private View mAddView;
    private FrameLayout mBase;

    public void show(Activity activity){
        if(!SharedUtil.isAlreadyHomeTutorial()) {
            this.init(activity);
        }else{
            activity.finish();
        }
    }

    private void init(Activity activity){
        App.setContentsSize(activity);
        mActivity = activity;
        mAq = new AQuery(activity);
        mHelper = new TutorialHelper(activity);

        // The activity must supply a FrameLayout with id base; the alert layout is added into it.
        mBase = (FrameLayout)mAq.find(R.id.base).getView();

        // アラートを追加
        mAddView = mActivity.getLayoutInflater().inflate(R.layout.parts_tutorial_alert, null);
        mBase.addView(mAddView);

        // AQuery binds these handlers by method name, so clickNext, clickBack and clickSkip must
        // stay public and take a single View parameter.
        mAq.find(R.id.TutorialSingleBtn).clicked(this, "clickNext");
        mAq.find(R.id.TutorialNextBtn).clicked(this, "clickNext");
        mAq.find(R.id.TutorialBackBtn).clicked(this, "clickBack");
        mAq.find(R.id.TutorialSkip).clicked(this, "clickSkip");

        move();
    }

    /** ボタンが押された場合に呼ばれるメソッド */
    public void clickNext(View v){
        mStep++;
        if(4 < mStep){
            mStep = 4;
        }
        move();
    }

    /** ボタンが押された場合に呼ばれるメソッド */
    public void clickBack(View v){
        mStep--;
        if(mStep < 1){
            mStep = 1;
        }
        move();
    }

    /** ボタンが押された場合に呼ばれるメソッド */
    public void clickSkip(View v){
        end();
    }

    private void move(){
        switch (mStep){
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
                goCamera();
                // Returns early, so no bubble is placed once the activity is finishing.
                return;
        }

        setBlowOff();
    }

    /**
     * 吹き出し位置設定
     */
    public void setBlowOff(){
        LinearLayout blowOff = (LinearLayout)mAq.find(R.id.TutorialBlowOff).getView();
        // Steps 1 and 2 centre the bubble with no arrow. Step 3 aligns it right and keeps the
        // margins and arrow that getBgStep3 set while showStep3 ran just before.
        if(mStep == 1 || mStep == 2) {
            ((FrameLayout.LayoutParams)blowOff.getLayoutParams()).gravity = Gravity.CENTER;
            mHelper.setMargin(0, 0);
            mAq.find(R.id.TutorialBlowOffArrow).invisible();
        } else {
            ((FrameLayout.LayoutParams)blowOff.getLayoutParams()).gravity = Gravity.RIGHT;
        }
    }

    private void end(){
        if(mHelper != null) {
            mHelper.end();
        }
        // Saving the flag makes the next show() finish the activity at once.
        SharedUtil.alreadyHomeTutorial();
        mActivity.finish();
    }

    private void showStep1(){
        mHelper.setTxt(R.string.TutorialHome1Text);
        mHelper.showSingleButtonWithoutSkip();
        mHelper.setBgCommon(mIsLandScape);
        mHelper.hideVideo();
    }

    private void showStep2(){
        mHelper.setTxt(R.string.TutorialHome2Text);
        mHelper.showNextBackButton();
        mHelper.setBgCommon(mIsLandScape);
        mHelper.showVideo();
    }

    private void showStep3(){
        mHelper.setTxt(R.string.TutorialHome7Text);
        mHelper.showNextBackButton();

        mBgBmp = getBgStep3();
        mHelper.setBgBitmap(mBgBmp);
        mHelper.hideVideo();
    }

    private void goCamera(){
        end();
        Intent i = new Intent(mActivity, RecordActivity.class);
        mActivity.startActivity(i);
    }

    private Bitmap getBgStep3(){
        int size = App.dpToPx(28);
        Point p = new Point(App.displayWidth-App.dpToPx(32+10), App.dpToPx(10));

        int addSize = App.dpToPx(16);
        // This is half the space left beside the bubble, less 10 dp. The bubble width is read from
        // its laid-out view, so the result relies on layout having already run.
        int addMargin = (App.displayWidth - mAq.find(R.id.TutorialBlowOff).getView().getWidth())/2 - App.dpToPx(10);

        // 吹き出し位置設定
        int top = size + addSize + App.dpToPx(10);
        // The top margin comes to 28 + 16 + 10 = 54 dp, below the highlight circle, which ends at
        // 46 dp.
        mHelper.setMargin(top, addMargin);
        // 吹き出し矢印位置設定
        int bw = mAq.find(R.id.TutorialBlowOff).getView().getWidth()/2;
        // Shifts the arrow to the bubble's horizontal middle, converted to dp, less 22.
        mAq.find(R.id.TutorialBlowOffArrow).visible().margin(App.pxToDp(bw) - 22 , 0, 0, 0);

        // The circle's bounding square starts at (width - 50 dp, 2 dp) and is 44 dp across, so the
        // hole centres on (width - 28 dp, 24 dp).
        return TutorialMaskImage.makeMaskBg(p.x - addSize/2, p.y - addSize/2, size + addSize, mIsLandScape);
    }
}
