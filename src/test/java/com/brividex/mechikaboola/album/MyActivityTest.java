/*
 * Tests the activity badge on the home screen and the notification list it opens. The first test
 * makes 22 followers and one comment on the server, expects the badge to count all 23, and opens
 * the list through the badge's parent view. It checks the paging of the list and where a row's
 * icon and thumbnail lead. It then waits until every note is read and expects the badge to be
 * hidden after the next resume. The second test checks that a logged-out user gets a sign-up
 * dialog instead of the list.
 */
package com.brividex.mechikaboola.album;

import com.brividex.mechikaboola.AppTestCase;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.myActivity.MyActivityListActivity;
import com.brividex.mechikaboola.app.activity.profile.ProfileActivity;
import com.brividex.mechikaboola.app.activity.timeLine.OneTimeLineActivity;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.stub.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 33: the activity badge on the home screen and the notification list it opens. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest extends AppTestCase {

    @Test
    public void job33_badgeOpensNotificationsWithPagingAndRowLinks() throws Exception {
        AppServer server = TestSupport.server();
        String me = TestSupport.uniqueName("nt");
        AppServer.User meUser = TestSupport.loginAs(me);
        SharedUtil.alreadyHomeTutorial();
        // Starts from a zero count, so the badge can show only what the server reports.
        SharedUtil.setBadgeNum(0);
        AppServer.Movie movie = server.addMovie(me, "mine", 5);
        for (int i = 0; i < 22; i++) {
            String fan = TestSupport.uniqueName("fan");
            server.makeUser(fan, "password1");
            // Each follow is posted with the fan's own token, leaving one note for the followed
            // user.
            AlbumTest.post("user/" + meUser.id + "/follow", "token", server.token(fan));
        }
        String critic = TestSupport.uniqueName("cr");
        AppServer.User criticUser = server.makeUser(critic, "password1");
        AlbumTest.post("movie/" + movie.id + "/comment", "token", server.token(critic), "text", "nice cut");

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        TextView badge = (TextView) home.findViewById(R.id.ActivityBadge);
        TestSupport.idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        // 22 follows plus one comment.
        assertEquals("23", badge.getText().toString());

        ((View) badge.getParent()).performClick();
        Intent next = TestSupport.nextStarted(home);
        MyActivityListActivity list = Robolectric.buildActivity(MyActivityListActivity.class, next).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listView);
        // The first page shows 21 notes plus one extra item.
        TestSupport.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 21 + 1);
        TestSupport.idleUntil(() -> TestSupport.texts(rows).contains(critic + " commented on your movie: nice cut"));

        // The top row is the critic's comment: its icon opens the critic's profile and its
        // thumbnail opens the commented movie.
        View first = rows.getChildAt(0);
        first.findViewById(R.id.ActivityListUserIcon).performClick();
        Intent profile = TestSupport.nextStarted(list);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(criticUser.id, profile.getIntExtra("userId", 0));
        first.findViewById(R.id.ActivityListThum).performClick();
        Intent one = TestSupport.nextStarted(list);
        assertEquals(OneTimeLineActivity.class.getName(), one.getComponent().getClassName());
        assertEquals(movie.id, one.getIntExtra("movieId", 0));

        rows.setSelection(rows.getAdapter().getCount() - 1);
        // Scrolling to the end loads the remaining notes, so all 23 notes plus the extra item are
        // listed.
        TestSupport.idleUntil(() -> rows.getAdapter().getCount() == 23 + 1);
        // Paging through the list must leave every one of the user's notes marked read on the
        // server.
        TestSupport.idleUntil(() -> server.notesOf(me).stream().noneMatch(n -> !n.read));

        controller.pause().resume();
        TestSupport.idleFor(300);
        // After the resume the badge reads the new zero count and is hidden.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void badgeAsksLoggedOutUserToSignUpFirst() {
        TestSupport.server();
        SharedUtil.setLogOut();
        SharedUtil.alreadyHomeTutorial();
        SharedUtil.setBadgeNum(3);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clears that pending intent, so the null check at the end sees only what the badge
        // starts.
        TestSupport.nextStarted(home); // the register screen HomeActivity opens on focus when logged out
        TextView badge = (TextView) home.findViewById(R.id.ActivityBadge);
        assertEquals("3", badge.getText().toString());
        ((View) badge.getParent()).performClick();
        assertEquals("Please sign up or log in to use this.", AlbumTest.dialogText());
        // The badge started nothing.
        assertNull(TestSupport.nextStarted(home));
    }
}
