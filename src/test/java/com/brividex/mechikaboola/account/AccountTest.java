/*
 * Robolectric tests that drive real activities against AppServer. Each starts logged out, acts
 * through view clicks and waits with idleUntil for answers. It then checks SharedUtil, the
 * server's records and the next activity started. status probes a token directly over HTTP, and
 * started reduces an intent to its class name so that a null intent compares cleanly.
 */
package com.brividex.mechikaboola.account;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.activity.DialogActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.register.ForgetPasswordActivity;
import com.brividex.mechikaboola.app.activity.register.RegisterIndexActivity;
import com.brividex.mechikaboola.app.activity.setting.SettingActivity;
import com.brividex.mechikaboola.app.activity.userList.RecommendListActivity;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.stub.server.AppServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.brividex.mechikaboola.TestSupport.idleUntil;
import static com.brividex.mechikaboola.TestSupport.nextStarted;
import static com.brividex.mechikaboola.account.SignUpTest.dialogText;
import static com.brividex.mechikaboola.account.SignUpTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-7 (log in, reset password, log out, follow suggested users) and the login gate. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {
    /**
     * Users made on this server stay across tests, which is why every name comes from uniqueName.
     */
    private final AppServer server = TestSupport.server();

    @Before
    public void loggedOut() {
        // Clears any login a previous test stored in SharedUtil.
        SharedUtil.setLogOut();
    }

    static int status(String token) throws IOException {
        // The token goes into the query string unencoded. Only the status code is read; the body
        // is never consumed.
        URL url = new URL(AppServer.BASE + "/api/user/me/ticket/count?token=" + token);
        // getResponseCode returns 4xx codes such as 401 instead of throwing.
        return ((HttpURLConnection) url.openConnection()).getResponseCode();
    }

    static String started(Intent intent) {
        // Null-safe, so when nothing was started the assertion fails with a message instead of an
        // NPE.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void loginWithNameAndPassword() throws IOException {
        String name = TestSupport.uniqueName("login");
        AppServer.User user = server.makeUser(name, "password1");
        RegisterIndexActivity index = Robolectric.buildActivity(RegisterIndexActivity.class).setup().get();
        type(index, R.id.RegisterIndexName, name);
        // A wrong password must raise the login error dialog and store no token.
        type(index, R.id.RegisterIndexPassword, "wrong99");
        index.findViewById(R.id.RegisterIndexLogin).performClick();
        idleUntil(() -> dialogText().contains(index.getString(R.string.AlertLoginErrorMessage)));
        assertNull(SharedUtil.getUserToken());

        // The same screen is reused; only the password field changes.
        type(index, R.id.RegisterIndexPassword, "password1");
        index.findViewById(R.id.RegisterIndexLogin).performClick();
        // Success finishes the hub. It is polled because the login answer arrives asynchronously.
        idleUntil(index::isFinishing);
        assertEquals(String.valueOf(user.id), SharedUtil.getUserId());
        assertEquals(name, SharedUtil.getUserName());
        // 200 proves the stored token is one the server accepts, not merely that it is non-null.
        assertEquals(200, status(SharedUtil.getUserToken()));
    }

    @Test
    public void resetPasswordByMail() {
        String name = TestSupport.uniqueName("forget");
        server.makeUser(name, "password1");
        RegisterIndexActivity index = Robolectric.buildActivity(RegisterIndexActivity.class).setup().get();
        index.findViewById(R.id.RegisterIndexForget).performClick();
        // Building from the captured intent starts the screen the way the app did.
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, nextStarted(index)).setup().get();

        // Fails ValidationUtil's mail check, so the invalid-mail alert shows before anything is
        // sent.
        type(forget, R.id.ForgetPasswordMail, "not-a-mail");
        forget.findViewById(R.id.HeaderRight).performClick();
        idleUntil(() -> dialogText().contains(forget.getString(R.string.AlertInvalidMailMessage)));

        // uniqueName keeps the address unique on the shared server.
        String mail = name + "@example.com";
        type(forget, R.id.ForgetPasswordMail, mail);
        forget.findViewById(R.id.HeaderRight).performClick();
        idleUntil(() -> dialogText().contains(forget.getString(R.string.ForgetPasswordSentMessage)));
        // The server records each address a reset was requested for.
        assertTrue(server.resetRequests.contains(mail));
    }

    @Test
    public void logoutFromSettings() throws IOException {
        TestSupport.loginAs(TestSupport.uniqueName("out"));
        String token = SharedUtil.getUserToken();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.SettingListView);
        // The logout button sits in the adapter's last item. getView builds a fresh copy of that
        // item, and clicking it runs the same handler.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // This relies on the button being the item's first child; the text assertion below checks
        // it.
        View logout = ((ViewGroup) footer).getChildAt(0);
        assertEquals(settings.getString(R.string.AlertSignoutBtnText), ((Button) logout).getText().toString());
        logout.performClick();

        // Waits for the app to clear the token, then checks that the server rejects the old token
        // with 401.
        idleUntil(() -> SharedUtil.getUserToken() == null);
        assertEquals(401, status(token));
        // After logout the name is an empty string, not null.
        assertEquals("", SharedUtil.getUserName());
        // Logging out opens HomeActivity.
        assertEquals(HomeActivity.class.getName(), started(nextStarted(settings)));
    }

    @Test
    public void unauthorizedAnswerLogsOutAndOpensRegistration() {
        TestSupport.loginAs(TestSupport.uniqueName("gone"));
        // The stored token is replaced by one the server never issued, so the list screen's
        // request answers 401.
        SharedUtil.setUserToken("revoked");
        Robolectric.buildActivity(RecommendListActivity.class).setup();
        // CommonCallback opens DialogActivity from the application context.
        Intent[] found = new Intent[1];
        // The one-element array carries the intent out of the lambda, which cannot assign to a
        // local variable.
        idleUntil(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Intent dialog = found[0];
        assertEquals(DialogActivity.class.getName(), started(dialog));
        // The dialog's type extra carries the HTTP status.
        assertEquals(401, dialog.getIntExtra("type", 0));
        DialogActivity screen = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        // The single button of the error dialog logs out, then opens registration.
        ShadowDialog.getLatestDialog().findViewById(R.id.CommonDialogBtnSingle).performClick();
        idleUntil(() -> SharedUtil.getUserToken() == null);
        assertEquals(RegisterIndexActivity.class.getName(), started(nextStarted(screen)));
    }

    @Test
    public void followSuggestedUsersThenDone() {
        AppServer.User me = TestSupport.loginAs(TestSupport.uniqueName("rec"));
        // A second user makes sure the suggestion list has an entry to follow.
        server.makeUser(TestSupport.uniqueName("other"), "password1");
        RecommendListActivity screen = Robolectric.buildActivity(RecommendListActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // The adapter is set and filled asynchronously, so both conditions are polled.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        // The row carries the user's id as a tag under the position key; this shows which user the
        // click followed.
        int userId = (Integer) row.getTag(R.string.position);
        row.findViewById(R.id.FollowButtonFollow).performClick();
        // The follow state is read from the row built here, which this test holds, not from an
        // on-screen row.
        idleUntil(() -> row.findViewById(R.id.FollowButtonFollowed).getVisibility() == View.VISIBLE);
        // The server's record of me now holds the followed id.
        assertTrue(me.following.contains(userId));

        screen.findViewById(R.id.HeaderRight).performClick();
        // Done finishes without a server round trip, so no waiting is needed.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginGateSendsLoggedOutUserToRegistration() {
        // No login is stored, so building a protected screen redirects at once.
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(RegisterIndexActivity.class.getName(), started(nextStarted(settings)));
    }
}
