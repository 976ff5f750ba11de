/*
 * Lets the user choose where a gallery video is cut to fill the next scene of a Filming, previews
 * that point, and trims it into a new file. onCreate reads the filming, path and duration extras
 * and the video rotation, and onResume builds a VideoTrimHelper off the main thread before showing
 * the first thumbnail. Seek bar moves update mLastThumSec and schedule setThum through mHandler,
 * and the rotate button rebuilds the helper at the new angle. The done button runs doTrim on a
 * worker thread, and bus events drive the progress dialog until the finishing event adds the new
 * Scene and returns the filming as the result.
 */
package com.brividex.mechikaboola.app.activity.filming.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.BusHolder;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.filming.gallery.helper.VideoTrimHelper;
import com.brividex.mechikaboola.app.activity.filming.gallery.ottoEvent.GalleryTrimMakeMovieOttoEvent;
import com.brividex.mechikaboola.app.activity.filming.gallery.view.TrimProgressDialog;
import com.brividex.mechikaboola.app.activity.filming.gallery.view.TrimSeekbarView;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.Scene;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.ui.Icon;
import com.brividex.mechikaboola.app.util.DateUtil;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.squareup.otto.Subscribe;

import java.io.IOException;

import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class GalleryTrimActivity extends BaseActivity implements TrimSeekbarView.TrimSeekBarEventListener {

    private final GalleryTrimActivity self = this;
    private AQuery mAq = new AQuery(this);
    private Filming mFilming;
    private String mPath;
    private VideoTrimHelper mVideoTrimHelper;
    private ImageView mThumImageView;
    /**
     * Rotation in degrees passed to VideoTrimHelper; it starts from the video's metadata and
     * setRotate steps it through 0, 90, 180 and 270.
     */
    private int mRotate = 0;
    private TrimSeekbarView mSeekbar;
    /**
     * Last position reported by the seek bar; both the thumbnail and the start point of the trim
     * in doTrim are taken from it.
     */
    private long mLastThumSec = 0;
    private int mDuration;
    private TrimProgressDialog mProgressDialog;
    private String mFileName;
    /**
     * Set while setThum is decoding a frame; a setThum call that finds it set retries later
     * instead of decoding.
     */
    private boolean mIsTrimming = false;
    private Animation mProgressAnim;
    private Icon mProgressIcon;
    private Handler mProgressHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_trim);

        super.initHeader(this, getString(R.string.HeaderLibraryTrimTitle));
        mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
        mAq.find(R.id.HeaderRightIcon).gone();
        mAq.find(R.id.HeaderRightLable).text(R.string.MovieCameraRollDone);
        mAq.find(R.id.HeaderRight).getView().setPadding(0, 0, App.dpToPx(14), 0);

        mFilming = (Filming) getIntent().getSerializableExtra("filming");
        mPath = getIntent().getStringExtra("path");
        // Seek bar range is the duration extra minus the scene length in milliseconds minus one,
        // e.g. 10000 with getSec 3 gives 6999, so a start at the far end plus the scene length
        // stays inside the video.
        mDuration = getIntent().getIntExtra("duration", 0) - (mFilming.getSec() * 1000) - 1;

        // The rotation metadata key exists from API 17; on older devices mRotate stays 0 until the
        // user rotates by hand.
        if (Build.VERSION.SDK_INT >= 17) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(mPath);
            String rotationAmount = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            if (!TextUtils.isEmpty(rotationAmount)) {
                mRotate = Integer.parseInt(rotationAmount);
            }
        }

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The helper opens the video off the main thread. Until it is built, or if building fails,
        // mVideoTrimHelper stays unset, which clickHeaderRight and setThum check. mHandler belongs
        // to the main thread, so setThum runs there.
        new Thread(
        new Runnable() {
            @Override
            public void run() {
                try {
                    mVideoTrimHelper = new VideoTrimHelper(mPath, mRotate, mFilming.getSec());
                } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                mHandler.postDelayed(mSetThumRunnable, 10);
            }
        }
        ).start();

        // Registered only while resumed, so trim events reach subscribe only then.
        BusHolder.getAny().register(self);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusHolder.getAny().unregister(self);
    }

    private void initView() {
        mProgressDialog = new TrimProgressDialog(this);
        mProgressHandler = new Handler();

        // The thumbnail spans the display width less 20dp on each side at a 4:3 ratio, e.g. 1080px
        // with 20dp at 60px gives 960 by 720.
        int thumWidth = App.displayWidth - (App.dpToPx(20) * 2);
        int thumHeight = (int) (thumWidth * 0.75f);
        mThumImageView = mAq.find(R.id.GalleryTrimThumImageView)
                .width(thumWidth, false)
                .height(thumHeight, false)
                .getImageView();

        mProgressIcon = (Icon) mAq.find(R.id.GalleryTrimThumProgressIcon).getView();
        mProgressAnim = AnimationUtils.loadAnimation(this, R.anim.progress_icon);
        // The spinner runs from the start and stays until setThum has drawn the first thumbnail.
        mProgressIcon.startAnimation(mProgressAnim);

        mAq.find(R.id.GalleryTrimRotateButton).clicked(this, "setRotate");
        // The label names the scene about to be added, one past the current count.
        mAq.find(R.id.GalleryTrimCutCountTextView).text(getCurrentSceneText((mFilming.getScenesCount() + 1)));
        mSeekbar = (TrimSeekbarView) mAq.find(R.id.GalleryTrimSeekbar).getView();
        mSeekbar.setEventListener(this);
        mSeekbar.setCutSec(mFilming.getSec());
        mSeekbar.reset(mDuration);
    }

    // ヘッダーレフトボタンクリック
    @Override
    public void clickHeaderLeft(View view) {
        finish();
    }

    // ヘッダーライトボタンクリック
    @Override
    public void clickHeaderRight(View view) {
        // alreadyClick stops a second tap from starting another trim.
        if (mVideoTrimHelper != null && !alreadyClick) {
            alreadyClick = true;
            mProgressDialog.show();

            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            doTrim();
                        }
                    }
            ).start();
        }
    }

    private void doTrim() {
        final EasyDialog errorDialog = new EasyDialog(this, getString(R.string.CmnPopUpFailure), true, this.getString(R.string.CmnClose));

        try {

            // Named from the current Unix time; subscribe builds the Scene from this same field,
            // so it has to be set before recording starts.
            mFileName = "VID_" + DateUtil.getUnixTime() + ".mp4";
            // Records from the last previewed position into the file named above.
            mVideoTrimHelper.startRecord(mLastThumSec, mFileName);

        } catch (FrameRecorder.Exception e) {
            // Each failure path closes the progress dialog before showing the error, so the user
            // is not left behind the progress view.
            Loga.i("=========== FrameRecorder.Exception");
            e.printStackTrace();
            mProgressDialog.dismiss();
            errorDialog.show();
        } catch (IOException e) {
            Loga.i("=========== IOException");
            e.printStackTrace();
            mProgressDialog.dismiss();
            errorDialog.show();
        } catch (FrameGrabber.Exception e) {
            Loga.i("=========== FrameGrabber.Exception");
            e.printStackTrace();
            mProgressDialog.dismiss();
            errorDialog.show();
        } finally {
            // A finished trim has released both already; a failed one still holds them.
            mVideoTrimHelper.release();
        }
    }

    public void setRotate(View v) {
        mRotate += 90;
        // Cycles in quarter turns: 270 + 90 = 360 is past 270, so it wraps to 0.
        if (270 < mRotate) {
            mRotate = 0;
        }

        try {
            // A new helper is built for the new angle; if the constructor throws, the assignment
            // does not happen and the previous helper stays in place.
            mVideoTrimHelper = new VideoTrimHelper(mPath, mRotate, mFilming.getSec());
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

        mProgressIcon.startAnimation(mProgressAnim);
        mProgressIcon.setVisibility(View.VISIBLE);

        // Redraws the thumbnail at the current position with the new rotation.
        mHandler.postDelayed(mSetThumRunnable, 10);
    }

    /**
     * Picks the ordinal string for counter and formats counter into it: 1 and 21 use St, 2 and 22
     * Nd, 3 and 23 Rd, and every other value, including 11 to 13 and 31, uses Th.
     */
    private String getCurrentSceneText(int counter) {
        int strId;
        switch (counter) {
            case 1:
            case 21:
                strId = R.string.MovieCameraRollCurrentSt;
                break;
            case 2:
            case 22:
                strId = R.string.MovieCameraRollCurrentNd;
                break;
            case 3:
            case 23:
                strId = R.string.MovieCameraRollCurrentRd;
                break;
            default:
                strId = R.string.MovieCameraRollCurrentTh;
                break;
        }

        return getString(strId, counter);
    }

    private void setThum() {
        // A call that finds a decode under way keeps the spinner up and tries again in 100 ms,
        // cancelling any pending post first so only one retry is queued.
        if (mIsTrimming) {
            mProgressIcon.startAnimation(mProgressAnim);
            mProgressIcon.setVisibility(View.VISIBLE);

            mHandler.removeCallbacks(mSetThumRunnable);
            mHandler.postDelayed(mSetThumRunnable, 100);
        } else {
            mIsTrimming = true;

            try {
                // Without a helper (the video could not be opened) there is no frame to show.
                Bitmap bmp = mVideoTrimHelper == null ? null : mVideoTrimHelper.getThum(mLastThumSec);
                if (bmp != null) {
                    mThumImageView.setImageBitmap(bmp);
                }
            } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
                e.printStackTrace();
            }

            // Cleared even when decoding threw, since that exception is caught above.
            mIsTrimming = false;

            mProgressIcon.clearAnimation();
            mProgressIcon.setVisibility(View.GONE);
        }
    }

    /**
     * One shared instance for every scheduled redraw, so removeCallbacks on it drops whichever
     * redraw is still pending.
     */
    private final Runnable mSetThumRunnable = new Runnable() {
        @Override
        public void run() {
            setThum();
        }
    };

    /**
     * Created with the activity on the main thread, so setThum and its view changes run there.
     */
    Handler mHandler = new Handler();

    /**
     * Bus handler for trim progress; the dialog update is posted to mProgressHandler, which
     * initView made on the main thread, so the dialog is changed there.
     */
    @Subscribe
    public void subscribe(final GalleryTrimMakeMovieOttoEvent event) {
        final float progress = event.progress;
        mProgressHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setProgress(progress);
            }
        });

        // On the finishing event the new file in the filming directory becomes a scene, and the
        // updated filming goes back to the caller under the same "filming" key it arrived with.
        if (event.isFinish) {
            Scene scene = new Scene(mFileName, FileUtil.getFilmingDir().toString());
            mFilming.addScene(scene);

            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("filming", mFilming);
            data.putExtras(bundle);
            setResult(RESULT_OK, data);

            mProgressDialog.dismiss();
            finish();
        }
    }

    @Override
    public void startMoveSeekBar() {
        Loga.i("======== start");
    }

    @Override
    public void moveMoveSeekBar(long setTime) {
        // Each new position cancels the pending redraw and schedules one 800 ms later, so a frame
        // is decoded only after the bar rests; a repeat of the same position changes nothing.
        if (mLastThumSec != setTime) {
            mProgressIcon.startAnimation(mProgressAnim);
            mProgressIcon.setVisibility(View.VISIBLE);
            mLastThumSec = setTime;

            mHandler.removeCallbacks(mSetThumRunnable);
            mHandler.postDelayed(mSetThumRunnable, 800);
        }
    }

}
