/*
 * Covers the search tab of HomeActivity: movie search by keyword, user search, the tag grid and
 * hashtag links, and the Facebook and Twitter friend finders. home() builds the home screen, steps
 * the pager to tab 3 and keeps that page's view, which type() fills in. findFriends walks from the
 * search tab through the friend index and the friend list to the sign-in activity, then feeds that
 * activity's result back. It returns the friend list for names() to read. The static test accounts
 * and the server outage flag are set per test and reset in signOut, so they cannot leak into later
 * tests.
 */
package com.brividex.mechikaboola.watch;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.auth.TwitterHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.searchFriend.SearchFriendActivity;
import com.brividex.mechikaboola.app.activity.searchFriend.SearchFriendIndexActivity;
import com.brividex.mechikaboola.app.activity.social.FacebookActivity;
import com.brividex.mechikaboola.app.activity.social.TwitterActivity;
import com.brividex.mechikaboola.app.activity.timeLine.SearchTimeLineActivity;
import com.brividex.mechikaboola.app.activity.timeLine.TagTimeLineActivity;
import com.brividex.mechikaboola.app.fragment.BaseListFragment;
import com.brividex.mechikaboola.app.model.User;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.stub.server.AppServer;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.brividex.mechikaboola.TestSupport.idleUntil;
import static com.brividex.mechikaboola.TestSupport.nextStarted;
import static com.brividex.mechikaboola.TestSupport.texts;
import static com.brividex.mechikaboola.TestSupport.uniqueName;
import static com.brividex.mechikaboola.watch.FeedTest.details;
import static com.brividex.mechikaboola.watch.FeedTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11, 12, 15 and 16: the search tab's movie and user search, hashtags, and finding Facebook/Twitter friends. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestCase {
    private final AppServer s = TestSupport.server();
    /**
     * JUnit makes a new instance for each test, so every test gets its own star name.
     */
    private final String star = uniqueName("star");
    /**
     * home and search are set by home() and stay null until a test calls it.
     */
    private HomeActivity home;
    private View search;

    @Before
    public void loggedOutWithAStar() {
        SharedUtil.setLogOut(); // its preferences outlive a test
        s.makeUser(star, "password1");
    }

    @After
    public void signOut() {
        // outage goes back to 0, so a test that set an error status cannot leave later tests with
        // failing requests.
        s.outage = 0;
        // With the accounts cleared, a later sign-in finds none, which is what the cancelled
        // sign-in tests rely on.
        Session.setTestAccount(null, null);
        TwitterHandle.setTestAccount(null, null);
    }

    private void home() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Tab 3 is the search page, and its view is taken only after showTab has created the
        // fragment.
        FeedTest.showTab(home, 3);
        search = home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.Pager + ":3").getView();
    }

    private EditText type(String word) {
        search.findViewById(R.id.SearchBox).performClick();
        EditText box = (EditText) search.findViewById(R.id.SearchWrodEditText);
        // setText only fills the field; the caller fires the search with onEditorAction.
        box.setText(word);
        return box;
    }

    @Test
    public void searchMoviesByKeyword() throws Exception {
        String key = uniqueName("kw");
        s.addMovie(star, "a " + key + " clip", 0);
        s.addMovie(star, "unrelated", 0);
        home();
        type("");
        search.findViewById(R.id.SearchWordSegmentMovie).performClick();
        // With an empty word, tapping the movie segment starts nothing.
        assertNull(nextStarted(home)); // nothing typed: no search

        // The keyboard's search action starts the search timeline with the typed word as its key
        // extra.
        type(key).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent found = nextStarted(home);
        assertEquals(key, found.getStringExtra("key"));
        SearchTimeLineActivity result = Robolectric.buildActivity(SearchTimeLineActivity.class, found).setup().get();
        // Only the clip containing the key matches, so "unrelated" must be absent.
        idleUntil(() -> details(list(result, -1)).equals(Arrays.asList("a " + key + " clip")));
        assertTrue(texts(list(result, -1)).contains(star + "\n"));
    }

    @Test
    public void tagGridAndDescriptionTagsOpenTheTagTimeline() throws Exception {
        String tag = uniqueName("tag");
        s.addMovie(star, "look #" + tag, 0);
        home();
        // The tag grid loads from the server, so the wait lasts until a view tagged with the
        // hashtag's name appears.
        idleUntil(() -> search.findViewWithTag(tag) != null);
        search.findViewWithTag(tag).performClick();
        Intent open = nextStarted(home);
        assertEquals(tag, open.getStringExtra("tag"));
        TagTimeLineActivity tagged = Robolectric.buildActivity(TagTimeLineActivity.class, open).setup().get();
        ListView list = list(tagged, -1);
        idleUntil(() -> details(list).equals(Arrays.asList("look #" + tag)));

        TextView detail = (TextView) list.getChildAt(0).findViewById(R.id.TlDetail);
        Spanned text = (Spanned) detail.getText();
        // The first ClickableSpan in the description covers just the tag, without its "#", as the
        // next check shows.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(tag, text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // Clicking the span starts another TagTimeLineActivity for the same tag.
        link.onClick(detail);
        assertEquals(tag, nextStarted(tagged).getStringExtra("tag"));
    }

    @Test
    public void searchUsersByName() {
        String name = uniqueName("zed");
        s.makeUser(name, "password1");
        s.makeUser(name + "b", "password1");
        home();
        type(name).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Both names containing the word are listed in this order, read from home's R.id.content
        // fragment.
        assertEquals(Arrays.asList(name, name + "b"), names(home, R.id.content));
    }

    /** Opens a service's friend search from the search tab, signs in on the screen it asks for and hands back its result. */
    private SearchFriendActivity findFriends(int button, Class<? extends Activity> signInScreen) {
        home();
        search.findViewById(R.id.SearchIndexSearchFriendBtn).performClick();
        SearchFriendIndexActivity index = Robolectric.buildActivity(SearchFriendIndexActivity.class, nextStarted(home)).setup().get();
        index.findViewById(button).performClick();
        // The friend list is built from the intent the index's button started.
        SearchFriendActivity friends = Robolectric.buildActivity(SearchFriendActivity.class, nextStarted(index)).setup().get();
        // the host lists plain starts here too (the index's), so wait for the sign-in screen: the server may answer after setup
        idleUntil(() -> shadowOf(friends).peekNextStartedActivityForResult() != null
                && signInScreen.getName().equals(shadowOf(friends).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        // getNextStartedActivityForResult consumes the request peeked above, and its intent both
        // starts the sign-in screen and routes the result back.
        ShadowActivity.IntentForResult ask = shadowOf(friends).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(signInScreen, ask.intent).setup().get();
        String error = signIn.getString(R.string.AlertSocialConnectErrorMessage);
        // Sign-in either finishes or shows the connect-error message, and the wait takes whichever
        // comes first.
        idleUntil(() -> signIn.isFinishing() || shown(error) != null);
        // a failed sign-in says so, and closing its message closes that screen
        if (!signIn.isFinishing()) shown(error).findViewById(R.id.CommonDialogBtnSingle).performClick();
        // The sign-in's result code and data reach the friend list as onActivityResult would,
        // matched by the original request intent.
        shadowOf(friends).receiveResult(ask.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        return friends;
    }

    /** The dialog on screen that shows this text, or null (home's own prompts may come later). */
    private static Dialog shown(String text) {
        // Only dialogs still showing count, since ShadowDialog keeps a list of every dialog shown
        // so far.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) return d;
        return null;
    }

    /** The names a user list shows, once it has its first page. */
    private static List<String> names(Activity a, int container) {
        // The wait covers both the fragment and its adapter, which is set once the first page
        // arrives.
        idleUntil(() -> a.getFragmentManager().findFragmentById(container) != null
                && ((BaseListFragment) a.getFragmentManager().findFragmentById(container)).getListView().getAdapter() != null);
        ListView list = ((BaseListFragment) a.getFragmentManager().findFragmentById(container)).getListView();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) instanceof User) l.add(((User) list.getItemAtPosition(i)).getName());
        return l;
    }

    @Test
    public void findFacebookAndTwitterFriendsAndFollowThem() {
        AppServer.User me = TestSupport.loginAs(uniqueName("me"));
        AppServer.User fbFriend = s.user(star), twFriend = s.makeUser(uniqueName("tw"), "password1");
        // Each friend carries a token for one service only, so each list can be checked to hold
        // its own friend and not the other.
        fbFriend.fbToken = "fb-" + star;
        twFriend.twToken = "tw-" + twFriend.name;
        twFriend.twSecret = "secret";
        // These accounts let the sign-in screens succeed, and their tokens must end up stored on
        // me, as checked below.
        Session.setTestAccount("1" + me.id, "fb-" + me.name);
        TwitterHandle.setTestAccount("tw-" + me.name, "secret");

        List<String> fb = names(findFriends(R.id.SearchFriendIndexFb, FacebookActivity.class), R.id.content_id);
        assertTrue(fb.contains(star) && !fb.contains(twFriend.name));
        assertEquals("fb-" + me.name, me.fbToken);
        // Finding friends also follows them on the server.
        assertTrue(me.following.contains(fbFriend.id));

        List<String> tw = names(findFriends(R.id.SearchFriendIndexTw, TwitterActivity.class), R.id.content_id);
        assertTrue(tw.contains(twFriend.name) && !tw.contains(star));
        assertEquals("tw-" + me.name, me.twToken);
        assertTrue(me.following.contains(twFriend.id));
    }

    @Test
    public void aFailedFriendRefreshShowsNoOldRowsThatLaterPagesMiss() {
        AppServer.User me = TestSupport.loginAs(uniqueName("me"));
        // 21 users is one more than the first page of 20, so the footer has a second page to load.
        for (int i = 0; i < 21; i++) s.makeUser(uniqueName("tw"), "password1").twToken = "tw-" + i;
        TwitterHandle.setTestAccount("tw-" + me.name, "secret");
        SearchFriendActivity friends = findFriends(R.id.SearchFriendIndexTw, TwitterActivity.class);
        assertEquals(20, names(friends, R.id.content_id).size());
        BaseListFragment fragment = (BaseListFragment) friends.getFragmentManager().findFragmentById(R.id.content_id);
        s.outage = 503;
        // The refresh fails while the server answers with 503.
        fragment.startRefresh(); // as a pull on the list does
        // getMaintenanceError turning true shows the failed reply has been handled.
        idleUntil(SharedUtil::getMaintenanceError); // it has failed
        s.outage = 0;
        ListView list = fragment.getListView();
        list.setSelection(list.getCount() - 1); // the "more" footer comes into view
        // Waiting until no AQuery request is active lets the load-more started by the selection
        // finish.
        idleUntil(() -> AbstractAjaxCallback.getActiveCount() == 0);
        // After the failed refresh and the load-more, the list is empty: rows from before the
        // refresh are not kept.
        assertEquals(new ArrayList<String>(), names(friends, R.id.content_id));
    }

    @Test
    public void cancelledFacebookSignInShowsAnError() {
        TestSupport.loginAs(uniqueName("me"));
        SearchFriendActivity friends = findFriends(R.id.SearchFriendIndexFb, FacebookActivity.class);
        // No Facebook test account is set, so sign-in fails and the error dialog appears.
        idleUntil(() -> shown(friends.getString(R.string.AlertSocialConnectErrorMessage)) != null);
    }

    @Test
    public void cancelledTwitterSignInShowsAnErrorAndLinksNothing() {
        AppServer.User me = TestSupport.loginAs(uniqueName("me"));
        findFriends(R.id.SearchFriendIndexTw, TwitterActivity.class);
        // The last dialog shown must carry the connect error.
        idleUntil(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Could not connect to the service."));
        // The failed Twitter sign-in stores no token and follows no one.
        assertNull(me.twToken);
        assertTrue(me.following.isEmpty());
    }
}
