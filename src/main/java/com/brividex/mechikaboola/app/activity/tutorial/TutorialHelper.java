/*
 * Drives the shared tutorial overlay in the activity's layout: it sets the bubble text and
 * position, swaps the dimmed background, toggles which buttons show, and plays a bundled clip in a
 * video area. All lookups go through one AQuery bound to the activity, so the tutorial views must
 * already be in its content. The video view is kept between showVideo and hideVideo or end; while
 * the reference is null, the next showVideo binds it and loads the clip again.
 */
package com.brividex.mechikaboola.app.activity.tutorial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.util.ViewUtil;

public class TutorialHelper{
    private AQuery mAq;

    private Activity mActivity;
    private VideoView mVideo;
    private View mVideoArea;

    public TutorialHelper(Activity activity){
        this.mActivity = activity;
        mAq = new AQuery(activity);
    }

    public void guardClick(){
        // The listener returns true, so touches that reach the overlay base stop there instead of
        // passing on to the views underneath.
        mAq.find(R.id.TutorialBase).getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void end(){
        if(mVideo != null) {
            // Playback is stopped and the reference dropped, so any later showVideo starts from a
            // fresh bind.
            this.mVideo.stopPlayback();
            mVideo = null;
        }
    }

    public void setMargin(int topPx,int leftPx){
        // Pixel inputs are converted to dp for AQuery's margin call, whose order is left, top,
        // right, bottom.
        mAq.find(R.id.TutorialBlowOff).margin(App.pxToDp(leftPx),App.pxToDp(topPx),0,0);
    }

    public void setMarginRight(int topPx,int rightPx){
        // Same conversion as setMargin, but the offset is taken from the right edge instead of the
        // left.
        mAq.find(R.id.TutorialBlowOff).margin(0,App.pxToDp(topPx),App.pxToDp(rightPx), 0);
    }

    public void setTxt(int resId){
        mAq.find(R.id.TutorialTxt).text(resId);
    }

    public void setBgCommon(boolean isLandscape){
        // A mask of size 0 cuts no hole, which gives an evenly dimmed screen.
        Drawable bg = new BitmapDrawable(mActivity.getResources(), TutorialMaskImage.makeMaskBg(0, 0, 0,isLandscape));
        ViewUtil.setDrawableBackground(mAq.find(R.id.TutorialBase).getView(), bg);
    }

    public void setBgBitmap(Bitmap bmp){
        Drawable bg = new BitmapDrawable(mActivity.getResources(), bmp);
        ViewUtil.setDrawableBackground(mAq.find(R.id.TutorialBase).getView(), bg);
    }

    public void hideButton(){
        mAq.find(R.id.TutorialBtnArea).gone();
        mAq.find(R.id.TutorialSkip).gone();
    }

    public void showSingleButton(){
        mAq.find(R.id.TutorialBtnArea).visible();
        mAq.find(R.id.TutorialBackBtn).gone();
        mAq.find(R.id.TutorialNextBtn).gone();
        mAq.find(R.id.TutorialSingleBtn).visible();
        mAq.find(R.id.TutorialSkip).visible();
    }

    public void showSingleButtonWithoutSkip(){
        // Order matters here: the shared method shows Skip, and it is then hidden again.
        showSingleButton();
        mAq.find(R.id.TutorialSkip).gone();
    }

    public void showNextBackButton(){
        mAq.find(R.id.TutorialBtnArea).visible();
        mAq.find(R.id.TutorialBackBtn).visible();
        mAq.find(R.id.TutorialNextBtn).visible().text(R.string.CmnNext);
        mAq.find(R.id.TutorialSingleBtn).gone();
        mAq.find(R.id.TutorialSkip).visible();
    }

    public void showEndBackButton() {
        // Reuses the next/back layout and only relabels the next button as close.
        showNextBackButton();
        mAq.find(R.id.TutorialNextBtn).text(R.string.CmnClose);
    }

    public void hideVideo(){
        if(mVideoArea != null){
            mVideoArea.setVisibility(View.GONE);
            // Clearing the reference makes the next showVideo rebind the view and set the clip's
            // URI again.
            mVideo.pause();
            mVideo = null;
        }
    }

    public void showVideo(){
        if(mVideoArea == null){
            // The area is sized only once: the width is dpToPx(232) and the height is three
            // quarters of it, so 464 px gives 348 px.
            int width = App.dpToPx(232);
            int height = (int)(width * 0.75);
            mVideoArea = mAq.find(R.id.TutorialVideoArea).width(width, false).height(height, false).getView();
        }
        mVideoArea.setVisibility(View.VISIBLE);

        if(mVideo == null) {
            mVideo = (VideoView) mAq.find(R.id.TutorialVideo).getView();
            // Points at the raw resource named tutorial in this app's package.
            String uriPath = "android.resource://" + App.context.getPackageName() + "/raw/tutorial";
            Uri uri = Uri.parse(uriPath);
            mVideo.setVideoURI(uri);
        }
        // The view stays black while the clip prepares; the background is cleared 150 ms after the
        // player reports it is prepared.
        ViewUtil.setDrawableBackground(mVideo, new ColorDrawable(Color.BLACK));
        mVideo.start();
        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mVideo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtil.setDrawableBackground(mVideo, null);
                    }
                }, 150);
            }
        });
        mVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video starts playback again, resuming after a pause or replaying
                // after the end.
                mVideo.start();
            }
        });
    }
}
