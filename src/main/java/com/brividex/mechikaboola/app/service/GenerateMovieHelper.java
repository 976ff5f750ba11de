/*
 * Builds one 640x480 H.264/AAC mp4 from a Filming's scene clips. startGenerate opens the recorder
 * and buffers every audio frame (scene audio or the chosen music) into mSounds. filterAndRecord
 * then walks the scenes in order, filtering each video frame and writing it while recordSound
 * drains the buffered audio that has come due. finishGenerate is meant to follow once step reaches
 * STEP_END_FILTER; it appends a 90-frame end roll, flushes the remaining audio and closes the
 * recorder. The public step field and the progress getters let another thread poll progress, and
 * cancel() makes the frame loop return at its next grabbed frame.
 */
package com.brividex.mechikaboola.app.service;

import android.graphics.Bitmap;

import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.activity.filming.endroll.EndRollHelper;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.Music;
import com.brividex.mechikaboola.app.model.Sound;
import com.brividex.mechikaboola.app.util.FilterUtil;
import com.brividex.mechikaboola.app.util.ImageUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class GenerateMovieHelper {

    /**
     * Values of step in the order they are reached; step stays 0 until startGenerate runs.
     */
    public static final int STEP_START_FILTER = 1;
    public static final int STEP_END_FILTER = 2;
    public static final int STEP_START_FINISH_MAKING = 3;
    public static final int STEP_END_FINISH_MAKING = 4;

    public int step = 0;
    /**
     * First filtered frame written, later used as the movie's thumbnail; it is set once and never
     * replaced.
     */
    public Bitmap mPic = null;
 
    private boolean mIsCancel = false;
    private Filming mFilming;
    private FFmpegFrameRecorder mRecorder;
    private int mSampleRate = 44100;
    /**
     * Two filters with the same effect that differ only in the stamp layer each gets per scene;
     * the frame loop alternates between them.
     */
    private ArrayList<FilterUtil> mFilter = new ArrayList<FilterUtil>();
    private ArrayList<Sound> mSounds;
    /**
     * Index of the next mSounds entry not yet written; entries before it have been recorded and
     * released.
     */
    private int mSoundCount = 0;
    /**
     * Upper timestamp bound, in microseconds, for audio written by recordSound; it starts at
     * 1,050,000 and grows by 1,000,000 each time recordSound writes.
     */
    private long mSoundCountTime = 1000000 + 50000;
    /**
     * Output time reached within the current scene, relative to the scene's start;
     * mGenerateAllTime sums these over finished scenes, so mGenerateAllTime plus a frame's own
     * timestamp places that frame on the movie's timeline.
     */
    private long mGenerateAddTime = 0;
    private long mGenerateAllTime = 0;

    public void cancel() {
        mIsCancel = true;
    }

    public GenerateMovieHelper() throws FrameRecorder.Exception {  }

    /**
     * Any previous recorder is closed first. The sample rate is probed from the first scene, then
     * overwritten by the music track's rate unless music type is 2 (scene sound), so the recorder
     * matches whichever audio startGenerate buffers. A failed probe falls back to 44100.
     */
    private void makeRecorder(Filming filming) throws FrameRecorder.Exception {
        if (mRecorder!=null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }

        // サンプルレートを取得
        FFmpegFrameGrabber grabber = null;
        try {
            grabber = new FFmpegFrameGrabber(filming.getScenePath(0));
            grabber.start();
            mSampleRate = grabber.getSampleRate();
            grabber.stop();
            grabber.release();
            grabber = null;
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            mSampleRate = 44100;
        }
        if (filming.getMusicType() != 2) {
            try {
                grabber = new FFmpegFrameGrabber(filming.getMusic().getPath());
                grabber.start();
                mSampleRate = grabber.getSampleRate();
                grabber.stop();
                grabber.release();
                grabber = null;
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
                mSampleRate = 44100;
            }
        }
        Loga.i(Consts.MOVIE.GenerateMoviePath);
        // The recorder is set to 2 audio channels, which is why mono samples are duplicated into
        // both channels when audio is buffered.
        mRecorder = new FFmpegFrameRecorder(
                Consts.MOVIE.GenerateMoviePath,
                640, 480,
                2);
        mRecorder.setFormat("mp4");
        mRecorder.setVideoBitrate(Consts.MOVIE.getVideoBitRate());
        mRecorder.setFrameRate(30);
        mRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        mRecorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
        mRecorder.setAudioBitrate(98304);
        mRecorder.setSampleRate(mSampleRate);
        mRecorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
        mRecorder.setInterleaved(false);
        mRecorder.setVideoOption("preset", "ultrafast");
        mRecorder.start();
    }

    /**
     * Blocks until every scene is filtered and written, leaving step at STEP_END_FILTER, or until
     * cancel() stops the frame loop. All audio is buffered up front so the frame loop can
     * interleave it by timestamp.
     */
    public void startGenerate(Filming filming) throws FrameGrabber.Exception, FrameRecorder.Exception {
        step = STEP_START_FILTER;
        mFilming = filming;

        makeRecorder(mFilming);

        Loga.d("======= = = 音楽格納 START");
        mSounds = new ArrayList<Sound>();
        // Type 2 uses each scene's own audio; any other type uses the selected music track.
        if (mFilming.getMusicType() == 2) {
            recordSceneSound();
        } else {
            recordSelectMusic();
        }
        Loga.d("======= = = 音楽格納 END");
        
        //　フィルター準備、２枚分
        for (int t=0; t < 2; t++) {
            FilterUtil f = new FilterUtil(App.context);
            f.setFilter(mFilming.getFilter());
            mFilter.add(f);
        }

        // フィルター＆録画開始
        filterAndRecord(0);    

    }
    
    /**
     * Handles scene i and then recurses for i + 1, so the call depth equals the scene count; the
     * base case marks filtering as done.
     */
    private void filterAndRecord(int i) {
        if (mFilming.getScenesCount()<=i) {
            Loga.d("======= = = 全コマを作成終了");
            step = STEP_END_FILTER;
            return;
        }
        Loga.d("======= = = " + i + "コマ目を作成 START");
        
        // Folds the previous scene's output length into the running offset, so this scene's frames
        // are placed after it.
        mGenerateAllTime += mGenerateAddTime;
        mGenerateAddTime = 0;

        // Filter 0 gets the stamp layer built with true and filter 1 the one built with false;
        // both are rebuilt for every scene.
        mFilter.get(0).addStamp(
                ImageUtil.makeStampLayer(mFilming.getOneScene(i).getStamps(), true)
        );
        mFilter.get(1).addStamp(
                ImageUtil.makeStampLayer(mFilming.getOneScene(i).getStamps(), false)
        );

        FrameGrabber grabber;
        grabber = null;
        Bitmap bitmap;
        int width = 640;
        int height = 480;
        long limitTime;
        
        // Frames are taken up to sec * 1,020,000 microseconds of the clip; for sec = 3 that is
        // 3,060,000, while scene audio is cut at exactly 3,000,000.
        limitTime = mFilming.getSec() * 1020000;
        grabber = new FFmpegFrameGrabber(mFilming.getScenePath(i));
        try {
            grabber.start();
            while (true) {
                Frame frame = grabber.grabFrame();
                if (frame != null) {
                    if (mIsCancel)
                        return;
                    // Frames without an image carry only audio, whose samples were already
                    // buffered in startGenerate.
                    if (frame.image == null)
                        continue;
                    Loga.i("== == == = rec  " + i + " " + grabber.getFrameRate() + " " + grabber.getLengthInFrames() + "/" + grabber.getFrameNumber() + " " + mRecorder.getFrameNumber() + " " + mRecorder.getTimestamp());
                    if (limitTime > grabber.getTimestamp()) {

                        long time = grabber.getTimestamp();
                        long timeGenerated = 0;
                        // mGenerateAddTime still holds the previous frame's in-scene time, so the
                        // parity of its count of whole 250,000 µs periods picks the filter:
                        // 300,000 gives 1, which is odd, so filter 1; 600,000 gives 2, so filter
                        // 0.
                        int filterIndex = 0;
                        // 0.25秒ごとにスタンプレイヤーを切り替える
                        if ((int)(mGenerateAddTime / 250000) % 2 == 0) {
                            filterIndex = 0;
                        } else {
                            filterIndex = 1;
                        }


                        bitmap = mFilter.get(filterIndex).getFilterApplied(
                                ImageUtil.IplImageToBitmap(frame.image, width, height));
                        opencv_core.IplImage img = ImageUtil.BitmapToIplImage(bitmap, width, height);
                        // This is the frame's place on the movie's timeline. If the recorder is
                        // already past it because earlier padding ran ahead, mGenerateAddTime
                        // takes the recorder's in-scene time instead, so the next scene's offset
                        // never falls behind what was written.
                        timeGenerated = mGenerateAllTime + time;

                        // タイムを決める
                        if (mRecorder.getTimestamp() < timeGenerated) {
                            mGenerateAddTime = time;
                        } else {
                            mGenerateAddTime = mRecorder.getTimestamp() - mGenerateAllTime;
                        }

                        // 音を足しつつ、フレームを格納
                        try {
                            //　コマ毎にたまったオーディオをとりだす
                            recordSound(mRecorder.getTimestamp());

                            // 今回動画を格納
                            frame.image = img;
                            // recordSound, called just before, writes the audio due by the
                            // recorder's current time and then puts the recorder's timestamp back,
                            // so this frame lands where the video left off.
                            mRecorder.record(frame);

                            //　　今回の時間分まで足らなければ現在のフレームを格納
                            while (mRecorder.getTimestamp() < timeGenerated) {
                                // The recorder advances one frame per record call at 30 fps, so
                                // when the clip's frames are sparser than that, the same image is
                                // repeated until output time catches up with timeGenerated.
                                Loga.i("===== LOOOP " + mRecorder.getTimestamp());
                                mRecorder.record(frame);
                            }

                            if (mPic==null) {
                                mPic = bitmap;
                            }
                        } catch (FrameRecorder.Exception e) {
                            // A failed record is only logged, and the loop goes on with the next
                            // frame.
                            Loga.e(e.toString());
                        }

                    } else {
                        Loga.i("== == == = braek " + i + " limit" + limitTime + " <= timpstamp" + grabber.getTimestamp());
                        break;
                    }
                } else {
                    break;
                }
            }
            grabber.release();
            grabber = null;
        } catch (FrameGrabber.Exception e) {
            // A grabber error ends this scene early, but the recursion below still moves on to the
            // next scene.
            Loga.e(e.toString());
        }
        Loga.d("======= = = " + i + "コマ目を作成 END");

        // 次へいく
        filterAndRecord( i + 1);
    }


    /**
     * Finish Generate
     * オーディオサンプルをエンコード、そしてRecoderを終了
     */
    public void finishGenerate(Filming filming) throws FrameRecorder.Exception {
        // Expects filterAndRecord to have finished, since the end roll is appended at the
        // recorder's current timestamp.
        step = STEP_START_FINISH_MAKING;
        mFilming = filming;
        Sound s;

        Loga.i("======= = = エンドロール作成 START");
        recordEndRoll();
        Loga.i("======= = = エンドロール作成 END");

        // 全オーディオをエンコード：映像が終わったので
        while (mSoundCount < mSounds.size()) {
            // Audio never reached by the video timeline is written here in order, each entry with
            // its own timestamp, so the soundtrack can run past the last frame.
            s = mSounds.get(mSoundCount);
            mRecorder.setTimestamp(s.timestamp);
            mRecorder.record(s.sample);
            s.release();
            s = null;
            mSoundCount++;
        }
        // Once the recorder stops, the helper is left cancelled with its lists dropped. step is
        // set to STEP_END_FINISH_MAKING last, so a poller that sees that value knows the file is
        // closed.
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;

        this.cancel();
        mSounds = null;
        mFilter = null;
        step = STEP_END_FINISH_MAKING;
    }

    /**
     * Does nothing until the next buffered sound is due at timestamp. Once it is due, every sound
     * up to mSoundCountTime is written and that bound rises by one second, so audio goes out in
     * roughly one-second batches. The first due call writes sounds stamped 0 to 1,050,000, and the
     * next batch ends at 2,050,000. The bound rises by only one second per writing call, however
     * far timestamp has moved.
     */
    private void recordSound(long timestamp) throws FrameRecorder.Exception {
        // 全オーディオをエンコード
        Sound s;
        if (mSounds.size() <= mSoundCount) return;
        s = mSounds.get(mSoundCount);
        if (timestamp < s.timestamp) return;
        while (s.timestamp <= mSoundCountTime) {
            mRecorder.setTimestamp(s.timestamp);
            mRecorder.record(s.sample);
            s.release();
            s = null;
            mSoundCount++;

            if (mSounds.size() <= mSoundCount) {
                break;
            } else {
                s = mSounds.get(mSoundCount);
            }
        }
        mSoundCountTime += 1000000;
        // Writing audio moved the recorder's clock to the last sample's time; this puts it back to
        // the caller's video time.
        mRecorder.setTimestamp(timestamp);
    }





    /**
     * Collects each scene's audio up to sec seconds and lays the scenes end to end. A scene's
     * samples are shifted by offset_addrec, which grows by the last sample timestamp of each
     * finished scene. With sec = 3 and a last sample at 2,970,000, the second scene's samples
     * start at 2,970,000.
     */
    private void recordSceneSound() throws FrameGrabber.Exception, FrameRecorder.Exception {
        long limitTime;
        long offset_addrec = 0; // タイムスタンプ記録用（ＬＯＯＰ限定）
        int scene_count;
        FrameGrabber grabber = null;

        limitTime = mFilming.getSec() * 1000000;
        scene_count = mFilming.getScenesCount();
        for (int i = 0; i < scene_count; i++) {
            grabber = new FFmpegFrameGrabber(mFilming.getScenePath(i));
            grabber.start();
            long sceneLastRecordedSampleTS = 0; // １シーンで最後に記録したオーディオのタイムスタンプ
            Buffer[] audios;
            Buffer[] nb;
            nb = new Buffer[2];
            long time = 0; // 記録開始時間を除いたタイムスタンプ
            while (true) {
                Frame frame = grabber.grabFrame();
                if (frame!=null && limitTime > grabber.getTimestamp()) {
                    audios = frame.samples;
                    if (audios != null) {
                        time = offset_addrec + grabber.getTimestamp();
                        sceneLastRecordedSampleTS = grabber.getTimestamp();
                        // モノラルは同じバッファを2チャンネルに割り当てる
                        if (audios.length == 1) {
                            nb[0] = audios[0];
                            nb[1] = audios[0];
                            audios = nb;
                            frame.samples = audios;
                        }
                        mSounds.add(new Sound(frame.samples, time));

                    }
                } else {
                    break;
                }
            }
            offset_addrec += sceneLastRecordedSampleTS;
            grabber.stop();
            grabber.release();
            grabber = null;
        }
    }


    /**
     * When getCategoryLibrary() is 2, only a window of getTotalSec() seconds from start is kept,
     * with a fade over its last 3 s, and its timestamps are shifted back by musicStart so the window
     * starts with the movie. Otherwise the whole track is kept with the grabber's own timestamps.
     */
    private void recordSelectMusic() throws FrameGrabber.Exception, FrameRecorder.Exception {
        FrameGrabber grabber = null;
        Buffer[] audios;
        Buffer[] nb;
        Music music = mFilming.getMusic();
        int musicType = music.getCategoryLibrary();
        // getStart() is multiplied by 1000 to compare with grabber timestamps in microseconds, and
        // musicEnd adds getTotalSec() seconds. With a start of 10,000 and 30 s total, musicStart
        // is 10,000,000, musicEnd 40,000,000 and fadeStart 37,000,000.
        long musicStart = music.getStart() * 1000L;
        long musicEnd = musicStart + (mFilming.getTotalSec() * 1000 * 1000);
        double fadeRange = 3000000;
        double fadeStart = musicEnd - fadeRange;

        grabber = new FFmpegFrameGrabber(music.getPath());
        grabber.start();

        nb = new Buffer[2];
        while (true) {
            Frame frame = grabber.grabFrame();

            // EOF
            if (frame==null) {
                break;
            }

            audios = frame.samples;
            // Frames without samples are skipped, so only audio reaches mSounds.
            if (audios==null || audios.length==0) {
                continue;
            }

            long current = grabber.getTimestamp();

            if (musicType == Music.MUSIC_TYPE_LIBRARY) {
                // 終わり
                if (current > musicEnd) {
                    break;
                }

                // スタートからじゃない
                if (current < musicStart) {
                    continue;
                }

                // フェードアウト処理、音の終わりを3秒とする
                if (current > fadeStart) {
                    // Linear ramp from 1 at fadeStart down to 0 at musicEnd; 1,500,000 µs into the
                    // fade gives 0.5, and the clamps keep the value within 0 to 1.
                    float v = (float)(1.0 - (current - fadeStart) / fadeRange);
                    if(v < 0.0f) v = 0.0f;
                    if(1.0f < v) v = 1.0f;
                    // Buffers are scaled in place, so the frame's samples stay the same objects.
                    for (int t = 0; t < audios.length; t++) {
                        frame.samples[t] = changeVolume(v, audios[t]);
                    }
                }
            }

            // モノラルは同じバッファを2チャンネルに割り当てる
            if (audios.length == 1) {
                nb[0] = audios[0];
                nb[1] = audios[0];
                audios = nb;
                frame.samples = audios;
            }

            mSounds.add(new Sound(frame.samples, musicType == Music.MUSIC_TYPE_LIBRARY ? current - musicStart : current));
        }
        grabber.stop();
        grabber.release();
        grabber = null;
    }

    //Change Volume
    private Buffer changeVolume(float deg , Buffer b){
        // Multiplies every element from index 0 up to capacity in place using absolute get and
        // put, so the buffer's position and limit are untouched. Integer types are truncated
        // toward zero after scaling, and buffer types not listed are returned unchanged.
        if( b instanceof ByteBuffer ){
            for(int t = 0 ; t < b.capacity(); t++){
                ((ByteBuffer)b).put(t, (byte)(((ByteBuffer)b).get(t) * deg));
            }
        }else if( b instanceof ShortBuffer ){
            for(int t = 0 ; t < b.capacity(); t++){
                ((ShortBuffer)b).put(t, (short)(((ShortBuffer)b).get(t) * deg) );
            }
        }else if( b instanceof IntBuffer ){
            for(int t = 0 ; t < b.capacity(); t++){
                ((IntBuffer)b).put(t, (int)(((IntBuffer)b).get(t) * deg) );
            }
        }else if( b instanceof FloatBuffer ){
            for(int t = 0 ; t < b.capacity(); t++){
                ((FloatBuffer)b).put(t, ((FloatBuffer)b).get(t) * deg);
            }
        }else if( b instanceof DoubleBuffer ){
            for(int t = 0 ; t < b.capacity(); t++){
                ((DoubleBuffer)b).put(t, ((DoubleBuffer)b).get(t) * deg);
            }
        }
        return b;
    }

    /**
     * EndRoll
     * @throws org.bytedeco.javacv.FrameRecorder.Exception
     */
    private void recordEndRoll() throws FrameRecorder.Exception {
        // Writes 90 frames of end-roll text after the movie: 30 fading in, 30 at full alpha 255,
        // then the 30 fade-in images again in reverse. The same Frame object is reused, and only
        // its image changes.
        String strEndroll = mFilming.getEndRollTxt();

        // 33,333 µs per frame matches the recorder's 30 fps; sec_recorded advances by this amount
        // from the recorder's time at the start of the roll.
        int frameset = (int)Math.ceil(33333.0); // フレーム設定
        long sec_recorded = mRecorder.getTimestamp();

        int rollLen = 30;
        int rollLen1set = 19;
        opencv_core.IplImage[] rollFadeOut = new opencv_core.IplImage[rollLen];

        Bitmap bitmap;
        Frame frame = new Frame();
        opencv_core.IplImage img;
        int width = 640;
        int height = 480;
        for (int i = 0; i < (rollLen*3); i++) {
            // フェードイン
            if (i<rollLen) {
                // Alpha steps by 19 per frame: 0, 19, 38 and so on.
                int alph = i*rollLen1set;
                bitmap = EndRollHelper.getRollImage(strEndroll, alph, rollLen);
                img = ImageUtil.BitmapToIplImage(bitmap, width, height);
                frame.image = img;
                // Kept so the fade-out can replay these images without drawing them again.
                rollFadeOut[i] = img;
                img = null;
                bitmap = null;
            }
            // 全表示
            else if (i<(rollLen*2)) {
                bitmap = EndRollHelper.getRollImage(strEndroll, 255, rollLen);
                img = ImageUtil.BitmapToIplImage(bitmap, width, height);
                frame.image = img;
                img = null;
                bitmap = null;
            }
            // フェードアウト
            else {
                // i = 60 maps to image 29 and i = 89 to image 0, reversing the fade-in.
                int r = rollLen*3 - i - 1;
                if (r<0) { r = 0; }
                frame.image = rollFadeOut[r];
            }

            sec_recorded += frameset;
            // The recorder's clock is only moved forward, never back, when it is behind the
            // planned end-roll time.
            if (mRecorder.getTimestamp() < sec_recorded) {
                mRecorder.setTimestamp(sec_recorded);
            }
            recordSound(mRecorder.getTimestamp());
            mRecorder.record(frame);
        }
    }


    /**
     * プログレスバースコア
     */
    public int getProgressMax() {
        // Both progress values are in units of 100 µs of output: 4 cuts of 3 s give 120,000, which
        // getProgressCurrent reaches at recorder timestamp 12,000,000.
        return mFilming.getCut() * mFilming.getSec() * 10000; // フェイクタイムスタンプ
    }
    public int getProgressCurrent() {
        // The recorder is null before makeRecorder and after finishGenerate, and both states
        // report full progress.
        if (mRecorder==null) return getProgressMax();
        return (int)(mRecorder.getTimestamp() / 100); // フェイクなタイムスタンプ
    }
}
