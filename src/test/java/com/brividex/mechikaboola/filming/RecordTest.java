/*
 * Drives RecordActivity and the screens it opens under Robolectric, checking both what the screen
 * shows and what the app keeps on disk in filming.dat and the saved folder. Time moves in two
 * ways: pass moves the main looper's clock so posted timers fire, while record and until also wait
 * on the wall clock, which cut names and other threads follow. openRecord opens the camera and
 * makes one short sample video per test instance. record then stands in for a real cut by copying
 * that video over the scene file the app has just named. Before each test, firstRun clears login
 * and tutorial state and registers two cameras.
 */
package com.brividex.mechikaboola.filming;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.activity.filming.preview.PreviewActivity;
import com.brividex.mechikaboola.app.activity.filming.preview.SortableGridView;
import com.brividex.mechikaboola.app.activity.filming.record.RecordActivity;
import com.brividex.mechikaboola.app.activity.filming.savedList.SavedListActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.register.RegisterIndexActivity;
import com.brividex.mechikaboola.app.activity.tutorial.TutorialHomeActivity;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.Scene;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 34, 35, 37, 38 and the first-run tutorial: the record screen and the screens it opens. Its helpers
 * (a camera-like 640x480 H.264/AAC video, recording a cut, dialogs, the host's clock) serve GalleryTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends AppTestCase {
    /**
     * Set together by openRecord: rc drives lifecycle calls and window focus, and rec is queried
     * for views.
     */
    private ActivityController<RecordActivity> rc;
    private RecordActivity rec;
    /**
     * Sample video copied into each recorded scene; openRecord makes it on first use, and the
     * preview test makes it itself.
     */
    private File cut;

    /**
     * Writes a 640x480 mp4 of one flat colour with silent audio; assumeTrue skips the test, rather
     * than failing it, on any other host architecture.
     */
    static File video(File file, double seconds) throws Exception {
        assumeTrue(System.getProperty("os.arch").matches("amd64|x86_64"));
        file.deleteOnExit();
        FFmpegFrameRecorder r = new FFmpegFrameRecorder(file.getPath(), 640, 480, 1);
        r.setFormat("mp4");
        r.setVideoCodec(28);
        r.setVideoOption("preset", "ultrafast");
        r.setFrameRate(30);
        r.setAudioCodec(86018);
        r.setSampleRate(44100);
        r.start();
        Frame frame = new Frame();
        frame.image = opencv_core.IplImage.create(640, 480, opencv_core.IPL_DEPTH_8U, 3);
        opencv_core.cvSet(frame.image, opencv_core.cvScalar(40, 120, 200, 0));
        // seconds * 30 + 10 frames at 30 fps, e.g. 70 for 2 s, so the file runs a little past the
        // asked length; each frame is paired with 1470 zero samples, which is 44100 / 30, so the
        // audio keeps pace with the video.
        for (int k = 0; k < seconds * 30 + 10; k++) {
            r.record(frame);
            r.record(ShortBuffer.allocate(1470));
        }
        // stop() writes the file out before release() frees the recorder, so the order matters.
        r.stop();
        r.release();
        return file;
    }

    /**
     * Records a cut of the project's length. The host's recorder writes no video: the camera's cut is copied
     * to the scene's file. Cuts are named by their starting second, so each starts in a new one.
     */
    private File record() throws Exception {
        // until spins the looper and sleeps until the wall-clock second changes; without this, two
        // cuts started in one second would share a name.
        long second = System.currentTimeMillis() / 1000;
        until(() -> System.currentTimeMillis() / 1000 > second);
        String dat = FileUtil.getFilmingDir() + "/filming.dat";
        rec.findViewById(R.id.RecordBtnRec).performClick();
        // Reads the length from disk because the format may have changed; a 2 s project passes
        // 2900 ms, so its stop timer has fired with 900 ms to spare.
        pass(((Filming) FileUtil.loadModel(dat)).getSec() * 1000 + 900);
        // Reloaded after the stop, so the new scene is the last one listed.
        Filming kept = (Filming) FileUtil.loadModel(dat);
        File scene = kept.getSceneFile(kept.getScenesCount() - 1);
        // Files.copy with no options throws FileAlreadyExistsException if the scene file is
        // already there.
        Files.copy(cut.toPath(), scene.toPath());
        return scene;
    }

    /**
     * Substring match against the window's texts as TestSupport joins them, so a short text can
     * match inside a longer one; callers add a trailing newline to pin a whole line.
     */
    static boolean shows(Activity activity, String text) {
        return TestSupport.texts(activity.getWindow().getDecorView()).contains(text);
    }

    /**
     * Taps the length-and-count area and runs due tasks; the latest dialog is the format picker
     * only if the tap opened one.
     */
    private Dialog formats() {
        rec.findViewById(R.id.RecordSecAndCutArea).performClick();
        pass(0);
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        // Runs due tasks first so a dialog opened by the previous tap is showing, then returns its
        // joined texts.
        pass(0);
        return TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static void answer(int buttonId) {
        // Which of a dialog's buttons saves or deletes differs by dialog, so callers pass the id.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        pass(0);
    }

    /** Moves the host's clock on; the main looper runs what falls due. */
    static void pass(long millis) {
        // idleFor advances the looper's clock by exactly millis and runs every task due by then in
        // order; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits (at most 20 s) for other threads, moving the host's clock on. */
    static void until(BooleanSupplier done) {
        // The deadline is wall-clock time, so the 20 s is real time, not looper time; each turn
        // moves the looper 10 ms and sleeps 10 ms, so both posted tasks and background threads
        // progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            pass(10);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    @Before
    public void firstRun() {
        TestSupport.server();
        // The app's preferences outlive a test.
        SharedUtil.setLogOut();
        // Each test starts on a first run unless it marks a tutorial done itself.
        SharedUtil.clearTutorial();
        // Registers ids 0 and 1 with facing equal to the id, which are CameraInfo's back and front
        // values, so the screen finds both cameras.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    private void openRecord(Intent intent) throws Exception {
        // JUnit builds a new instance per test, so each test makes its own sample once.
        if (cut == null) cut = video(File.createTempFile("cut", ".mp4"), 2);
        // intent may be null when a test opens the camera directly; setup() runs create through
        // resume before focus is given.
        rc = Robolectric.buildActivity(RecordActivity.class, intent).setup().windowFocusChanged(true);
        rec = rc.get();
    }

    private static String kept() {
        // Lists the scene file names in order, separated by single spaces. With no scenes it
        // returns an empty string, whose split(" ") still has length 1, so callers count only
        // after a cut.
        Filming kept = (Filming) FileUtil.loadModel(FileUtil.getFilmingDir() + "/filming.dat");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < kept.getScenesCount(); i++) names.append(kept.getOneScene(i).getFileName()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void firstRunTutorialLeadsToCamera() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
        // Home, opened with no tutorial done, starts the tutorial screen.
        Intent tutorial = TestSupport.nextStarted(home);
        assertEquals(TutorialHomeActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialHomeActivity t = Robolectric.buildActivity(TutorialHomeActivity.class, tutorial).setup().windowFocusChanged(true).get();
        // Back on the first page comes before any choice; the isFinishing check below shows it
        // does not end the tutorial.
        t.onBackPressed();
        t.findViewById(R.id.TutorialSingleBtn).performClick();
        assertTrue(shows(t, t.getString(R.string.TutorialHome2Text)) && !t.isFinishing());
        // From the second page, two Next taps reach the seventh page and then the end, which marks
        // the tutorial done and starts the camera.
        t.findViewById(R.id.TutorialNextBtn).performClick();
        assertTrue(shows(t, t.getString(R.string.TutorialHome7Text)));
        t.findViewById(R.id.TutorialNextBtn).performClick();
        assertTrue(t.isFinishing() && SharedUtil.isAlreadyHomeTutorial());
        assertEquals(RecordActivity.class.getName(), TestSupport.nextStarted(t).getComponent().getClassName());

        // Skip ends it without the camera.
        SharedUtil.clearTutorial();
        // A new screen from the same intent, since the first has finished.
        t = Robolectric.buildActivity(TutorialHomeActivity.class, tutorial).setup().windowFocusChanged(true).get();
        t.findViewById(R.id.TutorialSingleBtn).performClick();
        t.findViewById(R.id.TutorialSkip).performClick();
        assertTrue(t.isFinishing() && SharedUtil.isAlreadyHomeTutorial());
        assertNull(TestSupport.nextStarted(t));
    }

    @Test
    public void recordSixCuts() throws Exception {
        // With the home tutorial marked done, Home leads to the camera rather than the tutorial.
        SharedUtil.alreadyHomeTutorial();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, so the exact text is compared
        // and the tap goes to the label's parent.
        home.getWindow().getDecorView().findViewsWithText(found, "Record", View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if ("Record".equals(((TextView) v).getText().toString())) ((View) v.getParent()).performClick();
        openRecord(TestSupport.nextStarted(home));
        // The first visit walks through the record tutorial, then asks a guest to register.
        assertTrue(shows(rec, rec.getString(R.string.TutorialCameraFirstText)));
        rec.findViewById(R.id.TutorialSingleBtn).performClick();
        // Steps 2 to 6 are five Next taps after the first page.
        for (int step = 2; step <= 6; step++) rec.findViewById(R.id.TutorialNextBtn).performClick();
        assertTrue(SharedUtil.isAlreadyRecTutorial());
        assertEquals(RegisterIndexActivity.class.getName(), TestSupport.nextStarted(rec).getComponent().getClassName());
        // The register screen taking the focus opens no second one.
        while (TestSupport.nextStarted(rec) != null) { }
        rc.windowFocusChanged(false);
        assertNull(TestSupport.nextStarted(rec));

        // Six cuts fill the default 2 s x 6 pattern; after cut i the stored project must list
        // exactly i scenes.
        for (int i = 1; i <= 6; i++) {
            record();
            assertEquals(i, kept().split(" ").length);
        }
        assertTrue(shows(rec, "06 / 06"));
        // The last cut starts the next screen with the project as its filming extra; the flags say
        // every scene is recorded and on disk.
        Filming done = (Filming) TestSupport.nextStarted(rec).getSerializableExtra("filming");
        assertTrue(done.isRecordAllScenes() && done.isExistAllSceneFile());
    }

    @Test
    public void formatChangeAsksToDeleteOrSave() throws Exception {
        // With the record tutorial marked done, the camera opens without the walk-through.
        SharedUtil.alreadyRecTutorial();
        openRecord(null);
        File first = record();
        // "Other" opens page 2 with 1 s x 24.
        assertTrue(formats().findViewById(R.id.SelectSecAndCut_Btn1_1).isSelected());
        ShadowDialog.getLatestDialog().findViewById(R.id.SelectSecAndCut_Btn1_4).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.SelectSecAndCut_Btn2_2).performClick();
        // A recorded cut is kept on Save.
        assertTrue(dialogText().contains("You have 1 recorded scenes."));
        // Right is Save: the recorded cut moves into a new saved folder and the camera restarts at
        // 00 / 24.
        answer(R.id.CommonDialogBtnRight);
        assertTrue(shows(rec, "1 sec / 24 scenes\n") && shows(rec, "00 / 24"));
        assertEquals(24, SharedUtil.getCut());
        // listFiles()[0] is the only saved project so far.
        assertTrue(new File(FileUtil.getSavedDir().listFiles()[0], first.getName()).exists());
        // Delete drops the recorded cut.
        File second = record();
        // Btn1_3 is 12 s in one shot; dialogText here only waits for the question to show.
        formats().findViewById(R.id.SelectSecAndCut_Btn1_3).performClick();
        dialogText();
        // Left is Delete: the cut's file is removed and no second saved folder appears.
        answer(R.id.CommonDialogBtnLeft);
        assertFalse(second.exists());
        assertTrue(shows(rec, "12 sec / one shot\n"));
        assertEquals(1, FileUtil.getSavedDir().listFiles().length);
        // With nothing recorded it changes without asking.
        formats().findViewById(R.id.SelectSecAndCut_Btn1_1).performClick();
        // No question stays open after a choice made with nothing recorded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shows(rec, "2 sec / 6 scenes\n"));
    }

    @Test
    public void leavingDuringCountdownOrCutLetsTheNextCutRecord() throws Exception {
        SharedUtil.alreadyRecTutorial();
        openRecord(null);
        // A countdown left half way is dropped; back on the screen a tap records.
        ArrayList<View> timer = new ArrayList<>();
        // The timer button is found by its text, and its first match is tapped.
        rec.getWindow().getDecorView().findViewsWithText(timer, "Timer", View.FIND_VIEWS_WITH_TEXT);
        timer.get(0).performClick();
        // One second into the countdown, pause and resume leave the screen and return to it.
        pass(1000);
        rc.pause().resume();
        record();
        // A cut left half way is kept, and its stop timer no longer cuts the next one short.
        rec.findViewById(R.id.RecordBtnRec).performClick();
        pass(1000);
        rc.pause().resume();
        // record() waits the full length plus 900 ms, so an old stop timer firing early would
        // leave this cut short.
        record();
        // Three scenes: the first cut, the one left half way, and the last; the last two differ
        // because record() waits for a new second first.
        String[] cuts = kept().split(" ");
        assertTrue(cuts.length == 3 && !cuts[1].equals(cuts[2]));
    }

    private SavedListActivity openList() {
        // Taps the saved-list area and builds the SavedListActivity that the camera started.
        rec.findViewById(R.id.RecordMakingListArea).performClick();
        return Robolectric.buildActivity(SavedListActivity.class, TestSupport.nextStarted(rec)).setup().windowFocusChanged(true).get();
    }

    @Test
    public void saveResumeAndDeleteProjects() throws Exception {
        TestSupport.loginAs(TestSupport.uniqueName("saved"));
        SharedUtil.alreadyRecTutorial();
        openRecord(null);
        // Save & new keeps a 1 s x 12 cut in a saved project and starts an empty 2 s x 6 one.
        formats().findViewById(R.id.SelectSecAndCut_Btn1_2).performClick();
        File first = record();
        // Save & new asks first; Right keeps the cut in a saved project.
        rec.findViewById(R.id.RecordSaveAndNewIconArea).performClick();
        dialogText();
        answer(R.id.CommonDialogBtnRight);
        assertTrue(shows(rec, "2 sec / 6 scenes\n") && shows(rec, "00 / 06"));
        assertTrue(new File(FileUtil.getSavedDir().listFiles()[0], first.getName()).exists());
        File second = record();
        // An empty folder in the saved dir, which the list must drop.
        new File(FileUtil.getSavedDir(), "broken").mkdir();

        // The list shows it (a broken folder is dropped); resuming it saves the current project first.
        SavedListActivity list = openList();
        // Pausing the camera mirrors it leaving the foreground while the list is open.
        rc.pause();
        ListView rows = (ListView) list.findViewById(R.id.SavedListListView);
        assertEquals(1, rows.getAdapter().getCount());
        assertFalse(new File(FileUtil.getSavedDir(), "broken").exists());
        // 11 scenes left is 12 less the one recorded cut.
        assertTrue(shows(list, "Pattern: 1 sec / 12 scenes") && shows(list, "11 scenes left"));
        // Restart asks first; Right saves the camera's current project, holding the second cut,
        // before the list finishes with its result.
        rows.getChildAt(0).findViewById(R.id.SavedListBtnRestart).performClick();
        dialogText();
        answer(R.id.CommonDialogBtnRight);
        assertTrue(list.isFinishing() && first.exists());
        assertTrue(new File(FileUtil.getSavedDir().listFiles()[0], second.getName()).exists());
        // The list's result is handed to the paused camera by hand; resume then loads the chosen
        // project.
        shadowOf(rec).receiveResult(new Intent(rec, SavedListActivity.class), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        rc.resume();
        assertTrue(shows(rec, "1 sec / 12 scenes\n"));
        // Its next cut has its own length.
        record();
        // 02 / 12 is the one cut kept in the resumed project plus this one.
        assertTrue(shows(rec, "02 / 12"));

        // Deleting the last saved project leaves the empty list.
        list = openList();
        // HeaderRight switches the list into delete mode, where Del stays disabled until a row is
        // checked.
        list.findViewById(R.id.HeaderRight).performClick();
        assertFalse(list.findViewById(R.id.SavedListBtnDel).isEnabled());
        rows = (ListView) list.findViewById(R.id.SavedListListView);
        rows.getChildAt(0).findViewById(R.id.SavedListCheckDel).performClick();
        list.findViewById(R.id.SavedListBtnDel).performClick();
        // 20 ms lets the deletion's posted work run before the folder is counted.
        pass(20);
        assertEquals(0, FileUtil.getSavedDir().listFiles().length);
        assertTrue(shows(list, "No saved movies."));
    }

    /** A finger on the grid at (x, y), through the window. */
    private static void touch(View grid, int action, int x, int y) {
        int[] at = new int[2];
        // The event goes to the root view and is hit-tested down to the grid, so grid-local points
        // are shifted by the grid's place in the window.
        grid.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        grid.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
    }

    @Test
    public void previewReordersDeletesAndPlaysCuts() throws Exception {
        TestSupport.loginAs(TestSupport.uniqueName("cuts"));
        SharedUtil.alreadyRecTutorial();
        // A 1 s x 12 project of three cuts, kept from an earlier visit.
        cut = video(File.createTempFile("cut", ".mp4"), 2);
        Filming filming = new Filming(1, 12);
        for (int i = 0; i < 3; i++) {
            // Each copy is named VID_i.mp4 in the project's folder and registered as a scene under
            // the same name.
            Files.copy(cut.toPath(), new File(filming.getPath(), "VID_" + i + ".mp4").toPath());
            filming.addScene(new Scene("VID_" + i + ".mp4", filming.getPath()));
        }
        openRecord(null);
        assertTrue(shows(rec, "03 / 12"));
        rec.findViewById(R.id.RecordPreviewArea).performClick();
        Intent open = TestSupport.nextStarted(rec);
        // The camera is paused while the preview it started is in front.
        rc.pause();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, open).setup().windowFocusChanged(true).get();
        SortableGridView grid = (SortableGridView) preview.findViewById(R.id.PreviewGridView);
        // Four cells for three cuts.
        assertEquals(4, grid.getChildCount());

        // Next is refused while cuts are missing.
        preview.findViewById(R.id.HeaderRight).performClick();
        // 9 is 12 scenes less the 3 kept.
        assertTrue(dialogText().contains("9 scenes are missing."));
        assertNull(TestSupport.nextStarted(preview));
        answer(R.id.CommonDialogBtnSingle);

        // Holding the first cut and dropping it on the third cell moves it there.
        int c = grid.getWidth() * 9 / 80;
        touch(grid, MotionEvent.ACTION_DOWN, c, c);
        Thread.sleep(200);
        touch(grid, MotionEvent.ACTION_MOVE, c, c);
        touch(grid, MotionEvent.ACTION_MOVE, c * 5, c);
        touch(grid, MotionEvent.ACTION_UP, c * 5, c);
        assertEquals("VID_1.mp4 VID_2.mp4 VID_0.mp4", kept());

        // A tap on a cell's corner badge deletes its cut after asking.
        touch(grid, MotionEvent.ACTION_DOWN, 20, 20);
        touch(grid, MotionEvent.ACTION_UP, 20, 20);
        assertTrue(dialogText().contains("Delete this scene?"));
        // Left confirms here; the cut leaves the project and its file leaves the folder.
        answer(R.id.CommonDialogBtnLeft);
        assertEquals("VID_2.mp4 VID_0.mp4", kept());
        assertFalse(new File(filming.getPath(), "VID_1.mp4").exists() || grid.getChildCount() != 3);

        // The preview plays the cuts one after another.
        ((View) preview.findViewById(R.id.PreviewThum).getParent()).performClick();
        ShadowVideoView video = shadowOf((android.widget.VideoView) preview.findViewById(R.id.PreviewVideo));
        assertTrue(video.getVideoPath().endsWith("VID_2.mp4"));
        // until moves both the looper and real time until playback reaches the next cut.
        until(() -> video.getVideoPath().endsWith("VID_0.mp4"));

        // Back hands the edited project to the camera.
        preview.findViewById(R.id.HeaderLeft).performClick();
        // The preview's result is handed to the camera, which then counts two cuts.
        shadowOf(rec).receiveResult(open, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        rc.resume();
        assertTrue(shows(rec, "02 / 12"));
    }
}
