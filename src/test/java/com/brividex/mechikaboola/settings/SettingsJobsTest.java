/*
 * Tests the settings screen and each screen its rows open, against the stub AppServer. settings()
 * logs a user in, resets the preferences these tests depend on, and keeps the screen's controller
 * in mSettings. tap clicks a row by adapter position and returns the intent it started, open
 * launches that screen, and back hands the child's result to the settings screen and resumes it.
 * open and back therefore need settings(), or an assignment to mSettings, first. Assertions check
 * both what the screens show and what reached the stub server: user fields, password, push mode,
 * bug reports and hosted pages.
 */
package com.brividex.mechikaboola.settings;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.setting.BugReportActivity;
import com.brividex.mechikaboola.app.activity.setting.NotifySettingActivity;
import com.brividex.mechikaboola.app.activity.setting.ResetPasswordActivity;
import com.brividex.mechikaboola.app.activity.setting.SettingActivity;
import com.brividex.mechikaboola.app.activity.setting.SettingEditProfileActivity;
import com.brividex.mechikaboola.app.activity.webPage.WebPageActivity;
import com.brividex.mechikaboola.app.ui.ReviewDialogFragment;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.stub.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 47-53: the settings screen and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestCase {
    // rows of SettingActivity's list, in its order
    private static final int PROFILE = 1, PASSWORD = 2, NOTIFY = 4, QUALITY = 5, BUG = 7, MAIL = 8, FACEBOOK = 9,
            RATE = 11, ABOUT = 13, TERMS = 14, PRIVACY = 15;

    /**
     * The settings screen under test; open and back use it, and editProfile replaces it with the
     * screen reached from My Page.
     */
    private ActivityController<SettingActivity> mSettings;

    /** Logs in and opens the settings screen (its own entry is tested in editProfile). */
    private SettingActivity settings(String user) {
        TestSupport.loginAs(user);
        // SharedUtil keeps the preferences of the first test in this JVM
        SharedUtil.setIsAlreadyShowReview(false);
        // Both review flags start false so the prompt tests see a user who was never asked.
        // Quality starts on so videoQualitySwitch begins checked.
        SharedUtil.setIsAlreadyReview(false);
        SharedUtil.setVideoQuality(true);
        // The controller is kept, not just the activity, so back can pause and resume it.
        mSettings = Robolectric.buildActivity(SettingActivity.class).setup();
        return mSettings.get();
    }

    /** Taps a settings row and opens the screen it starts. */
    private <T extends Activity> T open(Class<T> type, int row) {
        // The started intent must name the expected screen class before a screen is launched with
        // it.
        Intent next = tap(mSettings.get(), row);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static Intent tap(Activity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.SettingListView);
        // getView(row, null, list) inflates a fresh row for the click. Position and id are both
        // the row index, so the row constants must be adapter positions.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return TestSupport.nextStarted(activity);
    }

    /** Hands the result of a finished child screen back to the settings screen, then resumes it. */
    private void back(Activity child, Intent started) {
        // The settings screen receives the child's result for the intent it started. The pause and
        // resume then run its resume path again, and the short idle lets any dialog it shows
        // appear.
        shadowOf(mSettings.get()).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        mSettings.pause().resume();
        TestSupport.idleFor(50);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is open or the latest one was dismissed, so
        // contains checks fail instead of throwing.
        return d == null || !d.isShowing() ? "" : TestSupport.texts(d.getWindow().getDecorView());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void send(Activity a) {
        a.findViewById(R.id.HeaderRight).performClick();
    }

    @Test
    public void editProfile() throws Exception {
        AppServer server = TestSupport.server();
        String taken = TestSupport.uniqueName("taken");
        // A second user holds the name the rename tries first.
        server.makeUser(taken, "password1");
        String name = TestSupport.uniqueName("prof"), renamed = TestSupport.uniqueName("renamed");
        settings(name);
        // My Page's settings button opens the settings screen
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Tab 4 is My Page. Its header button is shown only once the tab has loaded, hence the
        // wait.
        home.onTabSelected(4, "");
        TestSupport.idleUntil(() -> home.findViewById(R.id.ProfileHeaderBtn) != null && home.findViewById(R.id.ProfileHeaderBtn).isShown());
        home.findViewById(R.id.ProfileHeaderBtn).performClick();
        Intent toSettings = TestSupport.nextStarted(home);
        // mSettings is replaced so that back() delivers results to the screen opened from My Page.
        mSettings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup();
        SettingActivity settings = mSettings.get();
        Intent started = tap(settings, PROFILE);
        SettingEditProfileActivity edit = Robolectric.buildActivity(SettingEditProfileActivity.class, started).setup().get();

        // a name someone has: the server refuses it, the screen says so and stays
        type(edit, R.id.SettingUserName, taken);
        send(edit);
        // The refusal comes from the server, so the test waits for the dialog instead of checking
        // at once.
        TestSupport.idleUntil(() -> dialogText().contains(edit.getString(R.string.AlertUserExistMessage)));
        assertFalse(edit.isFinishing());

        type(edit, R.id.SettingUserName, renamed);
        type(edit, R.id.SettingUserUrl, "http://example.com/me");
        type(edit, R.id.SettingProfile, "hello there");
        edit.findViewById(R.id.SettingUserIcon).performClick();
        TestSupport.idleFor(50);
        ShadowDialog.getLatestDialog().findViewById(R.id.SelectPicTypeBtn3).performClick(); // take a photo
        Intent camera = TestSupport.nextStarted(edit);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns a 400 by 300 bitmap in the data extra, and the server must receive it
        // square.
        Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, shot);
        send(edit);
        TestSupport.idleUntil(edit::isFinishing);

        AppServer.User u = server.user(renamed);
        assertEquals("http://example.com/me", u.url);
        assertEquals("hello there", u.profile);
        assertEquals(name + "@example.com", u.mail); // unchanged fields are not sent
        BufferedImage icon = ImageIO.read(new URL(u.icon)); // the photo goes up squared
        assertEquals(icon.getWidth(), icon.getHeight());
        // The icon URL stored on the device must match the server's.
        assertEquals(u.icon, SharedUtil.getUserIcon());
        back(edit, started);
        String shown = TestSupport.texts(settings.getWindow().getDecorView());
        // Once the result is back, the settings screen shows the new name and profile text.
        assertTrue(shown, shown.contains(renamed) && shown.contains("hello there"));

        // back on My Page, the title shows the new name
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The settings screen's result on leaving is handed to home, which must set its action-bar
        // title to the new name.
        shadowOf(home).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(renamed, home.getActionBar().getTitle());
    }

    @Test
    public void changePassword() {
        String name = TestSupport.uniqueName("pass");
        SettingActivity settings = settings(name);
        Intent started = tap(settings, PASSWORD);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, started).setup().get();

        // new and confirm differ: nothing is sent
        type(reset, R.id.ResetPasswordCurrentPassword, "password1");
        type(reset, R.id.ResetPasswordNewPassword, "newpass1");
        type(reset, R.id.ResetPasswordConformPassword, "newpass2");
        send(reset);
        // New and confirm differ, so the screen refuses on its own; a fixed idle is enough because
        // nothing waits on the server.
        TestSupport.idleFor(50);
        assertTrue(dialogText().contains(reset.getString(R.string.PassChangeError2)));

        // a wrong current password
        type(reset, R.id.ResetPasswordCurrentPassword, "wrongpass");
        type(reset, R.id.ResetPasswordConformPassword, "newpass1");
        send(reset);
        TestSupport.idleUntil(() -> dialogText().contains(reset.getString(R.string.PassChangeError)));
        // After a wrong current password, the server still holds the old one.
        assertEquals("password1", TestSupport.server().user(name).password);

        type(reset, R.id.ResetPasswordCurrentPassword, "password1");
        send(reset);
        TestSupport.idleUntil(reset::isFinishing);
        assertEquals("newpass1", TestSupport.server().user(name).password);
        back(reset, started);
        // The completion dialog shows on the settings screen after the child's result is
        // delivered, not on the password screen.
        assertTrue(dialogText().contains(settings.getString(R.string.PassChangeComplate)));
    }

    @Test
    public void notificationPreferences() {
        String name = TestSupport.uniqueName("push");
        settings(name);
        // In base 3 this sets digit 0 to 1, digit 1 to 2 and digit 6 to 2 (729 is 3 to the 6th): 1
        // + 6 + 1458 = 1465. Digit 6 is the view setting, shown as row 3 checked.
        TestSupport.server().user(name).pushmode = 1 + 3 * 2 + 729 * 2; // base 3: friend follow, [1] 2, view off
        NotifySettingActivity notify = open(NotifySettingActivity.class, NOTIFY);
        ListView list = (ListView) notify.findViewById(R.id.SettingListView);
        TestSupport.idleUntil(() -> list.getAdapter() != null);
        // rows: 0 view section, 1 all, 2 follow, 3 off
        assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.NotifySettingCheck).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.NotifySettingCheck).getVisibility());

        // Choosing row 1 sets the view digit to 0, and leaving through HeaderLeft sends the new
        // value, 1465 − 1458 = 7.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        notify.findViewById(R.id.HeaderLeft).performClick();
        TestSupport.idleUntil(notify::isFinishing);
        // only the view digit changed; digit 1, which has no row, is sent back as it came
        assertEquals(1 + 3 * 2, TestSupport.server().user(name).pushmode);
    }

    @Test
    public void videoQualitySwitch() {
        SettingActivity settings = settings(TestSupport.uniqueName("quality"));
        ListView list = (ListView) settings.findViewById(R.id.SettingListView);
        Switch s = (Switch) list.getAdapter().getView(QUALITY, null, list).findViewById(R.id.SettingSwitch);
        assertTrue(s.isChecked());
        // Quality on gives a bit rate of 3072 × 1024 = 3,145,728; off gives 1024 × 1024 =
        // 1,048,576.
        assertEquals(3072 * 1024, Consts.MOVIE.getVideoBitRate());
        // The click alone must flip the stored preference, and the bit rate with it.
        s.performClick();
        assertFalse(SharedUtil.getVideoQuality());
        assertEquals(1024 * 1024, Consts.MOVIE.getVideoBitRate());
    }

    @Test
    public void bugReport() {
        String name = TestSupport.uniqueName("bug");
        SettingActivity settings = settings(name);
        Intent started = tap(settings, BUG);
        BugReportActivity bug = Robolectric.buildActivity(BugReportActivity.class, started).setup().get();
        type(bug, R.id.BugReportEditText, "it crashed " + name);
        send(bug);
        TestSupport.idleUntil(bug::isFinishing);
        // The user's unique name in the text picks out this test's report among those other tests
        // filed on the shared server.
        assertTrue(TestSupport.server().bugReports.stream().anyMatch(b -> b.get("content").contains("it crashed " + name)));
        back(bug, started);
        // The thank-you dialog appears on the settings screen once the report screen's result is
        // back.
        assertTrue(dialogText().contains(settings.getString(R.string.AlertReportUserMessage)));
    }

    @Test
    public void contactAndLegalPages() throws Exception {
        SettingActivity settings = settings(TestSupport.uniqueName("legal"));
        Intent chooser = tap(settings, MAIL);
        // The row starts a chooser, which carries the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@feedback.example", mail.getDataString());

        int[] rows = {ABOUT, TERMS, PRIVACY};
        String[] pages = {"Company", "Terms of Use", "Privacy Policy"};
        for (int i = 0; i < rows.length; i++) {
            WebPageActivity page = open(WebPageActivity.class, rows[i]);
            // The web view's last loaded URL must point at the stub server's support pages. Each
            // page is then fetched directly to check that it answers 200 and carries the expected
            // title.
            String url = shadowOf((WebView) page.findViewById(R.id.WebPageView)).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://localhost:18080/support/"));
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, c.getResponseCode());
            // The \\A delimiter makes Scanner return the whole body as one token.
            assertTrue(new Scanner(c.getInputStream()).useDelimiter("\\A").next().contains(pages[i]));
        }
        // The Facebook row also opens a web page screen, recognised by its header title.
        WebPageActivity fb = open(WebPageActivity.class, FACEBOOK);
        String shown = TestSupport.texts(fb.getWindow().getDecorView());
        assertTrue(shown, shown.contains(fb.getString(R.string.HeaderFeedbackFacebookTitle)));
    }

    @Test
    public void rateTheApp() {
        settings(TestSupport.uniqueName("rate"));
        Intent store = tap(mSettings.get(), RATE);
        assertEquals("market://details?id=com.brividex.mechikaboola", store.getDataString());

        // after the first published movie the home screen asks once; rating opens the store
        SharedUtil.alreadyHomeTutorial();
        SharedUtil.setMakeMovieCount(1);
        // With the tutorial marked done and one made movie, home shows the review dialog under the
        // tag "review" within the 300 ms idle.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idleFor(300);
        DialogFragment review = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("review");
        // Its right button must start the same store link as the settings row and set the reviewed
        // flag.
        review.getDialog().findViewById(R.id.ReviewDialogBtnRight).performClick();
        assertEquals(store.getDataString(), TestSupport.nextStarted(home).getDataString());
        assertTrue(SharedUtil.isAlreadyReview());
    }

    /** On a short screen no room is left for the prompt's picture; the prompt still shows. */
    @Test
    @Config(qualifiers = "w200dp-h200dp")
    public void reviewPromptOnShortScreen() {
        settings(TestSupport.uniqueName("short"));
        SharedUtil.alreadyHomeTutorial();
        SharedUtil.setMakeMovieCount(1);
        // The 200 by 200 dp qualifiers give the short screen; only the dialog's presence is
        // checked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idleFor(300);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("review") != null);
    }

    @Test
    public void reviewPromptRule() {
        settings(TestSupport.uniqueName("review"));
        // One home screen's fragment manager is reused; checkShowAndShow alone decides whether to
        // add the dialog.
        FragmentManager fm = Robolectric.buildActivity(HomeActivity.class).setup().get().getSupportFragmentManager();
        int[] counts = {0, 1, 2, 3};
        // Of counts 0 to 3, only 1 and 3 bring the prompt.
        boolean[] shows = {false, true, false, true};
        for (int i = 0; i < counts.length; i++) {
            SharedUtil.setMakeMovieCount(counts[i]);
            ReviewDialogFragment.checkShowAndShow(fm);
            // Runs the pending add at once, so findFragmentByTag can see it.
            fm.executePendingTransactions();
            DialogFragment d = (DialogFragment) fm.findFragmentByTag("review");
            assertEquals("count " + counts[i], shows[i], d != null);
            // Dismissing and flushing frees the tag, so each round starts with no dialog.
            if (d != null) d.dismiss();
            fm.executePendingTransactions();
        }
        // once reviewed, or offline, it never asks
        SharedUtil.setMakeMovieCount(5);
        // Once reviewed, the prompt stays away even with five made movies.
        SharedUtil.setIsAlreadyReview(true);
        ReviewDialogFragment.checkShowAndShow(fm);
        fm.executePendingTransactions();
        assertNull(fm.findFragmentByTag("review"));
        // The flag is cleared again so that the lost connection is the only thing that can block
        // the last check.
        SharedUtil.setIsAlreadyReview(false);
        // Marks the current network as disconnected instead of removing it.
        shadowOf(((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        ReviewDialogFragment.checkShowAndShow(fm);
        fm.executePendingTransactions();
        assertNull(fm.findFragmentByTag("review"));
    }
}
