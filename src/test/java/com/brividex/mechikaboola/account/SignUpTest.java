/*
 * Tests for the three sign-up paths, built on helpers AccountTest also reuses. open starts a
 * screen from a hub button, type fills a field, dialogText reads the dialog that is showing,
 * submit completes a form, and runSocial plays a social sign-in screen and returns its result to
 * the form. The social tests set test accounts on Session and TwitterHandle, and the @After hook
 * clears them so later tests see none.
 */
package com.brividex.mechikaboola.account;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.auth.TwitterHandle;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.register.RegisterIndexActivity;
import com.brividex.mechikaboola.app.activity.register.RegisterInputFbActivity;
import com.brividex.mechikaboola.app.activity.register.RegisterInputMailActivity;
import com.brividex.mechikaboola.app.activity.register.RegisterInputTwActivity;
import com.brividex.mechikaboola.app.activity.social.FacebookActivity;
import com.brividex.mechikaboola.app.activity.social.TwitterActivity;
import com.brividex.mechikaboola.app.activity.userList.RecommendListActivity;
import com.brividex.mechikaboola.app.activity.webPage.WebPageActivity;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.stub.server.AppServer;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.brividex.mechikaboola.TestSupport.idleUntil;
import static com.brividex.mechikaboola.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: sign up with mail, Facebook and Twitter, from RegisterIndexActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AppTestCase {
    /**
     * Users persist across tests on this server, so every name comes from uniqueName.
     */
    private final AppServer server = TestSupport.server();

    @Before
    public void loggedOut() {
        // SharedUtil keeps the preferences of the first test's application in a static field.
        SharedUtil.setLogOut();
    }

    @After
    public void signOut() {
        // Passing null clears whatever test account a social test set.
        Session.setTestAccount(null, null);
        TwitterHandle.setTestAccount(null, null);
    }

    /** Opens the hub, clicks one of its buttons and starts the screen it opens. */
    static <T extends Activity> T open(Class<T> type, int button) {
        RegisterIndexActivity index = Robolectric.buildActivity(RegisterIndexActivity.class).setup().get();
        index.findViewById(button).performClick();
        // Throws an NPE if the button started nothing; the class check then confirms which screen
        // opened.
        Intent next = nextStarted(index);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Building from the captured intent hands its extras to the new screen.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * setText fires the field's text watchers as typing would, but sends no key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog is showing, so contains checks keep polling instead of
        // throwing. A dismissed dialog counts as absent.
        return d == null || !d.isShowing() ? "" : TestSupport.texts(d.getWindow().getDecorView());
    }

    /** Fills the form, presses "Done" and waits for RecommendListActivity. */
    static void submit(Activity form, String name, String mail) {
        // Passing null keeps the name already in the field, as the social forms fill it in.
        if (name != null) type(form, R.id.RegisterInputName, name);
        type(form, R.id.RegisterInputEmail, mail);
        // "secret1" has 7 characters, inside validatePassword's 6 to 32.
        type(form, R.id.RegisterInputPassword, "secret1");
        form.findViewById(R.id.HeaderRight).performClick();
        // A stored token marks success; only then is the next screen checked.
        idleUntil(() -> SharedUtil.getUserToken() != null);
        assertEquals(RecommendListActivity.class.getName(), nextStarted(form).getComponent().getClassName());
    }

    /** Hands the result the social screen (started for a result) set back to the form. */
    static <T extends Activity> void runSocial(Activity form, Class<T> type) {
        // The social screen's intent must be taken before the form starts anything else.
        Intent started = nextStarted(form);
        assertEquals(type.getName(), started.getComponent().getClassName());
        T social = Robolectric.buildActivity(type, started).setup().get();
        // The social screen finishes itself once it has set its result.
        idleUntil(social::isFinishing);
        // Robolectric does not deliver results by itself; receiveResult hands the code and data to
        // the form as onActivityResult would.
        shadowOf(form).receiveResult(started, shadowOf(social).getResultCode(), shadowOf(social).getResultIntent());
    }

    @Test
    public void mailSignUpWithCameraIconAndInvite() {
        String inviter = TestSupport.uniqueName("inv");
        // The inviter must exist, or the server refuses the invite.
        server.makeUser(inviter, "password1");
        String name = TestSupport.uniqueName("mail");
        RegisterInputMailActivity form = open(RegisterInputMailActivity.class, R.id.RegisterIndexMail);

        // Icon from the camera: the picker dialog's third button, then the capture result.
        form.findViewById(R.id.RegisterInputUserIcon).performClick();
        // The picker dialog appears after the click, so the test waits until one exists.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.SelectPicTypeBtn3).performClick();
        Intent capture = nextStarted(form);
        // The capture result carries a 400x300 bitmap under the "data" extra.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, photo);

        // The invite field takes the inviter's user name.
        type(form, R.id.RegisterInputInvite, inviter);
        submit(form, name, name + "@example.com");

        AppServer.User user = server.user(name);
        assertEquals(String.valueOf(user.id), SharedUtil.getUserId());
        assertEquals(name, SharedUtil.getUserName());
        // On failure the message shows the stored icon; the server saved it under a path ending in
        // .jpg.
        assertTrue(user.icon, user.icon.endsWith(".jpg"));
        assertEquals(user.icon, SharedUtil.getUserIcon());
        // After an invited sign-up, the new user and the inviter each hold one ticket.
        assertEquals(1, SharedUtil.getTicketNum());
        assertEquals(1, server.user(inviter).ticket);
    }

    @Test
    public void mailSignUpErrorsShowTheirMessages() {
        String taken = TestSupport.uniqueName("taken");
        server.makeUser(taken, "password1");
        RegisterInputMailActivity form = open(RegisterInputMailActivity.class, R.id.RegisterIndexMail);
        // Only the password is filled, so the first press fails on the name alone.
        type(form, R.id.RegisterInputPassword, "secret1");

        // An empty name is caught before anything is sent.
        form.findViewById(R.id.HeaderRight).performClick();
        // An empty name fails validateName's {1,20}, so the alert comes from the client.
        idleUntil(() -> dialogText().contains(form.getString(R.string.AlertInvalidNameMessage)));

        // The fields now pass the client checks, so it is the server that refuses the taken name.
        type(form, R.id.RegisterInputName, taken);
        type(form, R.id.RegisterInputEmail, TestSupport.uniqueName("m") + "@example.com");
        form.findViewById(R.id.HeaderRight).performClick();
        idleUntil(() -> dialogText().contains(form.getString(R.string.AlertUserExistMessage)));

        type(form, R.id.RegisterInputName, TestSupport.uniqueName("new"));
        // An invite ID that no user has.
        type(form, R.id.RegisterInputInvite, "nobody_here");
        form.findViewById(R.id.HeaderRight).performClick();
        // The alert text is formatted with the unknown invite ID.
        idleUntil(() -> dialogText().contains(form.getString(R.string.RegisterInvieteErrorAlert, "nobody_here")));
        // None of the three failures stored a token or opened a screen.
        assertNull(SharedUtil.getUserToken());
        assertNull(nextStarted(form));
    }

    @Test
    public void termsLinkOpensTheirPageForALoggedOutUser() {
        RegisterInputMailActivity form = open(RegisterInputMailActivity.class, R.id.RegisterIndexMail);
        TextView privacy = (TextView) form.findViewById(R.id.RegisterInputPrivacy);
        Spanned text = (Spanned) privacy.getText();
        // Calls onClick on the first clickable span directly, with no hit-testing of a touch.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(privacy);
        Intent intent = nextStarted(form);
        // The url extra points at the support pages under the server base.
        assertTrue(intent.getStringExtra("url").startsWith("http://localhost:18080/support/"));
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        // The login gate lets the page stay.
        assertNull(nextStarted(page));
        // The page shows the terms title.
        assertTrue(TestSupport.texts(page.getWindow().getDecorView()).contains(form.getString(R.string.SettingTerms)));
    }

    @Test
    public void facebookSignsUpThenLogsStraightIn() {
        // A unique token per run ties the server's record to this test.
        String token = TestSupport.uniqueName("fbtoken");
        Session.setTestAccount("10001", token);
        Activity form = open(RegisterInputFbActivity.class, R.id.RegisterIndexFb);
        runSocial(form, FacebookActivity.class);
        EditText name = (EditText) form.findViewById(R.id.RegisterInputName);
        // The form fills in a name after the social result arrives; the test waits for it.
        idleUntil(() -> name.getText().length() > 0);
        String candidate = name.getText().toString();
        // Passing null keeps the filled-in name.
        submit(form, null, candidate + "@example.com");
        // The server stored the Facebook token on the new user.
        assertEquals(token, server.user(candidate).fbToken);

        // Logged out, the same Facebook account now logs in without the form.
        SharedUtil.setLogOut();
        // The same test account is still set, so this sign-in matches the user just made.
        Activity again = open(RegisterInputFbActivity.class, R.id.RegisterIndexFb);
        runSocial(again, FacebookActivity.class);
        // No submit here: the known account is logged in directly.
        idleUntil(() -> SharedUtil.getUserToken() != null);
        assertEquals(candidate, SharedUtil.getUserName());
        // A login message is shown instead of the form being filled.
        assertTrue(dialogText().contains(again.getString(R.string.AlertLogin)));
    }

    @Test
    public void twitterSignsUpThenLogsStraightIn() {
        String token = TestSupport.uniqueName("twtoken");
        TwitterHandle.setTestAccount(token, "twsecret");
        Activity form = open(RegisterInputTwActivity.class, R.id.RegisterIndexTw);
        runSocial(form, TwitterActivity.class);
        EditText name = (EditText) form.findViewById(R.id.RegisterInputName);
        idleUntil(() -> name.getText().length() > 0);
        String candidate = name.getText().toString();
        submit(form, null, candidate + "@example.com");
        // The server stores both the Twitter token and the secret.
        assertEquals(token, server.user(candidate).twToken);
        assertEquals("twsecret", server.user(candidate).twSecret);

        SharedUtil.setLogOut();
        Activity again = open(RegisterInputTwActivity.class, R.id.RegisterIndexTw);
        runSocial(again, TwitterActivity.class);
        // As with Facebook, the known account logs in without submit.
        idleUntil(() -> SharedUtil.getUserToken() != null);
        assertEquals(candidate, SharedUtil.getUserName());
    }

    @Test
    public void cancelledFacebookSignInShowsTheAuthError() {
        // No test account is set in this test, and the @After hook cleared any earlier one. The
        // sign-in screen then shows the connect error.
        Activity form = open(RegisterInputFbActivity.class, R.id.RegisterIndexFb);
        Intent started = nextStarted(form);
        // Built by hand instead of with runSocial, because this screen needs its error dialog
        // answered before it finishes.
        Activity fb = Robolectric.buildActivity(FacebookActivity.class, started).setup().get();
        idleUntil(() -> dialogText().contains(fb.getString(R.string.AlertSocialConnectErrorMessage)));
        assertFalse(App.isLogin());
        // Closing the message closes the sign-in with no result; the hidden form says so too.
        ShadowDialog.getLatestDialog().findViewById(R.id.CommonDialogBtnSingle).performClick();
        // Pressing the button finishes the sign-in screen at once.
        assertTrue(fb.isFinishing());
        // The form receives the result the screen left, no success here, and shows the same error.
        shadowOf(form).receiveResult(started, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        idleUntil(() -> dialogText().contains(form.getString(R.string.AlertSocialConnectErrorMessage)));
    }
}
