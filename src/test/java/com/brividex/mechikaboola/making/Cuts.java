/*
 * Builds a project of real short mp4 cuts with JPEG thumbnails, the intents the making screens are
 * opened with, and a looper step for their tests. filming writes every cut and thumbnail before
 * adding its scene, so the returned project lists only files that exist.
 */
package com.brividex.mechikaboola.making;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.PostMovieData;
import com.brividex.mechikaboola.app.model.Scene;
import com.brividex.mechikaboola.app.util.FileUtil;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.nio.ShortBuffer;
import java.time.Duration;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/** A recorded project as RecordActivity leaves it, and what the making screens hand on. */
final class Cuts {
    private Cuts() {}

    /** 640x480 H.264/AAC cuts with their 320x240 thumbnails in .filming. */
    static Filming filming(int sec, int cut) throws Exception {
        assumeTrue(System.getProperty("os.arch").matches("amd64|x86_64"));
        Filming filming = new Filming(sec, cut);
        Frame frame = new Frame();
        frame.image = opencv_core.IplImage.create(640, 480, opencv_core.IPL_DEPTH_8U, 3);
        // Each cut gets its own recorder; the first colour channel is 40 * i, so the cuts' frames
        // differ, and the thumbnail colour also shifts by i.
        for (int i = 0; i < cut; i++) {
            FFmpegFrameRecorder r = new FFmpegFrameRecorder(filming.getPath() + "/VID_" + i + ".mp4", 640, 480, 1);
            r.setFormat("mp4");
            r.setVideoCodec(28);
            r.setAudioCodec(86018);
            r.setSampleRate(44100);
            r.setVideoOption("preset", "ultrafast");  // as VideoTrimHelper: slower ones keep frames back at stop()
            r.start();
            opencv_core.cvSet(frame.image, opencv_core.cvScalar(40 * i, 120, 200, 0));
            // Same length rule as RecordTest.video: sec * 30 + 10 frames, e.g. 40 for a 1 s cut,
            // each paired with 1470 silent samples.
            for (int k = 0; k < sec * 30 + 10; k++) {
                r.record(frame);
                r.record(ShortBuffer.allocate(1470));
            }
            r.stop();
            Bitmap thumb = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            thumb.eraseColor(0xFF3366CC + i);
            FileUtil.saveBitmapToJpeg(thumb, filming.getPath() + "/VID_" + i + ".jpg");
            // The scene is added only after its video and thumbnail are on disk.
            filming.addScene(new Scene("VID_" + i + ".mp4", filming.getPath()));
        }
        return filming;
    }

    static Intent screen(Class<?> screen, Filming filming, PostMovieData post) {
        // post may be null, as the decorate tests pass it.
        return new Intent(App.context, screen).putExtra("filming", filming).putExtra("postData", post);
    }

    /** Runs the main looper's tasks due within ms (its clock moves only when told). */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
