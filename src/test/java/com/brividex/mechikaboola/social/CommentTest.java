/*
 * Tests the comment screen against the stub server, with several users taking turns on one device.
 * ann follows bob so his movie is in her home list, and each new log-in reopens the same comment
 * intent to see what that user may do. open waits until the list shows the expected text and the
 * empty-list message matches whether any text is expected. The second test holds the server's lock
 * while the screen is built and focused, so the first page arrives only after focus. It then
 * checks that the list ends at the newest comment and that scrolling to the top loads the older
 * page.
 */
package com.brividex.mechikaboola.social;

import com.brividex.mechikaboola.AppTestCase;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.album.AlbumTest;
import com.brividex.mechikaboola.app.activity.comment.CommentActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.profile.ProfileActivity;
import com.brividex.mechikaboola.app.model.Comment;
import com.brividex.mechikaboola.stub.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.brividex.mechikaboola.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 20: comments, written by anyone logged in, deleted by the author or the movie's owner, reported by anyone. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest extends AppTestCase {

    private static CommentActivity open(Intent intent, String expected) {
        CommentActivity screen = Screens.open(CommentActivity.class, intent);
        // Every text contains the empty string, so with "" this waits only for the empty message
        // to show; with real text it also needs the message hidden.
        idleUntil(() -> TestSupport.texts(screen.findViewById(R.id.CommentListView)).contains(expected)
                && (expected.isEmpty() == (screen.findViewById(R.id.EmptyTxt).getVisibility() == View.VISIBLE)));
        return screen;
    }

    @Test
    public void writeReportAndDeleteComments() throws Exception {
        AppServer s = TestSupport.server();
        AppServer.User bob = s.makeUser(TestSupport.uniqueName("bob"), "pw");
        AppServer.Movie movie = s.addMovie(bob.name, "sunset", 0);
        AppServer.User ann = TestSupport.loginAs(TestSupport.uniqueName("ann"));
        // Following bob puts his movie in ann's home timeline, where its comment button is.
        ann.following.add(bob.id);
        HomeActivity home = Screens.home();
        Screens.row(Screens.homeList(home), movie.id).findViewById(R.id.TlBtnComment).performClick();
        Intent toComments = Screens.started(home, CommentActivity.class);
        CommentActivity comments = open(toComments, "");
        // The send button is the second child of the input area.
        View send = ((ViewGroup) comments.findViewById(R.id.CommentInputArea)).getChildAt(1);
        send.performClick();
        assertTrue(Screens.dialogText().contains("Please enter a comment."));
        ((EditText) comments.findViewById(R.id.CommentEditText)).setText("   ");
        send.performClick(); // the server refuses a blank comment; the next post still goes
        Intent[] error = new Intent[1];
        // The error arrives as a started screen whose type extra is 500. The array lets the lambda
        // keep the intent it found.
        idleUntil(() -> (error[0] = TestSupport.nextStarted(comments)) != null);
        assertEquals(500, error[0].getIntExtra("type", 0));
        ((EditText) comments.findViewById(R.id.CommentEditText)).setText("nice one");
        send.performClick();
        idleUntil(() -> comments.findViewById(ann.id) != null); // the row gives its icon and name the author's id
        comments.findViewById(ann.id).performClick();
        assertEquals(ann.id, Screens.started(comments, ProfileActivity.class).getIntExtra("userId", 0));

        // Anyone else may only report it.
        AppServer.User carl = TestSupport.loginAs(TestSupport.uniqueName("carl"));
        open(toComments, "nice one").findViewById(R.id.CommentEtc).performClick();
        // For a user who is neither the author nor the owner, the first action button is hidden,
        // and button id 2 reports the comment.
        assertEquals(View.GONE, Screens.dialog().findViewById(R.id.SelectEtcActionTypeBtn0).getVisibility());
        Screens.dialog().findViewById(2).performClick();
        idleUntil(() -> Screens.dialogText().contains("Thank you for your report."));
        // The report log's last entry names a comment id and the reporting user's id.
        assertTrue(s.reports.get(s.reports.size() - 1).matches("comment \\d+ by " + carl.id));

        // The movie's owner may delete it.
        TestSupport.loginAs(bob.name);
        CommentActivity owner = open(toComments, "nice one");
        owner.findViewById(R.id.CommentEtc).performClick();
        // For the movie's owner, button id 1 deletes the comment and leaves the list empty.
        Screens.dialog().findViewById(1).performClick();
        idleUntil(() -> owner.findViewById(R.id.EmptyTxt).getVisibility() == View.VISIBLE);
        // Reopening shows the deletion reached the server.
        open(toComments, "");
    }

    /** On a phone the window has focus before the first page answers: the list still goes to the newest comment, and the top loads the older ones. */
    @Test
    public void focusBeforeTheFirstPageStillEndsAtTheNewestAndLoadsOlder() throws Exception {
        AppServer s = TestSupport.server();
        AppServer.User bob = s.makeUser(TestSupport.uniqueName("bob"), "pw");
        AppServer.Movie movie = s.addMovie(bob.name, "busy", 0);
        // Posts 25 comments with c1 the oldest; the first page holds 20 of them, as the count
        // below shows.
        for (int i = 1; i <= 25; i++) AlbumTest.post("movie/" + movie.id + "/comment", "token", s.token(bob.name), "text", "c" + i);
        TestSupport.loginAs(TestSupport.uniqueName("ann")).following.add(bob.id);
        HomeActivity home = Screens.home();
        Screens.row(Screens.homeList(home), movie.id).findViewById(R.id.TlBtnComment).performClick();
        Intent toComments = Screens.started(home, CommentActivity.class);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as after the tap
        CommentActivity comments;
        synchronized (s) { // the server answers nothing while this holds it
            comments = Robolectric.buildActivity(CommentActivity.class, toComments).setup().windowFocusChanged(true).get();
        }
        ListView list = (ListView) comments.findViewById(R.id.CommentListView);
        // 21 rows are the "more" header plus c6 to c25. A last visible position of 20 means the
        // list is scrolled to the newest.
        idleUntil(() -> list.getCount() == 21 && list.getLastVisiblePosition() == 20); // the "more" header, then c6..c25
        // Scrolling to the top brings in the older page.
        list.setSelection(0);
        idleUntil(() -> list.getCount() == 25); // c1..c5 above, the header gone
        // c1, the oldest comment, is now first.
        assertEquals("c1", ((Comment) list.getItemAtPosition(0)).getText());
    }
}
