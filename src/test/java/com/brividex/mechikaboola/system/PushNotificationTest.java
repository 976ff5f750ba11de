/*
 * Checks GCM registration and push handling. Starting MainActivity stores a registration id in
 * SharedUtil and sends it to the server user, and a logged-out registration after a version change
 * removes it. Broadcasts in the GCM receive format reach the app's receiver, which posts
 * notifications whose content intents depend on the push type. Notifications are found by ticker
 * text, so each push uses a distinct message.
 */
package com.brividex.mechikaboola.system;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.MainActivity;
import com.brividex.mechikaboola.app.activity.album.AlbumDetailListActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.profile.ProfileActivity;
import com.brividex.mechikaboola.app.activity.timeLine.HotTimeLineActivity;
import com.brividex.mechikaboola.app.activity.timeLine.OneTimeLineActivity;
import com.brividex.mechikaboola.app.activity.webPage.WebPageActivity;
import com.brividex.mechikaboola.app.api.BaseApi;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.stub.server.AppServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 54: GCM registration through the stand-in, and pushes through the app's receiver to notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends AppTestCase {
    /**
     * The registration id expected under test, compared with SharedUtil and with user.gcm.
     */
    private static final String GCM_ID = "gcm-com.brividex.mechikaboola-YOUR_GCM_SENDER_ID";

    @Test
    public void registrationSendsIdWithUpdateAndClearsItLoggedOut() {
        String name = TestSupport.uniqueName("gcm");
        AppServer.User user = TestSupport.loginAs(name);
        // Emptying the stored id makes the next MainActivity start register again.
        SharedUtil.setGCMId("");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil(() -> GCM_ID.equals(SharedUtil.getGCMId()) && user.gcm.contains(GCM_ID));

        // Logged out, after an app update: the new registration clears the id on the server.
        SharedUtil.setLogOut();
        // A version of -1 counts as an update, so the next start registers again; while logged
        // out, that registration clears the id from the user.
        SharedUtil.setAppVersion(-1);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil(() -> !user.gcm.contains(GCM_ID));

        // With no id, sign-in's device info sends no empty gcm_token and starts the registration.
        SharedUtil.setGCMId("");
        // With an empty id, the device info leaves out gcm_token, and building it starts a
        // registration, shown by the id coming back.
        assertFalse(new BaseApi().getParamsWithDeviceInfo().containsKey("gcm_token"));
        TestSupport.idleUntil(() -> GCM_ID.equals(SharedUtil.getGCMId()));
    }

    @Test
    public void pushOpensEachScreenAndSetsTheBadge() throws Exception {
        String name = TestSupport.uniqueName("push");
        AppServer.User user = TestSupport.loginAs(name);
        String url = "http://localhost:18080/support/news";
        // Each row holds the type, the message (also the ticker text), the id extra, the expected
        // target class (null means the store page), and the int extra the id must arrive in.
        Object[][] pushes = {{"1", "followed you", "" + user.id, ProfileActivity.class, "userId"},
                {"2", "liked your movie", "12", OneTimeLineActivity.class, "movieId"},
                {"3", "hot now", "", HotTimeLineActivity.class, null}, {"4", "news", url, WebPageActivity.class, null},
                {"5", "album", "34", AlbumDetailListActivity.class, "albumId"}, {"6", "update", "", null, null},
                {"9", "other", "", MainActivity.class, null}};
        for (Object[] p : pushes) {
            // Only the type 1 push carries badge "7", the value the home screen is later expected
            // to show.
            push((String) p[0], (String) p[1], (String) p[2], p[0].equals("1") ? "7" : null);
            Intent open = shadowOf(notification((String) p[1]).contentIntent).getSavedIntent();
            if (p[3] == null) assertEquals("market://details?id=com.brividex.mechikaboola", open.getDataString());
            else assertEquals(((Class<?>) p[3]).getName(), open.getComponent().getClassName());
            // The id string is parsed and compared, e.g. "12" for type 2 must arrive as movieId
            // 12.
            if (p[4] != null) assertEquals(Integer.parseInt((String) p[2]), open.getIntExtra((String) p[4], 0));
        }

        // The notice for type 4 opens the page under the header "News".
        Intent web = shadowOf(notification("news").contentIntent).getSavedIntent();
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, web).setup().get();
        assertEquals("News", ((TextView) page.findViewById(R.id.HeaderTitle)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.WebPageView)).getLastLoadedUrl());

        // The badge count of the push shows on the home screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the main looper for 100 ms so the badge is set before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView badge = (TextView) home.getWindow().getDecorView().findViewById(R.id.ActivityBadge);
        assertEquals("7", badge.getText().toString());

        // Type 0 and a payload without a number show nothing.
        int shown = manager().size();
        push("0", "silent", "", null);
        push(null, "no type", "", null);
        push("abc", "bad type", "", null);
        assertEquals(shown, manager().size());
    }

    private static void push(String type, String mes, String id, String badge) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.addCategory("com.brividex.mechikaboola");
        gcm.putExtra("type", type);
        gcm.putExtra("mes", mes);
        gcm.putExtra("id", id);
        if (badge != null) gcm.putExtra("badge", badge);
        App.context.sendBroadcast(gcm);
        // The broadcast is delivered on the main looper, so idling lets the receiver run before
        // the caller looks at notifications.
        TestSupport.idleFor(5);
    }

    private static List<Notification> manager() {
        NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    private static Notification notification(String mes) {
        // Matched by ticker text; a missing notification throws, naming the message in the
        // failure.
        for (Notification n : manager()) if (mes.equals(String.valueOf(n.tickerText))) return n;
        throw new AssertionError("no notification " + mes);
    }
}
