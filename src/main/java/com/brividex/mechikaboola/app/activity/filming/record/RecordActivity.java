/*
 * Runs a full-screen landscape camera screen that records a Filming, a project of a fixed number
 * of cuts that are each a fixed number of seconds long, one scene at a time through RecordHelper.
 * A saved project is loaded from the filming directory at creation, or a default one is built. A
 * tap on record, or the end of a three-second countdown, slides the header and footer away and
 * starts the helper. finishRecordingListener then adds the scene, restores the controls and opens
 * the preview once every cut is filled. The project travels to the preview, saved-list and gallery
 * screens in the "filming" extra and comes back through onActivityResult, which runs before
 * onResume reapplies it. mIsRecording blocks every click handler while a countdown or cut is under
 * way.
 */
package com.brividex.mechikaboola.app.activity.filming.record;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.filming.gallery.GallerySelectActivity;
import com.brividex.mechikaboola.app.activity.filming.preview.PreviewActivity;
import com.brividex.mechikaboola.app.activity.filming.savedList.SavedListActivity;
import com.brividex.mechikaboola.app.activity.tutorial.TutorialRecView;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.Scene;
import com.brividex.mechikaboola.app.ui.CommonDialogFragment;
import com.brividex.mechikaboola.app.ui.CommonDialogListener;
import com.brividex.mechikaboola.app.ui.CommonDialogSingleListener;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.ui.Icon;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.brividex.mechikaboola.app.util.FontUtil;
import com.brividex.mechikaboola.app.util.ImageUtil;
import com.brividex.mechikaboola.app.util.LoginUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.Timer;
import java.util.TimerTask;

public class RecordActivity extends BaseActivity implements RecordHelper.RecordEventListener, SelectSecCutDialogListener, CommonDialogListener, CommonDialogSingleListener
{
    /**
     * Fragment tags that let the shared dialog callbacks tell the seconds/cuts change confirmation
     * apart from the save-and-new confirmation.
     */
    private final String TAG_SELECT_SEC_CUT = "selectSecCut";
    private final String TAG_SAVE_CREATE = "save_create";

    private RecordHelper mRecordHelper;
    private AQuery mAq = new AQuery(this);
    private Filming mFilming;

    /**
     * Set when a countdown or recording starts, and cleared by finishRecordingListener or onPause.
     */
    private boolean mIsRecording = false;
    /**
     * Countdown value shown on screen; the timer sets it to 3 and counts it down to 0.
     */
    private int mTimerCount = 0;
    private Timer mTimer = null;

    /**
     * Both handlers are created with the activity on the main thread, so runnables posted from the
     * Timer thread and the thumbnail thread touch views on the main thread.
     */
    private Handler mTimerHandler = new Handler();
    private Handler mThumHandler = new Handler();

    private RecordProgressView mRecordProgress;

    private TutorialRecView mTutorial;

    /**
     * Duration in milliseconds of the cover fade and of the header and footer slides.
     */
    private int mAniTime = 300;
    /**
     * Opacity of the black cover: its background alpha is (int)(0.4*255) = 102, and coverAni fades
     * between this value and 0.
     */
    private float mCoverAlpha = 0.4f;
    private View mCover;

    private LinearLayout mHeader;
    private int mHeadHeight;
    private LinearLayout mFooter;
    private int mFootHeight;
    /**
     * Footer top in pixels before any slide, used as the absolute y position that the footer
     * returns to.
     */
    private int mFootDefPosition;

    /**
     * Request codes that onActivityResult uses to tell which screen returned the project.
     */
    private static final int PREVIEW = 100;
    private static final int SAVED_LIST = 101;
    private static final int GALLERY = 102;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ActionBar actionBar = this.getActionBar();
        actionBar.hide();

        // The default project also writes 2 seconds and 6 cuts to SharedUtil, but a project loaded
        // from file leaves the stored values as they are.
        mFilming = makeModelFromFile();

        LinearLayout surfaceArea = (LinearLayout) findViewById(R.id.RecordSurfaceArea);
        mRecordHelper = new RecordHelper(this, surfaceArea, mFilming.getSec());
        mRecordHelper.setEventListener(this);

        // The record button stays disabled until onWindowFocusChanged has assigned
        // mRecordProgress, which clickBtnRec uses.
        mAq.find(R.id.RecordBtnRec).enabled(false);

        initView();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        mRecordProgress = (RecordProgressView) findViewById(R.id.RecordProgressView);
        Icon rec = (Icon) findViewById(R.id.RecordBtnRec);
        // The progress view gets the cut length and the record icon it draws against; this runs
        // again on every focus change.
        mRecordProgress.init(mFilming.getSec(), rec);

        // Heights and positions are read here because they are still zero before the first layout.
        // This method runs on every focus change; the tutorial or register step below comes again
        // on each focus gain, but not when the window loses focus.
        mHeadHeight = mHeader.getHeight();
        mFootHeight = mFooter.getHeight();
        mFootDefPosition = mFooter.getTop();

        // Fixes the status text width in pixels to the width of "00 / 00" at that text size, so
        // the counter keeps one width as its digits change.
        int width = FontUtil.measureTextSizeWidth("00 / 00", R.dimen.txt_psd28);
        mAq.find(R.id.RecordPreviewTxt).width(width, false);

        mAq.find(R.id.RecordBtnRec).enabled(true);

        // The tutorial comes first; the register screen is opened only once the tutorial has been
        // seen and no user is logged in.
        if(hasFocus && !SharedUtil.isAlreadyRecTutorial())
        {
            if(mTutorial == null)
            {
                mTutorial = new TutorialRecView();
            }

            mTutorial.show(this);
        }
        else
        {
            if( hasFocus && !App.isLogin() )
            {
                LoginUtil.goRegister(this);
            }
        }

        // Sizes the gallery button in pixels to the current width of the making-list area.
        mAq.find(R.id.RecordMakingGallery).width(mAq.find(R.id.RecordMakingListArea).getView().getWidth(), false);
    }

    @Override
    protected void onResume ()
    {
        super.onResume();

        // A project that is already full, for example one returned by the gallery with its last
        // cuts filled, skips the camera and goes straight to the preview.
        if(mFilming.isRecordAllScenes())
        {
            goPreview();
        }
        else
        {
            // A filming handed back by the saved list or the preview may have other seconds.
            mRecordHelper.setSec(mFilming.getSec());
            mRecordHelper.initCamera();
            updateDataTxt();
            setFlashTxt();
            setGalleryThum();
        }
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
        // A pending countdown is cancelled before the camera is released, so no tick can start a
        // recording without a camera.
        stopTimer();
        mRecordHelper.releaseCamera();

        // A cut under way has reached finishRecordingListener through releaseCamera. A countdown,
        // or a cut whose recorder could not start, is dropped, so the controls work on return.
        if(mIsRecording)
        {
            mAq.find(R.id.RecordTimerTxt).gone();
            mRecordProgress.setVisibility(View.INVISIBLE);
            endAni();
            mAq.find(R.id.RecordBtnRec).enabled(true);
            mIsRecording = false;
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // The three request codes are handled the same way; each replaces the project with the one
        // returned, and onResume then applies its seconds and texts.
        if(requestCode == PREVIEW && resultCode == RESULT_OK)
        {
            mFilming = (Filming) data.getSerializableExtra("filming");
        }

        if(requestCode == SAVED_LIST && resultCode == RESULT_OK)
        {
            mFilming = (Filming) data.getSerializableExtra("filming");
        }

        if(requestCode == GALLERY && resultCode == RESULT_OK)
        {
            mFilming = (Filming) data.getSerializableExtra("filming");

            // After a gallery import that leaves cuts to fill, a dialog names the position of the
            // next cut with an ordinal, as worked out by getCurrentSceneText.
            if(!mFilming.isRecordAllScenes())
            {
                EasyDialog dialog = new EasyDialog(this, getCurrentSceneText(mFilming.getScenesCount()));
                dialog.show();
            }
        }
    }

    private void initView ()
    {
        mCover = findViewById(R.id.RecordCover);
        mHeader = (LinearLayout) findViewById(R.id.RecordHeader);
        mFooter = (LinearLayout) findViewById(R.id.RecordFooter);

        mCover.setBackgroundColor(Color.argb((int) (mCoverAlpha*255), 0x00, 0x00, 0x00));

        boolean support = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if(!support)
        {
            mAq.find(R.id.RecordBtnFlash).gone();
        }

        if(!mRecordHelper.hasFront())
        {
            mAq.find(R.id.RecordBtnFront).gone();
        }
    }

    /**
     * Cut 1 selects a separate one-shot string; both strings receive the seconds and the cut count
     * as format arguments.
     */
    private void setSecAndCutTxt()
    {
        String t;

        if(mFilming.getCut() == 1)
        {
            t = getString(R.string.MovieScenePresetOneShot, mFilming.getSec(), mFilming.getCut());
        }
        else
        {
            t = getString(R.string.MovieScenePreset, mFilming.getSec(), mFilming.getCut());
        }

        mAq.find(R.id.RecordSecAndCutTxt).text(t);
    }

    /**
     * Receives the number of recorded scenes and the total cut count as format arguments.
     */
    private void setPreviewTxt()
    {
        String t = getString(R.string.MovieStatus, mFilming.getScenesCount(), mFilming.getCut());
        mAq.find(R.id.RecordPreviewTxt).text(t);
    }

    /**
     * The label names the state that a tap would switch to: while the flash is on it shows the
     * "off" string, and otherwise the "on" string.
     */
    private void setFlashTxt()
    {
        int sId = R.string.MovieFlashOn;

        if(mRecordHelper.isFlash())
        {
            sId = R.string.MovieFlashOff;
        }

        mAq.find(R.id.RecordFlashTxt).text(getString(sId));
    }

    /**
     * Queries the media store on a worker thread and posts the thumbnail of the newest fitting
     * video to the gallery button on the main thread.
     */
    private void setGalleryThum()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run ()
            {

                // Only videos longer than the cut length plus 500 ms qualify; for 2 seconds the
                // bound is "2500", so a 2.4 s clip is skipped and a 3 s clip is kept.
                final String limit = String.valueOf(mFilming.getSec()*1000 + 500);

                ContentResolver cr = App.context.getContentResolver();
                Cursor cursor = cr.query(
                        android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{android.provider.MediaStore.Video.VideoColumns.DURATION, android.provider.MediaStore.Video.VideoColumns.DATA},
                        "? < "+android.provider.MediaStore.Video.VideoColumns.DURATION,
                        new String[]{limit},
                        android.provider.MediaStore.Video.VideoColumns.DATE_ADDED + " DESC"
                );

                if(cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    // Rows are walked newest first until one yields a micro thumbnail, because
                    // some files return null.
                    do
                    {
                        String path = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.VideoColumns.DATA));
                        Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);

                        if(bmp != null)
                        {
                            final Bitmap setBmp = ImageUtil.getRoundedCornerBitmap(bmp, App.dpToPx(3));
                            mThumHandler.post(new Runnable()
                            {
                                @Override
                                public void run ()
                                {
                                    mAq.find(R.id.RecordMakingGalleryThum).image(setBmp);
                                }
                            });

                            // Stops at the first thumbnail found, so only one image is posted.
                            break;
                        }
                    }
                    while(cursor.moveToNext());
                }

                if(cursor != null)
                {
                    cursor.close();
                }
            }
        });

        thread.start();
    }

    public void clickBtnGallery (View view)
    {
        if(!mIsRecording)
        {
            if(mFilming.isRecordAllScenes())
            {
                goPreview();
            }
            else
            {
                Intent i = new Intent(this, GallerySelectActivity.class);
                i.putExtra("filming", mFilming);
                startActivityForResult(i, GALLERY);
            }
        }
    }

    /**
     * Order matters: the slide-out starts and mIsRecording is set before the helper starts, so no
     * other click is handled meanwhile.
     */
    public void clickBtnRec (View view)
    {
        if(!mIsRecording)
        {
            if(mFilming.isRecordAllScenes())
            {
                goPreview();
            }
            else
            {
                startAni();

                mIsRecording = true;
                mAq.find(R.id.RecordBtnRec).enabled(false);

                mRecordProgress.setVisibility(View.VISIBLE);
                mRecordProgress.start();

                mRecordHelper.startRecording();
            }
        }
    }

    public void clickBtnClose (View view)
    {
        if(!mIsRecording)
        {
            finish();
        }
    }

    public void clickSecAndCut (View view)
    {
        if(!mIsRecording)
        {
            // The dialog opens with the current values; onSelectSecCut receives the choice.
            SelectSecCutDialogFragment dialog = SelectSecCutDialogFragment.newInstance(mFilming.getSec(), mFilming.getCut());
            dialog.show(getSupportFragmentManager(), "selectSecAndCut");
            dialog.setDialogListener(this);
        }
    }

    public void clickBtnTimer (View view)
    {
        if(!mIsRecording)
        {
            if(mFilming.isRecordAllScenes())
            {
                goPreview();
            }
            else
            {
                startAni();

                mIsRecording = true;
                mAq.find(R.id.RecordBtnRec).enabled(false);

                // The TimerTask runs at once and then every 1000 ms on the Timer thread, and each
                // tick posts its work to the main thread.
                mTimerCount = 3;
                mTimer = new Timer();
                mTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run ()
                    {
                        mTimerHandler.post(new Runnable()
                        {
                            public void run ()
                            {
                                // The first tick (count 3) shows "3" while the slide-out runs.
                                // Ticks at counts 2 and 1 also hide the header and footer
                                // outright, and endAni makes them visible again.
                                if(mTimerCount < 3)
                                {
                                    mHeader.setVisibility(View.INVISIBLE);
                                    mFooter.setVisibility(View.INVISIBLE);
                                }

                                // The fourth tick, about 3 s after the tap, finds 0, hides the
                                // digits, cancels the timer and starts recording just as
                                // clickBtnRec does.
                                if(mTimerCount <= 0)
                                {
                                    mAq.find(R.id.RecordTimerTxt).gone();
                                    stopTimer();

                                    mRecordProgress.setVisibility(View.VISIBLE);
                                    mRecordProgress.start();

                                    mRecordHelper.startRecording();
                                }
                                else
                                {
                                    mAq.find(R.id.RecordTimerTxt).text("" + mTimerCount).visible();
                                    mTimerCount--;
                                }
                            }
                        });
                    }
                }, 0, 1000);
            }
        }
    }

    public void clickBtnFlash (View view)
    {
        if(!mIsRecording)
        {
            mRecordHelper.toggleFlash();
            setFlashTxt();
        }
    }

    public void clickBtnFront (View view)
    {
        if(!mIsRecording)
        {
            mRecordHelper.toggleFrontCamera();
            // The flash button is made invisible, keeping its space, for the front camera;
            // switching back refreshes its label, since the flash state may differ.
            if(mRecordHelper.isFront())
            {
                mAq.find(R.id.RecordBtnFlash).invisible();
            }
            else
            {
                mAq.find(R.id.RecordBtnFlash).visible();
                setFlashTxt();
            }
        }
    }

    public void clickBtnMakingList (View view)
    {
        if(!mIsRecording)
        {
            Intent i = new Intent(RecordActivity.this, SavedListActivity.class);
            i.putExtra("filming", mFilming);
            startActivityForResult(i, SAVED_LIST);
        }
    }

    public void clickBtnPreview (View view)
    {
        if(!mIsRecording)
        {
            goPreview();
        }
    }

    public void clickBtnSaveAndNew (View view)
    {
        if(!mIsRecording)
        {
            // With no recorded scenes there is nothing to save or delete, so the tap does nothing.
            if(mFilming.getScenesCount() != 0)
            {
                String message = getString(R.string.AlertSaveAndNewProjectMessage, mFilming.getScenesCount());
                CommonDialogFragment dialog = CommonDialogFragment.newInstance(message,
                        CommonDialogFragment.DOUBLE,
                        true, getString(R.string.AlertDeleteBtnText), getString(R.string.AlertSaveBtnText));
                dialog.show(getSupportFragmentManager(), TAG_SAVE_CREATE);
                dialog.setCommonDialogListener(this);
            }
        }
    }

    /*
        RecordEvent
     */

    @Override
    public void finishRecordingListener (String fileName)
    {
        // Each finished cut becomes a Scene stored in the filming directory and is appended to the
        // project.
        Scene s = new Scene(fileName, FileUtil.getFilmingDir().toString());
        mFilming.addScene(s);
        setPreviewTxt();

        mRecordProgress.setVisibility(View.INVISIBLE);

        endAni();

        // When the last cut is filled the preview opens at once, yet the button and flag below are
        // still reset, so the screen is usable when the user comes back.
        if(mFilming.isRecordAllScenes())
        {
            goPreview();
        }

        mAq.find(R.id.RecordBtnRec).enabled(true);
        mIsRecording = false;
    }

    /*
        CommonDialogListener
     */

    @Override public void onDialogClick(CommonDialogFragment dialog) {}

    /**
     * The left button deletes the filming directory, and with it every recorded scene file, before
     * a fresh project starts; tags other than the two known ones are ignored.
     */
    @Override
    public void onDialogLeftClick (CommonDialogFragment dialog)
    {
        String tag = dialog.getTag();

        if(tag.equals(TAG_SELECT_SEC_CUT) || tag.equals(TAG_SAVE_CREATE))
        {
            FileUtil.delDir(FileUtil.getFilmingDir());

            if(tag.equals(TAG_SAVE_CREATE))
            {
                // Only the return value's side effect is used here: makeDefFilming resets the
                // stored values to 2 and 6. For the seconds/cuts tag, onSelectSecCut has already
                // stored the chosen values.
                makeDefFilming();
            }

            // Builds the new project from the stored values; for example, choosing 3 s and 4 cuts
            // and then deleting gives an empty project of 3 s and 4 cuts.
            createFilming(SharedUtil.getSec(), SharedUtil.getCut());
        }
    }

    @Override
    public void onDialogRightClick (CommonDialogFragment dialog)
    {
        String tag = dialog.getTag();

        if(tag.equals(TAG_SELECT_SEC_CUT) || tag.equals(TAG_SAVE_CREATE))
        {
            // The right button keeps the current project by saving it before the same reset as the
            // left button.
            mFilming.save();

            if(tag.equals(TAG_SAVE_CREATE))
            {
                makeDefFilming();
            }

            createFilming(SharedUtil.getSec(), SharedUtil.getCut());
        }
    }

    private void createFilming (int sec, int cut)
    {
        // Replaces the project with an empty one and pushes its seconds to the progress view and
        // the helper; this needs mRecordProgress, which onWindowFocusChanged assigns.
        mFilming = new Filming(sec, cut);
        mRecordProgress.setSec(sec);
        mRecordHelper.setSec(sec);
        updateDataTxt();
    }

    /*
        SelectSecCutDialogListener
     */

    @Override
    public void onSelectSecCut (int sec, int cut)
    {
        // Choosing the same seconds and cuts does nothing. Any change is stored in SharedUtil
        // before the user confirms, because the dialog callbacks read it from there.
        if(mFilming.getSec() != sec || mFilming.getCut() != cut)
        {
            SharedUtil.setCut(cut);
            SharedUtil.setSec(sec);

            // An empty project is swapped without asking; otherwise the user must pick delete or
            // save first.
            if(mFilming.getScenesCount() == 0)
            {
                createFilming(sec, cut);
            }
            else
            {
                String message = getString(R.string.AlertChangeProjectMessage, mFilming.getScenesCount());
                CommonDialogFragment dialog = CommonDialogFragment.newInstance(message,
                        CommonDialogFragment.DOUBLE,
                        true, getString(R.string.AlertDeleteBtnText), getString(R.string.AlertSaveBtnText));
                dialog.show(getSupportFragmentManager(), TAG_SELECT_SEC_CUT);
                dialog.setCommonDialogListener(this);
            }
        }
    }

    /*
        Model
     */

    private Filming makeModelFromFile ()
    {
        String fileName = FileUtil.getFilmingDir() + "/filming.dat";
        Filming filming = (Filming) FileUtil.loadModel(fileName);

        // A stored project is discarded when any of its scene files is gone from disk.
        if(filming != null && !filming.isExistAllSceneFile())
        {
            filming = null;
        }

        // A missing project and one without scenes both fall back to the default.
        if(filming == null || filming.getScenesCount() == 0)
        {
            filming = makeDefFilming();
        }

        return filming;
    }

    /**
     * The defaults of 2 seconds and 6 cuts are also written to SharedUtil as the current setting.
     */
    private Filming makeDefFilming ()
    {
        int sec = 2;
        int cut = 6;

        SharedUtil.setSec(sec);
        SharedUtil.setCut(cut);

        return new Filming(sec, cut);
    }

    private void updateDataTxt ()
    {
        setSecAndCutTxt();
        setPreviewTxt();
    }

    private void goPreview ()
    {
        Intent i = new Intent(RecordActivity.this, PreviewActivity.class);
        i.putExtra("filming", mFilming);
        startActivityForResult(i, PREVIEW);
    }

    /**
     * The null check lets onPause and the countdown call this whether or not a timer exists.
     */
    private void stopTimer ()
    {
        if(mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Chooses the ordinal string for count: 1 and 21 use St, 2 and 22 use Nd, and 3 and 23 use Rd.
     * Every other value, including 11, 12 and 13, uses Th, so 22 gives the Nd string and 12 the Th
     * string.
     */
    private String getCurrentSceneText (int count)
    {
        int sId = R.string.MovieBackFromLibraryTh;

        switch (count)
        {
            case 1:
            case 21:

                sId = R.string.MovieBackFromLibrarySt;
                break;

            case 2:
            case 22:

                sId = R.string.MovieBackFromLibraryNd;
                break;

            case 3:
            case 23:

                sId = R.string.MovieBackFromLibraryRd;
                break;
        }

        return getString(sId, count);
    }

    /*
        Animation
    */

    private void resetAni ()
    {
        // Removes any attached animation, including a finished fill-after one, from the three
        // moving views.
        mCover.clearAnimation();
        mHeader.clearAnimation();
        mFooter.clearAnimation();
    }
    private void startAni ()
    {
        // coverAni and moveVerticalAni do nothing while a view still has an animation attached, so
        // any running one is cleared first.
        resetAni();

        coverAni(true);

        mAq.find(R.id.RecordMakingGallery).invisible();

        // The header slides from y 0 to minus its own height, fully above the screen.
        moveVerticalAni(mHeader, 0, mHeadHeight*-1);
        // The footer slides down by its own height from its resting top; with top 600 and height
        // 120 it moves from y 600 to 720.
        moveVerticalAni(mFooter, mFootDefPosition, mFootDefPosition+mFootHeight);
    }
    private void endAni ()
    {
        resetAni();

        coverAni(false);

        mAq.find(R.id.RecordMakingGallery).visible();

        // The countdown may have hidden the header and footer, so they are shown again before they
        // slide back.
        mHeader.setVisibility(View.VISIBLE);
        mFooter.setVisibility(View.VISIBLE);

        // Reverses the startAni slides, bringing the header back to y 0 and the footer back to its
        // resting top.
        moveVerticalAni(mHeader, mHeadHeight*-1, 0);
        moveVerticalAni(mFooter, mFootDefPosition+mFootHeight, mFootDefPosition);
    }

    private void coverAni (boolean isStart)
    {
        if(mCover.getAnimation() == null)
        {
            // Starting a recording fades the cover from 0.4 to 0, and ending it fades the cover
            // from 0 back to 0.4; fill-after keeps the end value.
            float start = (isStart) ? mCoverAlpha : 0;
            float end = (isStart) ? 0 : mCoverAlpha;

            AlphaAnimation tm = new AlphaAnimation(start, end);
            tm.setDuration(mAniTime);
            tm.setFillAfter(true);
            tm.setInterpolator(new DecelerateInterpolator());

            mCover.clearAnimation();
            mCover.startAnimation(tm);
        }
    }

    private void moveVerticalAni (final View view, int startY, final int endY)
    {
        if(view.getAnimation() == null)
        {
            // The y values are absolute, because the view is first laid out at top 0 below, and
            // the x offset is always 0.
            TranslateAnimation tm = new TranslateAnimation(0, 0, startY, endY);

            tm.setAnimationListener(new Animation.AnimationListener()
            {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // keep the view at its end position once the animation is over
                    view.layout(0, endY, view.getWidth(), endY+view.getHeight());
                    // Clearing the animation lets the next moveVerticalAni call pass its
                    // getAnimation() == null check. Without it, later slides would be skipped.
                    view.setAnimation(null);
                }
            });

            tm.setDuration(mAniTime);
            // Moves the view to y 0 so that startY and endY act as absolute top positions rather
            // than offsets from where the view sits.
            view.layout(0, 0, view.getWidth(), view.getHeight());
            tm.setInterpolator(new DecelerateInterpolator());
            tm.setFillAfter(true);

            view.clearAnimation();
            view.startAnimation(tm);
        }
    }
}
