/*
 * Drives the profile screen against the shared AppServer. Each test builds a small follow graph,
 * opens a profile by tapping the owner's name on a home timeline row, and checks several things:
 * the header counts, the movie grid, the follow buttons, the follower and following lists,
 * deleting a movie and sending the result back, and the block/report menu. The server's user and
 * movie objects are read directly to confirm that a tap reached the server. The UI is polled with
 * idleUntil because every load is asynchronous.
 */
package com.brividex.mechikaboola.social;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.profile.ProfileActivity;
import com.brividex.mechikaboola.app.activity.timeLine.OneTimeLineActivity;
import com.brividex.mechikaboola.app.activity.userList.FollowerListActivity;
import com.brividex.mechikaboola.app.activity.userList.FollowingListActivity;
import com.brividex.mechikaboola.stub.server.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.brividex.mechikaboola.TestSupport.idleUntil;
import static com.brividex.mechikaboola.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26-29: profiles reached from timeline rows and user lists, following, follower lists, blocking. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestCase {
    /**
     * One server from TestSupport is shared by all tests; the users are new each time, made under
     * uniqueName names.
     */
    private final AppServer s = TestSupport.server();
    private AppServer.User me, bob, carl;

    @Before
    public void users() {
        // Builds the chain me → bob → carl, setting both sides of each edge by hand. Bob therefore
        // has one following (carl) and one follower (me), the counts that profileFromHome's screen
        // shows.
        carl = s.makeUser(TestSupport.uniqueName("carl"), "pw");
        bob = s.makeUser(TestSupport.uniqueName("bob"), "pw");
        bob.following.add(carl.id);
        carl.followers.add(bob.id);
        me = TestSupport.loginAs(TestSupport.uniqueName("ann"));
        me.following.add(bob.id);
        bob.followers.add(me.id);
    }

    /** The profile of the movie's owner, opened by the name on its home timeline row; its grid shown. */
    private ProfileActivity profileFromHome(AppServer.Movie movie, String movies) {
        HomeActivity home = Screens.home();
        // The name view on a row leads to that movie owner's profile; Screens.row waits until the
        // row is on screen.
        Screens.row(Screens.homeList(home), movie.id).findViewById(R.id.TlName).performClick();
        ProfileActivity profile = Screens.next(home, ProfileActivity.class);
        // Waits for both the first grid cover and the header movie count, because header and grid
        // fill separately and reading early would see stale counts.
        idleUntil(() -> profile.findViewById(R.id.leftCover) != null && movies.equals(count(profile, R.id.ProfileHeaderBox1)));
        return profile;
    }

    /** Taps the profile's URL; returns the address it opens. */
    private static String tapUrl(Activity profile) {
        TextView url = (TextView) profile.findViewById(R.id.ProfileHeaderUrl);
        ((Spanned) url.getText()).getSpans(0, url.length(), ClickableSpan.class)[0].onClick(url);
        return TestSupport.nextStarted(profile).getDataString();
    }

    private static String count(Activity screen, int box) {
        // Each header box (1 movies, 2 following, 3 followers) includes its own
        // ProfileHeaderBoxNum, read here as text.
        return ((TextView) screen.findViewById(box).findViewById(R.id.ProfileHeaderBoxNum)).getText().toString();
    }

    @Test
    public void profileFollowAndUserLists() throws Exception {
        bob.url = "http://example.com/bob";
        bob.profile = "Hi, I film sunsets.";
        // With two movies, profileFromHome waits for a count of "2", and the grid must put newer
        // at leftCover and older at centerCover.
        AppServer.Movie older = s.addMovie(bob.name, "first", 60), newer = s.addMovie(bob.name, "second", 0);
        ProfileActivity profile = profileFromHome(newer, "2");
        assertEquals(bob.name, profile.getActionBar().getTitle());
        // Box 2 counts following: bob follows only carl, as set up in users().
        assertEquals("1", count(profile, R.id.ProfileHeaderBox2));
        assertTrue(texts(profile.getWindow().getDecorView()).contains("Hi, I film sunsets."));
        // The grid: a month row, then the movies newest first.
        assertFalse(((TextView) profile.findViewById(R.id.sectionTxt)).getText().toString().isEmpty());
        assertEquals(newer.id, profile.findViewById(R.id.leftCover).getTag());
        assertEquals(older.id, profile.findViewById(R.id.centerCover).getTag());
        assertEquals(bob.url, tapUrl(profile));

        // FollowButtonFollowed is the one shown because me already follows bob. Clicking it
        // unfollows, so the followers box goes from 1 to 0 and bob.followers loses me;
        // FollowButtonFollow then restores both.
        profile.findViewById(R.id.FollowButtonFollowed).performClick();
        idleUntil(() -> "0".equals(count(profile, R.id.ProfileHeaderBox3)));
        assertFalse(bob.followers.contains(me.id));
        profile.findViewById(R.id.FollowButtonFollow).performClick();
        idleUntil(() -> "1".equals(count(profile, R.id.ProfileHeaderBox3)));
        assertTrue(me.following.contains(bob.id));

        // Both lists are started from the same profile, and Screens.next consumes each started
        // intent in turn.
        profile.findViewById(R.id.ProfileHeaderBox3).performClick();
        FollowerListActivity followers = Screens.next(profile, FollowerListActivity.class);
        idleUntil(() -> texts(Screens.list(followers)).contains(me.name));
        profile.findViewById(R.id.ProfileHeaderBox2).performClick();
        FollowingListActivity following = Screens.next(profile, FollowingListActivity.class);
        idleUntil(() -> texts(Screens.list(following)).contains(carl.name));
        // The first row is carl, the only user bob follows. Me doesn't follow carl, so the row's
        // Follow button works and adds me to carl.followers.
        View row = Screens.list(following).getChildAt(0);
        row.findViewById(R.id.FollowButtonFollow).performClick();
        idleUntil(() -> carl.followers.contains(me.id));
        // Tapping the row itself starts carl's profile; the userId extra would read 0 if it were
        // absent.
        row.performClick();
        assertEquals(carl.id, Screens.started(following, ProfileActivity.class).getIntExtra("userId", 0));
    }

    /** gaps.md D1. */
    @Test
    public void deletingAMovieOpenedFromMyGridRemovesIt() throws Exception {
        // Two of my own movies: deleting "mine" must leave a count of 1 and put "kept" at
        // leftCover.
        AppServer.Movie kept = s.addMovie(me.name, "kept", 60), mine = s.addMovie(me.name, "mine", 0);
        ProfileActivity profile = profileFromHome(mine, "2");
        // leftCover holds the newest movie, mine. Its tap starts the one-movie timeline, and that
        // request is kept so the profile can receive its result.
        profile.findViewById(R.id.leftCover).performClick();
        Intent request = Screens.started(profile, OneTimeLineActivity.class);
        OneTimeLineActivity one = Screens.open(OneTimeLineActivity.class, request);
        Screens.row(Screens.list(one), mine.id).findViewById(R.id.TlBtnEtc).performClick();
        // View id 4 in the row's option dialog is delete, as used in TimeLineActionsTest.
        Screens.dialog().findViewById(4).performClick();
        idleUntil(one::isFinishing);

        // The timeline's result intent is handed back to the profile under the original request;
        // this delivery is what makes the profile reload its count and grid.
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, shadowOf(one).getResultIntent());
        idleUntil(() -> "1".equals(count(profile, R.id.ProfileHeaderBox1))
                && Integer.valueOf(kept.id).equals(profile.findViewById(R.id.leftCover).getTag()));
    }

    /**
     * Joins the option menu titles with ';' after each one, e.g. "Block;Report;". An empty menu
     * gives "".
     */
    private static String menu(Activity screen) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) titles.append(menu.getItem(i).getTitle()).append(';');
        return titles.toString();
    }

    @Test
    public void blockUnblockAndReportAUserFromTheProfileMenu() throws Exception {
        AppServer.Movie his = s.addMovie(bob.name, "bob's", 0), mine = s.addMovie(me.name, "mine", 60);
        ProfileActivity profile = profileFromHome(his, "1");
        // Waited for, since the menu items depend on the loaded profile.
        idleUntil(() -> menu(profile).equals("Block;Report;"));
        shadowOf(profile).clickMenuItem(R.id.ProfileMenuBlock);
        // The same item toggles: after a block its title reads Unblock, the server records the
        // block, and me no longer follows bob.
        idleUntil(() -> menu(profile).equals("Unblock;Report;"));
        assertTrue(me.blocked.contains(bob.id));
        assertFalse(me.following.contains(bob.id));
        // A fresh home screen is built. Waiting for my own row first ensures the list has loaded
        // before bob's row is checked to be absent.
        ListView feed = Screens.homeList(Screens.home());
        Screens.row(feed, mine.id);
        assertNull(Screens.findRow(feed, his.id));

        shadowOf(profile).clickMenuItem(R.id.ProfileMenuBlock);
        idleUntil(() -> menu(profile).equals("Block;Report;"));
        assertFalse(me.blocked.contains(bob.id));
        shadowOf(profile).clickMenuItem(R.id.ProfileMenuReport);
        idleUntil(() -> Screens.dialogText().contains("Thank you for your report."));
        // The server records a report as "user <bob id> by <my id>".
        assertTrue(s.reports.contains("user " + bob.id + " by " + me.id));

        me.url = "example.com/ann"; // saved without its scheme, which the profile form allows
        ProfileActivity mine2 = Screens.open(ProfileActivity.class, new Intent(profile, ProfileActivity.class).putExtra("userId", me.id));
        idleUntil(() -> "1".equals(count(mine2, R.id.ProfileHeaderBox1)));
        assertEquals("", menu(mine2));
        assertEquals("http://example.com/ann", tapUrl(mine2));
    }
}
