/*
 * Android service that turns a Filming into a movie and hands it to UploadMovieService. It expects
 * two start intents. Step 1 copies the filming and runs GenerateMovieHelper.startGenerate on its
 * own thread. Step 2 saves the filming, shows a notification and starts a 500 ms timer that
 * watches the helper's step, calls finishGenerate once filtering ends, and then uploads and stops
 * the service. Cancellation is carried by mIsCancel and the helper's cancel(), set from onDestroy
 * or on error.
 */
package com.brividex.mechikaboola.app.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.helper.NotifyHelper;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.PostMovieData;
import com.brividex.mechikaboola.app.util.DateUtil;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.brividex.mechikaboola.app.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class GenerateMovieService extends Service {

    public static final int STEP1_START_MAKING = 1;
    public static final int STEP2_FINISH_MAKING = 2;

    private NotifyHelper mNotify;
    private Timer mStatusCheckTimer;
    
    private boolean mIsCancel = false;
    private int mStartId;
    private GenerateMovieHelper mGenerator;

    private Filming mFilming;
    private PostMovieData mPostData;



    /**
     * Checks whether any running service's class name equals this class's name.
     */
    public static boolean isRunning() {
        ActivityManager activityManager = (ActivityManager)App.context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(GenerateMovieService.class.getName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }


    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mStartId = startId;

        // Service Status
        int step = intent.getIntExtra("step", 0);

        // Any other step value, including the 0 default when the extra is missing, does nothing.
        if (step == STEP1_START_MAKING) {
            startGenerate(intent);
        } else if (step == STEP2_FINISH_MAKING) {
            finishGenerate(intent);
        }

        // The system does not restart the service if it is killed, so an interrupted generation is
        // not resumed.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        // Setting the flag first lets the worker thread and the timer see cancellation;
        // stopGenerate then cancels the helper's frame loop.
        mIsCancel = true;
        stopGenerate();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent arg0) { return null; }



    /** 映像作成開始 */
    private void startGenerate(Intent intent) {
        mFilming = (Filming)intent.getSerializableExtra("filming");
        mFilming.setPath(FileUtil.getGenerateDir().getPath());

        if (mIsCancel) {
            return;
        }

        // The worker thread copies the filming into the generate directory before creating the
        // helper, and the helper's startGenerate blocks this thread through every scene.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtil.copyFilmingToGenerate();
                    if (mIsCancel) return;
                    mGenerator = new GenerateMovieHelper();
                    mGenerator.startGenerate(mFilming);
                } catch (FrameGrabber.Exception e) {
                    Loga.e(e.toString());
                    showError();
                    stopSelf();
                } catch (Exception e) {
                    Loga.e(e.toString());
                    showError();
                    stopSelf();
                }
            }
        }).start();
    }



    /** 映像作成終了 */
    private void finishGenerate(Intent intent) {
        mFilming = (Filming)intent.getSerializableExtra("filming");
        mFilming.setPath(FileUtil.getGenerateDir().getPath());
        mPostData = (PostMovieData)intent.getSerializableExtra("postData");
        mFilming.save();
        // The backup path is the saved filming's path; startUpload deletes it later unless it is
        // the filming directory itself.
        mPostData.setBackupPath(mFilming.getPath());
        FileUtil.getFilmingDir();

        /**
         * Make Notify
         */
        mNotify = new NotifyHelper();
        mNotify.forGenerate(this);
        mNotify.forGenerateUpdateTicker(getString(R.string.MovieProgressMakingStart));

        stopStatusTimer();
        // java.util.Timer runs its tasks one after another on a single thread, so while
        // finishGenerate blocks one tick, later ticks wait instead of overlapping it.
        mStatusCheckTimer = new Timer(false);
        mStatusCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // session disable
                if (mIsCancel) {
                    stopSelf();
                    return;
                }

                // Generate Info Update
                if (mNotify == null || mGenerator==null) {
                    // This also stops the service if the step-1 thread has not yet created the
                    // helper when the timer fires, and the first tick comes with no delay.
                    stopSelf();
                    return;
                }

                mNotify.forGenerateUpdateProgress(mGenerator.getProgressMax(), mGenerator.getProgressCurrent());

                // プロセス別処理
                // 最終処理開始
                if (mGenerator.step == GenerateMovieHelper.STEP_END_FILTER) {
                    try {
                        // Runs on the timer thread; when it returns, step is
                        // STEP_END_FINISH_MAKING and the next tick performs the upload.
                        mGenerator.finishGenerate(mFilming);
                    } catch (FrameRecorder.Exception e) {
                        e.printStackTrace();
                        showError();
                        stopSelf();
                    }
                }
                // 終了処理
                else if (mGenerator.step == GenerateMovieHelper.STEP_END_FINISH_MAKING) {
                    stopStatusTimer();
                    // mPic is the first filtered frame, and a 320 resize of it becomes the post's
                    // picture.
                    mPostData.setPic(ImageUtil.makeResizedBmp(mGenerator.mPic, 320));
                    startUpload();
                    mNotify.forGenerateUpdateTicker(getString(R.string.MovieProgressEnd));
                    stopSelf();
                }
            }
        }, 0, 500);
    }


    /** アップロード開始 */
    private void startUpload() {
        // ロールを保存
        if (mPostData.getRoll()) {
            // When the roll flag is set, a copy named VID_ plus the Unix time is saved and added
            // to the gallery; a failed copy is only logged, and the gallery call still runs.
            String fname = "VID_" + DateUtil.getUnixTime();
            String fpath = FileUtil.getSaveMovieDir().getPath() + File.separator + fname + ".mp4";
            try {
                FileUtil.copyFile(mPostData.getMoviePath(), fpath);
            } catch (IOException e) {
                Loga.e(e.toString());
            }
            FileUtil.addGallery(fpath);
            fpath = null;
        }

        // BackupPathがFilmingの保存先でなければ削除する
        if (!FileUtil.getFilmingDir().toString().equals(mPostData.getBackupPath())) {
            // Deleted only when the backup path differs from the filming directory, compared as
            // path strings.
            FileUtil.delDir(mPostData.getBackupPath());
        }
        mPostData.saveForUpload(true);
        // The generate directory is removed after the post is saved for upload, and
        // UploadMovieService receives the model path.
        FileUtil.delDir(FileUtil.getGenerateDir());


        /**
         * Upload Service
         */
        stopForeground(true);
        Intent sv = new Intent(App.context, UploadMovieService.class);
        sv.putExtra("path", mPostData.getModelPath());
        App.context.startService(sv);
    }


    private void showError() {
        if (mNotify != null) {
            mNotify.forGenerateError(getString(R.string.MovieProgressError));
        }
        // Stops the polling timer and cancels the helper; stopping the service is left to the
        // caller.
        stopGenerate();
        stopForeground(true);
    }

    /** 停止させる */
    private void stopGenerate() {
        stopStatusTimer();
        if (mGenerator!=null) {
            mGenerator.cancel();
        }
    }

    private void stopStatusTimer() {
        // Does nothing when no timer exists, so callers may invoke it more than once.
        if (mStatusCheckTimer!=null) {
            mStatusCheckTimer.cancel();
            mStatusCheckTimer.purge();
            mStatusCheckTimer=null;
        }
    }
}
