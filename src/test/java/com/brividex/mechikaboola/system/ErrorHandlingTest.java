/*
 * Forces failures on the server (outage codes), on the network (no active network info) and on the
 * login token. It then opens a one-movie timeline and checks the DialogActivity the app starts in
 * answer: its text, its buttons and where they lead. openMovie waits for that intent and builds
 * the activity, and shown and click act on the latest dialog. The header banner is checked on a
 * WebPageActivity as an example of a screen with a header.
 */
package com.brividex.mechikaboola.system;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.DialogActivity;
import com.brividex.mechikaboola.app.activity.register.RegisterIndexActivity;
import com.brividex.mechikaboola.app.activity.timeLine.OneTimeLineActivity;
import com.brividex.mechikaboola.app.activity.webPage.WebPageActivity;
import com.brividex.mechikaboola.app.util.SharedUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 55: CommonCallback sends offline and error answers to DialogActivity; the header shows the banners. */
@RunWith(RobolectricTestRunner.class)
public class ErrorHandlingTest extends AppTestCase {

    /**
     * outage is shared server state; resetting it keeps a failure from carrying into the next
     * test.
     */
    @After
    public void serverBack() {
        TestSupport.server().outage = 0;
    }

    @Test
    public void missingMovieShowsNotFoundDialog() {
        TestSupport.loginAs(TestSupport.uniqueName("err"));
        // No movie exists under this id, so the server's answer leads to the not-found dialog.
        DialogActivity dialog = openMovie(999999);
        // shown() gathers the dialog's texts, so each button label follows the message on its own
        // line.
        assertEquals("No movies yet.\nClose", shown());
        click(R.id.CommonDialogBtnSingle);
        assertTrue(dialog.isFinishing());

        // turned while shown: the one dialog comes back, and its button still closes the screen
        ActivityController<DialogActivity> turned = Robolectric.buildActivity(DialogActivity.class, dialog.getIntent()).setup().recreate();
        assertEquals(1, turned.get().getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());
        click(R.id.CommonDialogBtnSingle);
        assertTrue(turned.get().isFinishing());
    }

    @Test
    public void eachErrorShowsItsMessageAndAction() {
        TestSupport.loginAs(TestSupport.uniqueName("err"));
        // Codes and messages are paired by index. 9999 is never sent to the server; it selects
        // going offline.
        int[] codes = {403, 500, 9999};
        String[] texts = {"The server cannot respond right now. Please try again later.", "Network error. Please try again.",
                "No internet connection."};
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == 9999) online(false);
            else TestSupport.server().outage = codes[i];
            openMovie(1);
            assertEquals(texts[i] + "\nClose", shown());
        }
        // The network is restored before the 505 checks.
        online(true);

        // 505: a forced update; "Update" opens the app's store page.
        TestSupport.server().outage = 505;
        DialogActivity update = openMovie(1);
        assertEquals("A new version is available. Please update the app.\nClose\nUpdate", shown());
        click(R.id.CommonDialogBtnRight);
        // The store intent has no component, which is why dialogIntent also accepts component-less
        // intents.
        assertEquals("market://details?id=com.brividex.mechikaboola", dialogIntent().getDataString());
        assertTrue(update.isFinishing());

        // 401: the stored login is no longer valid; "Log out" clears it and opens registration.
        TestSupport.server().outage = 0;
        SharedUtil.setUserToken("expired");
        DialogActivity expired = openMovie(1);
        assertEquals("Your session has expired. Please log in again.\nLog out", shown());
        click(R.id.CommonDialogBtnSingle);
        assertEquals(RegisterIndexActivity.class.getName(), TestSupport.nextStarted(expired).getComponent().getClassName());
        // Logging out completes asynchronously, so the test polls instead of asserting.
        TestSupport.idleUntil(() -> !App.isLogin());
    }

    @Test
    public void headerShowsMaintenanceOnceAndPendingUploadWhileOffline() {
        TestSupport.loginAs(TestSupport.uniqueName("err"));
        TestSupport.server().outage = 503;
        openMovie(1);
        assertEquals("The service is under maintenance.\nClose", shown());
        click(R.id.CommonDialogBtnSingle);

        // The maintenance banner shows once: the first header screen shows it and the next one
        // built shows none. Going offline then brings the pending-upload text.
        assertEquals("The service is under maintenance.", banner());
        assertEquals(null, banner());
        online(false);
        assertEquals("No connection. Your movie will be uploaded later.", banner());
    }

    /** Opens the one-movie timeline a push opens; returns the dialog screen its answer leads to. */
    private static DialogActivity openMovie(int movieId) {
        // Only the intents this screen starts matter; the activity itself is not kept.
        Robolectric.buildActivity(OneTimeLineActivity.class, new Intent().putExtra("movieId", movieId)).setup();
        Intent[] next = new Intent[1];
        // Polls until a DialogActivity or store intent appears.
        TestSupport.idleUntil(() -> (next[0] = dialogIntent()) != null);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, next[0]).setup().get();
        TestSupport.idleFor(20);
        return dialog;
    }

    /** The next DialogActivity (or store page) the app started, skipping other screens. */
    private static Intent dialogIntent() {
        Intent i;
        // Drains the application's started queue. Any intent that has a component other than
        // DialogActivity is dropped, so later calls won't see it.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() == null || i.getComponent().getClassName().equals(DialogActivity.class.getName())) return i;
        }
        return null;
    }

    private static String shown() {
        return TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).trim();
    }

    private static void click(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        TestSupport.idleFor(20);
    }

    /**
     * Holds the network info taken away by online(false) so that online(true) can put it back;
     * before any online(false), online(true) sets null.
     */
    private static NetworkInfo sNetwork;

    private static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) sNetwork = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? sNetwork : null);
    }

    /** The header banner of a screen with a header, or null when hidden. */
    private static String banner() {
        Intent web = new Intent().putExtra("title", "News").putExtra("url", "about:blank");
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, web).setup().get();
        // A hidden HeaderError means no banner, reported as null.
        if (page.findViewById(R.id.HeaderError).getVisibility() != View.VISIBLE) return null;
        return ((TextView) page.findViewById(R.id.HeaderErrorTxt)).getText().toString();
    }
}
