/*
 * Shows a landscape camera preview inside a given LinearLayout and records one MP4 clip of a set
 * length, using the old android.hardware.Camera and MediaRecorder APIs. initCamera opens the back
 * or front camera and adds a CameraView, whose surface callbacks attach and size the preview.
 * startRecording unlocks the camera, hands it to a new MediaRecorder, and posts a timed stop on a
 * Handler; that stop gives the file name to the listener. mCamera, mHolder and the chosen
 * recording size are shared between the helper and its CameraView, so initCamera must run before
 * startRecording. releaseCamera ends any recording before it frees the camera.
 */
package com.brividex.mechikaboola.app.activity.filming.record;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.util.DateUtil;
import com.brividex.mechikaboola.app.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 録画の動画のヘルパークラス
 */
public class RecordHelper {

    private int mRecSec = 0;//録画の秒数
    private Context mContext;
    private Camera mCamera;
    /**
     * Holder of the current CameraView, set in its constructor and again in surfaceChanged.
     * initVideoSettings uses its surface as the recorder's preview display.
     */
    private SurfaceHolder mHolder;
    private CameraView mCameraView;
    private MediaRecorder mMediaRecorder;
    /**
     * Chosen by setPreviewSize and used as both the preview size and the recorder's video size. If
     * no supported size matches, the previous values stay, which start at 0.
     */
    private int mRecWidth;
    private int mRecHeight;
    private LinearLayout mSurfaceArea;

    private boolean mIsFlash = false;
    private boolean mIsFront = false;
    private boolean mHasFront = true;
    private boolean mIsRecording = false;

    /**
     * Filled by checkHasFrontCamera. With several cameras facing the same way, the last index
     * wins; a facing that is not found leaves its id at 0.
     */
    private int mFrontCameraID;
    private int mBackCameraID;

    private String mSaveFileName;

    private RecordEventListener mRecordEventListener = null;

    /**
     * The no-argument Handler binds to the constructing thread's looper, so the timed stop runs on
     * that thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mFinishRunnable;

    /**
     * コンストラクタ
     */
    public RecordHelper(Context context, LinearLayout surfaceArea, int sec) {

        mContext = context;
        mSurfaceArea = surfaceArea;
        mRecSec = sec;

        // Also stores the back and front camera ids, which getCameraInstance reads, so it runs
        // before any camera is opened.
        mHasFront = checkHasFrontCamera();

        // Shared by the timed stop and releaseCamera, so both paths report the clip's file name to
        // the listener.
        mFinishRunnable = new Runnable() {
            @Override
            public void run() {
                String fileName = stopRecording();
                if (mRecordEventListener != null) mRecordEventListener.finishRecordingListener(fileName);
            }
        };
    }

    /**
     * 録画の終了のイベントリスナーを定義する
     */
    public interface RecordEventListener {
        public void finishRecordingListener(String fileName);
    }

    public void setEventListener(RecordEventListener listener) {
        mRecordEventListener = listener;
    }

    public void setSec(int sec) {
        mRecSec = sec;
    }

    /**
     * 各種状態のゲッター
     */
    public boolean isFlash() {
        return mIsFlash;
    }

    public boolean isFront() {
        return mIsFront;
    }

    public boolean hasFront() {
        return mHasFront;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * 録画の開始
     */
    public void startRecording() {

        // A call made while already recording does nothing.
        if (!mIsRecording) {
            mIsRecording = true;
            // initVideoSettings sets mIsRecording back to false if prepare throws IOException, so
            // the flag is checked again before the stop is posted. For example, with mRecSec 5 the
            // stop runs 5 * 1000 + 900 = 5900 ms after start.
            initVideoSettings();

            // 指定秒数に900ミリ秒を加えた後に録画を終了する
            // Not posted when the recorder could not start.
            if (mIsRecording) mHandler.postDelayed(mFinishRunnable, mRecSec * 1000 + 900);
        }
    }

    /**
     * 録画の完了
     */
    public String stopRecording() {

        // Can be called when nothing is recording. It then returns the previous file name, or null
        // if nothing has been recorded yet. A pending automatic stop is dropped, so it cannot stop a
        // later recording.
        mIsRecording = false;
        mHandler.removeCallbacks(mFinishRunnable);

        // The recorder is stopped, reset and released before Camera.lock takes the camera back;
        // the camera can only be reconfigured or released once the recorder no longer holds it.
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mCamera != null) {
            mCamera.lock();
        }

        return mSaveFileName;
    }

    /**
     * カメラの初期化
     */
    public void initCamera() {

        // Removes the previous preview view, so calling initCamera again, as a camera switch does,
        // leaves only one CameraView in the area.
        if (mCameraView != null) {
            mSurfaceArea.removeView(mCameraView);
        }

        // The view takes the long display side as its width and a 4:3 height. For a 1920x1080
        // display, viewWidth is 1920, viewShort is 1080, viewHeight is 1920 / 4 * 3 = 1440 and
        // margin is (1440 - 1080) / 2 * -1 = -180. The preview therefore overflows by 180 px above
        // and below and stays centred.
        int viewWidth = App.displayWidth < App.displayHeight ? App.displayHeight : App.displayWidth;
        int viewShort = App.displayWidth < App.displayHeight ? App.displayWidth : App.displayHeight;
        int viewHeight = viewWidth / 4 * 3;
        int margin = (viewHeight - viewShort) / 2 * -1;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
        layoutParams.setMargins(0, margin, 0, 0);

        // This may return null. The view is still added, but setPreviewSize is skipped and the
        // surface callbacks do nothing.
        mCamera = getCameraInstance();
        mCameraView = new CameraView(mContext);
        mCameraView.setLayoutParams(layoutParams);
        mSurfaceArea.addView(mCameraView);

        if (mCamera != null) setPreviewSize();

    }

    private void setPreviewSize() {

        // Exactly 640x480 is preferred. Otherwise the first listed size with a width/height ratio
        // of at most 1.4 that fits within 640x480 is used. For example, 352x288 (ratio 1.22)
        // qualifies, while 800x480 (ratio 1.67) does not.
        List<Camera.Size> sizeList = mCamera.getParameters().getSupportedPreviewSizes();

        for (Camera.Size size : sizeList) {
            if (size.width == 640 && size.height == 480) {
                mRecWidth = size.width;
                mRecHeight = size.height;
                return;
            }
        }

        for (Camera.Size size : sizeList) {
            if (((float) size.width) / size.height <= 1.4) {
                if (size.width <= 640 && size.height <= 480) {
                    mRecWidth = size.width;
                    mRecHeight = size.height;
                    return;
                }
            }
        }
    }

    /**
     * カメラの解放
     */
    public void releaseCamera() {

        // Stops recording first so the recorder lets go of the camera before it is released. A
        // recording cut short here still reaches the listener with its file.
        if (mIsRecording) mFinishRunnable.run(); else stopRecording();

        // The preview callback is cleared and the preview stopped before release, so no frame
        // callback reaches a released camera.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        // Releasing the camera turns its torch off, so the flag is reset to match.
        mIsFlash = false;
    }

    /**
     * フラッシュのトゲル
     */
    public void toggleFlash() {
        setFlash(!mIsFlash);
    }

    /**
     * フラッシュを設定する
     *
     * @param setting フラッシュの設定（true→フラッシュオン、false→フラッシュオフ）
     */
    public void setFlash(boolean setting) {

        // Only the back camera is treated as having a light. With the front camera active, the
        // call changes nothing, including mIsFlash.
        if (!mIsFront) {
            mIsFlash = setting;

            // TORCH keeps the light on continuously, which suits video, unlike a flash fired per
            // capture.
            String flashMode = mIsFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            Camera.Parameters cameraParam = mCamera.getParameters();
            cameraParam.setFlashMode(flashMode);
            mCamera.setParameters(cameraParam);
            mCamera.startPreview();
        }
    }

    /**
     * インカカメきりかえ
     */
    public void toggleFrontCamera() {

        // Without a front camera this does nothing. A running clip is ended with stopRecording, so
        // the listener is not told about it; releaseCamera then finds mIsRecording false.
        if (mHasFront) {
            if (mIsRecording) stopRecording();

            // The flag flips before initCamera, so getCameraInstance opens the other camera's id.
            mIsFront = !mIsFront;
            releaseCamera();
            initCamera();
        }
    }

    /**
     * カメラのインスタンスを取得する
     *
     * @return カメラのインスタンス
     */
    private Camera getCameraInstance() {

        Camera c = null;
        // Any failure from Camera.open, such as the camera being in use, is swallowed and null is
        // returned.
        int id = mIsFront ? mFrontCameraID : mBackCameraID;

        // カメラのインスタンスを取得する
        try {
            c = Camera.open(id);
        } catch (Exception e) {

        }
        return c;
    }

    /**
     * インカカメがあるかどうかチェックする
     *
     * @return インカカメの有無（true→インカカメあり、false→なし）
     */
    private boolean checkHasFrontCamera() {

        boolean ret = false;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo caminfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, caminfo);
            int facing = caminfo.facing;
            if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mBackCameraID = i;
            } else if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFrontCameraID = i;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 録画の設定を行う
     */
    private void initVideoSettings() {

        try {

            // The file is named from the Unix time, with "_f" added for the front camera, for
            // example VID_<time>_f.mp4. The name is kept in mSaveFileName for stopRecording to
            // return.
            File recordDir = FileUtil.getFilmingDir();

            String extra = mIsFront ? "_f" : "";
            mSaveFileName = "VID_" + DateUtil.getUnixTime() + extra + ".mp4";

            File saveFile = new File(recordDir, mSaveFileName);

            // Unlocking lets MediaRecorder use the camera. It must be paired with lock, which
            // stopRecording and the IOException path both do.
            mCamera.unlock();

            mMediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: sources, then output format, then size and encoders,
            // then output file, prepare and start.
            mMediaRecorder.setPreviewDisplay(this.mHolder.getSurface());
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoSize(mRecWidth, mRecHeight);

            // Optional settings are found by name through reflection, so any method the runtime
            // MediaRecorder lacks is skipped, and an invoke failure is only printed. The values
            // set are mono audio, 96 * 1024 = 98304 bps audio, 3 * 1024 * 1024 = 3145728 bps
            // video, 44100 Hz sampling and 30 fps.
            Method[] methods = mMediaRecorder.getClass().getMethods();
            for (Method method : methods) {
                try {
                    if (method.getName().equals("setAudioChannels")) {
                        method.invoke(mMediaRecorder, 1);
                    } else if (method.getName().equals("setAudioEncodingBitRate")) {
                        method.invoke(mMediaRecorder, 96 * 1024);
                    } else if (method.getName().equals("setVideoEncodingBitRate")) {
                        method.invoke(mMediaRecorder, 3 * 1024 * 1024);
                    } else if (method.getName().equals("setAudioSamplingRate")) {
                        method.invoke(mMediaRecorder, 44100);
                    } else if (method.getName().equals("setVideoFrameRate")) {
                        method.invoke(mMediaRecorder, 30);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(saveFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        }
        catch (IOException e) {
            e.printStackTrace();
            // Nothing records: the recorder is freed and the camera taken back.
            mIsRecording = false;
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    /**
     * Writes the outer mHolder, so each new CameraView changes the surface that the next recording
     * previews to.
     */
    class CameraView extends SurfaceView implements SurfaceHolder.Callback {

        public CameraView(Context context) {
            super(context);

            mHolder = getHolder();
            mHolder.addCallback(this);
            // Early Android versions need this surface type for camera preview; later versions set
            // it on their own.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mCamera != null) {
                try {
                    // If the preview cannot be attached, the camera is released and nulled, so
                    // later calls see no camera.
                    mCamera.setPreviewDisplay(holder);
                } catch (Exception e) {
                    mCamera.release();
                    mCamera = null;
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            if (mCamera != null) {
                mHolder = holder;
                // The preview is stopped before its parameters change and restarted at mRecWidth x
                // mRecHeight, so it matches the recorded video size.
                mCamera.stopPreview();

                Camera.Parameters camParams = mCamera.getParameters();
                camParams.setPreviewSize(mRecWidth, mRecHeight);
                mCamera.setParameters(camParams);
                mCamera.startPreview();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // When the surface goes away, the camera is released; an active recording is finished
            // first and reported to the listener.
            releaseCamera();
        }

    }
}
