/*
 * Cuts a clip of trimSec seconds out of a video and writes it as an MP4 in the filming directory,
 * with each picture rotated, center-cropped to 4:3 and scaled to 640x480. The constructor starts
 * an FFmpeg grabber and plans the crop. getThum seeks that grabber to preview single frames.
 * startRecord seeks to the chosen start, copies video and audio into a recorder until the clip
 * length is reached, and posts progress on the bus. startRecord closes and nulls the grabber, so
 * previews must be taken before it.
 */
package com.brividex.mechikaboola.app.activity.filming.gallery.helper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.brividex.mechikaboola.app.BusHolder;
import com.brividex.mechikaboola.app.activity.filming.gallery.ottoEvent.GalleryTrimMakeMovieOttoEvent;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.brividex.mechikaboola.app.util.ImageUtil;

import java.io.File;
import java.io.IOException;

import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class VideoTrimHelper
{
    private FrameGrabber mFrameGrabber;
    private FFmpegFrameRecorder mRecorder;
    private int mTrimSec = 0;
    /**
     * Raised by startRecord; once it is set, getThum's loop stops grabbing.
     */
    private boolean mIsTrimming = false;

    private RotateCropInfo mInfo;

    public VideoTrimHelper(String path, int rotate, int trimSec) throws FrameGrabber.Exception
    {
        mTrimSec = trimSec;

        mFrameGrabber = new FFmpegFrameGrabber(path);
        mFrameGrabber.start();

        int w = mFrameGrabber.getImageWidth();
        int h = mFrameGrabber.getImageHeight();

        mInfo = new RotateCropInfo(rotate, w, h);
    }

    public Bitmap getThum(long setTime) throws FrameGrabber.Exception
    {
        // Callers pass milliseconds and the grabber uses microseconds; zero becomes 50000 µs (0.05
        // s).
        if( setTime == 0 ) setTime = 50000;
        else setTime *= 1000;

        // Estimates the frame by proportion, e.g. 300 frames over 10,000,000 µs with setTime
        // 2,000,000 µs gives frame 60.
        int capUseFrameNum = (int)(mFrameGrabber.getLengthInFrames()*setTime/mFrameGrabber.getLengthInTime());
        mFrameGrabber.setTimestamp(setTime);
        mFrameGrabber.setFrameNumber(capUseFrameNum);

        Frame  frame = null;
        Bitmap bmp = null;
        // Returns null if startRecord has begun (mIsTrimming) or no image frame is reached.
        for( ; null!=(frame=mFrameGrabber.grabFrame()) && ! mIsTrimming; )
        {
            // The seek can land early, so frames are read on until the timestamp reaches the
            // target; audio-only frames have no image and are skipped.
            if( mFrameGrabber.getTimestamp() < setTime ) continue;
            if( null == frame.image ) continue;

            bmp = mInfo.doRotateCrop( frame.image );
            break ;
        }

        return bmp;
    }

    public void startRecord(long startTime, String saveMovieName) throws FrameRecorder.Exception, IOException,
            FrameGrabber.Exception
    {
        mIsTrimming = true;

        setRecorder(saveMovieName);

        startTime    *= 1000;
        // recorder timestamps start at 0, so this is the length of the trimmed movie
        long endTime  = mTrimSec*1000000 + 1000;
        // Same proportional seek as getThum, but one frame further; frames stamped before
        // startTime are still dropped below.
        int capUseFrameNum = (int)(mFrameGrabber.getLengthInFrames()*startTime/mFrameGrabber.getLengthInTime())+1;
        mFrameGrabber.setTimestamp(startTime);
        mFrameGrabber.setFrameNumber(capUseFrameNum);

        // Video and audio stop separately once the recorder timestamp passes endTime, and the loop
        // ends when both have stopped or the source runs out. With trimSec 15, endTime is
        // 15,001,000 µs, so a recorder timestamp of exactly 15 s still records.
        boolean isImageEnd=false, isSoundEnd=false;
        Frame  frame = null;
        Bitmap bmp = null;
        for( ; null!=(frame=mFrameGrabber.grabFrame()) ;  )
        {
            if( mFrameGrabber.getTimestamp() < startTime ) continue;

            if( null != frame.image && !isImageEnd )
            {
                if( endTime < mRecorder.getTimestamp() ) {
                    isImageEnd = true;
                    if( isSoundEnd ) break;
                }

                bmp = mInfo.doRotateCrop( frame.image );
                frame.image = ImageUtil.BitmapToIplImage(bmp, bmp.getWidth(), bmp.getHeight());

                mRecorder.record(frame);

                // E.g. 7,500,500 µs of 15,001,000 µs posts 0.5; the event clamps values above 1.
                float progress = (float) mRecorder.getTimestamp() / (float) endTime;
                BusHolder.getAny().post(new GalleryTrimMakeMovieOttoEvent(progress, false));
            }
            if( null != frame.samples && !isSoundEnd )
            {
                if( endTime < mRecorder.getTimestamp() )
                {
                    isSoundEnd = true;
                    if( isImageEnd ) break;
                }

                mRecorder.record(frame);
            }
        }

        // Both ends are closed and nulled here, so a later release finds nothing left to free; the
        // final event carries progress 1 and the finish flag.
        mFrameGrabber.stop();
        mFrameGrabber.release();
        mFrameGrabber = null;

        mRecorder.stop();
        mRecorder.release();
        mRecorder=null;

        BusHolder.getAny().post(new GalleryTrimMakeMovieOttoEvent(1, true));
    }

    public void release()
    {
        if( mFrameGrabber != null )
        {
            try
            {
                mFrameGrabber.stop();
                mFrameGrabber.release();
            }
            catch(FrameGrabber.Exception e) { e.printStackTrace(); }
            mFrameGrabber = null;
        }
        // A trim that failed part way leaves its recorder open.
        if( mRecorder != null )
        {
            try
            {
                mRecorder.stop();
                mRecorder.release();
            }
            catch(FrameRecorder.Exception e) { e.printStackTrace(); }
            mRecorder = null;
        }
    }

    /**
     * Closes any earlier recorder, then opens 640x480 H.264/AAC MP4 output at 3072*1024 bps video
     * and 96*1024 bps audio. Frame rate, sample rate and channel count come from the grabber, so
     * it must already be started. The 2 passed to the constructor is the channel count, and
     * setAudioChannels replaces it.
     */
    private void setRecorder(String saveMovieName) throws FrameRecorder.Exception
    {
        if( mRecorder != null ) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }

        String savFile = FileUtil.getFilmingDir().getPath() + File.separator + saveMovieName;

        mRecorder = new FFmpegFrameRecorder(savFile, 640, 480, 2);
        mRecorder.setFormat("mp4");
        mRecorder.setVideoBitrate(3072 * 1024);
        mRecorder.setFrameRate(mFrameGrabber.getFrameRate());
        mRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        mRecorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);

        mRecorder.setAudioBitrate(96 * 1024);
        mRecorder.setSampleRate(mFrameGrabber.getSampleRate());
        mRecorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
        mRecorder.setAudioChannels(mFrameGrabber.getAudioChannels());

        mRecorder.setInterleaved(false);
        mRecorder.setVideoOption("preset", "ultrafast");
        mRecorder.start();
    }

    /**
     * Plans a rotation, a centered crop, then one uniform scale to 640x480. A 1920x1080 source at
     * angle 0 keeps its full height: factor 480/1080 ≈ 0.444, window 1440x1080 at x 240. At angle
     * 90 the planned size is 1080x1920: factor 640/1080 ≈ 0.593, window 1080x810 at y 555.
     */
    private class RotateCropInfo
    {
        public int x=0, y=0, setW, setH, angle=0;
        public Matrix matRotate, matScale;
        public RotateCropInfo(int rotDefault, int w, int h)
        {
            matRotate = new Matrix();
            matScale  = new Matrix();

            angle = rotDefault;

            boolean isRot = (angle==90 || angle==270);
            int fromW = (isRot) ? h : w;
            int fromH = (isRot) ? w : h;

            final int toW = 640;
            final int toH = 480;
            float wDegree = (float)toW/fromW;
            float hDegree = (float)toH/fromH;
            float fSmall;
            if( wDegree < hDegree ) {
                fSmall = hDegree;
                setW = (int)(fromH * 1.334F);
                setH = fromH;
            }
            else {
                fSmall = wDegree;
                setW = fromW;
                setH = (int)(fromW * ((float)toH/toW));
            }

            matRotate.postRotate(angle);
            matScale.postScale(fSmall, fSmall);
            x = (fromW-setW)/2; // 左右
            y = (fromH-setH)/2; // 上下
        }

        /**
         * createBitmap with the rotate matrix gives the swapped size for 90 and 270, which matches
         * the size the crop offsets were planned on.
         */
        public Bitmap doRotateCrop(opencv_core.IplImage img)
        {
            int w = img.width();
            int h = img.height();

            Bitmap bmp = ImageUtil.IplImageToBitmap( img, w, h );
            if( angle != 0) {
                bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matRotate, true);
            }

            bmp = Bitmap.createBitmap(bmp, x, y, setW, setH, matScale, true);
            return bmp;
        }
    }
}
