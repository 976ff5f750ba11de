/*
 * Imports a clip from the phone's gallery into a recording. It fills MediaStore with videos of
 * given lengths, opens the gallery picker from RecordActivity and expects only clips long enough
 * to cut to be offered. It then trims the chosen clip with a rotation and checks the resulting
 * scene file with FFmpeg. The test passes each activity result back up the chain by hand, picker
 * then recorder, and finally checks that a file which is not a video cannot be trimmed.
 */
package com.brividex.mechikaboola.filming;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.filming.gallery.GallerySelectActivity;
import com.brividex.mechikaboola.app.activity.filming.gallery.GalleryTrimActivity;
import com.brividex.mechikaboola.app.activity.filming.record.RecordActivity;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.util.SharedUtil;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Trimming rotates and scales real pixels into the encoder; the host's legacy bitmaps lose them on a matrix transform.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends AppTestCase {

    /** A video the phone's camera app left in the gallery: its MediaStore row, then the file at the row's path. */
    private static void toGallery(String name, int seconds) throws Exception {
        // The row holds a display name and a duration in milliseconds, which is what the picker
        // reads to decide whether a clip is offered.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Video.Media.DURATION, seconds * 1000);
        Uri uri = App.context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        // The file path is not chosen here: it is read back from the DATA column of the row the
        // resolver just created.
        try (Cursor c = App.context.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            // Creates the folders on that path so the video can be written at the place the row
            // points to.
            file.getParentFile().mkdirs();
            RecordTest.video(file, seconds);
        }
    }

    @Test
    public void importAndTrimACut() throws Exception {
        // Two 5-second clips, and a 2-second one that is too short to offer.
        toGallery("trip.mp4", 5);
        toGallery("walk.mp4", 5);
        toGallery("short.mp4", 2);
        SharedUtil.alreadyRecTutorial();
        ActivityController<RecordActivity> rc = Robolectric.buildActivity(RecordActivity.class).setup().windowFocusChanged(true);
        RecordActivity rec = rc.get();
        rec.findViewById(R.id.RecordMakingGallery).performClick();
        Intent pick = TestSupport.nextStarted(rec);
        // The recorder is paused while the picker is in front, as on a device.
        rc.pause();

        // Only videos longer than a cut (2 s + 0.5 s) are offered.
        GallerySelectActivity select = Robolectric.buildActivity(GallerySelectActivity.class, pick).setup().get();
        GridView grid = (GridView) select.findViewById(R.id.GallerySelectGridView);
        RecordTest.until(() -> grid.getAdapter().getCount() > 0);
        // After the first item appears, a short idle lets any further items arrive before the
        // exact count is checked.
        TestSupport.idleFor(200);
        assertEquals(2, grid.getAdapter().getCount());
        // The first one found is loaded and shown, however many are found at once.
        assertNotNull(((ImageView) select.findViewById(R.id.GallerySelectThum)).getDrawable());
        assertTrue(RecordTest.shows(select, "Choose the 1st scene"));
        select.findViewById(R.id.HeaderRight).performClick();
        Intent trimIntent = TestSupport.nextStarted(select);
        // The picked 5-second clip is passed on with its duration in milliseconds.
        assertEquals(5000, trimIntent.getIntExtra("duration", 0));

        GalleryTrimActivity trim = Robolectric.buildActivity(GalleryTrimActivity.class, trimIntent).setup().get();
        ImageView thumb = (ImageView) trim.findViewById(R.id.GalleryTrimThumImageView);
        RecordTest.until(() -> thumb.getDrawable() != null);
        // Rotating makes the trim move real pixels through a matrix transform, which needs the
        // native graphics mode set on this class.
        trim.findViewById(R.id.GalleryTrimRotateButton).performClick();
        TestSupport.idleFor(100);
        trim.findViewById(R.id.HeaderRight).performClick();
        RecordTest.until(trim::isFinishing);
        Intent trimmed = shadowOf(trim).getResultIntent();
        Filming filming = (Filming) trimmed.getSerializableExtra("filming");
        // One trimmed cut becomes one scene.
        assertEquals(1, filming.getScenesCount());
        FFmpegFrameGrabber cut = new FFmpegFrameGrabber(filming.getScenePath(0));
        cut.start();
        // The scene file is opened directly, and its frame size must be 640x480.
        assertEquals("640x480", cut.getImageWidth() + "x" + cut.getImageHeight());
        // getLengthInTime is in microseconds, so the cut must last 2 seconds within 0.3 seconds.
        assertEquals(2.0, cut.getLengthInTime() / 1e6, 0.3);
        cut.stop();

        shadowOf(select).receiveResult(trimIntent, Activity.RESULT_OK, trimmed);
        assertTrue(select.isFinishing());
        // The picker's result goes back to the recorder, which shows the new scene count once
        // resumed.
        shadowOf(rec).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        rc.resume();
        assertTrue(RecordTest.shows(rec, "01 / 06"));

        // A file that is no video leaves the trim screen standing, with nothing to trim.
        File broken = File.createTempFile("broken", ".mp4");
        trimIntent.putExtra("path", broken.getPath()).putExtra("filming", filming);
        GalleryTrimActivity none = Robolectric.buildActivity(GalleryTrimActivity.class, trimIntent).setup().get();
        TestSupport.idleFor(500);
        // Tapping Done on the broken file must not finish the screen.
        none.findViewById(R.id.HeaderRight).performClick();
        assertFalse(none.isFinishing());
    }
}
