/*
 * Exercises the buttons on home timeline rows against AppServer: liking and the likers list,
 * viewers, sharing to Facebook and Twitter or the clipboard, reporting, deleting, privacy and
 * albums. Setup makes bob with one movie, logs in as ann with her own movie, and has ann follow
 * bob so both rows appear. Each action is a click on a view inside the row found by movie id. The
 * result is then confirmed on the server's models and in the row's text. The Facebook and Twitter
 * test accounts are static and are reset after every test.
 */
package com.brividex.mechikaboola.social;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.auth.TwitterHandle;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.DialogActivity;
import com.brividex.mechikaboola.app.activity.album.EditAlbumActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.social.FacebookActivity;
import com.brividex.mechikaboola.app.activity.social.TwitterActivity;
import com.brividex.mechikaboola.app.activity.timeLine.AlbumSettingActivity;
import com.brividex.mechikaboola.app.activity.timeLine.PrivacySettingActivity;
import com.brividex.mechikaboola.app.activity.userList.ShareListActivity;
import com.brividex.mechikaboola.app.activity.userList.ViewerListActivity;
import com.brividex.mechikaboola.stub.server.AppServer;
import com.facebook.Session;

import java.util.Arrays;

import org.junit.After;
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

/** Jobs 17-19, 21-25: a home timeline row's actions, on my movie and on one of a user I follow. */
@RunWith(RobolectricTestRunner.class)
public class TimeLineActionsTest extends AppTestCase {
    private final AppServer s = TestSupport.server();
    private AppServer.User me, bob;
    private AppServer.Movie mine, his;
    private HomeActivity home;
    private ListView list;

    @Before
    public void openHome() throws Exception {
        bob = s.makeUser(TestSupport.uniqueName("bob"), "pw");
        his = s.addMovie(bob.name, "sunset", 0);
        me = TestSupport.loginAs(TestSupport.uniqueName("ann"));
        mine = s.addMovie(me.name, "my cat", 0);
        // Only me.following is set, which is enough for his movie to appear on my home timeline.
        me.following.add(bob.id);
        home = Screens.home();
        list = Screens.homeList(home);
    }

    @After
    public void signOut() {
        // Both accounts are static. Clearing them keeps a signed-in account out of later tests,
        // such as the Twitter step that expects none.
        Session.setTestAccount(null, null);
        TwitterHandle.setTestAccount(null, null);
    }

    private void click(AppServer.Movie m, int id) {
        Screens.row(list, m.id).findViewById(id).performClick();
    }

    private String row(AppServer.Movie m) {
        return texts(Screens.row(list, m.id));
    }

    /**
     * The option dialog's entries carry view ids used as `type`: 1 Facebook, 2 Twitter, 3 copy
     * URL, 4 delete, 5 report.
     */
    private void etc(AppServer.Movie m, int type) {
        click(m, R.id.TlBtnEtc);
        Screens.dialog().findViewById(type).performClick();
    }

    @Test
    public void likeSeeLikersAndUndo() {
        click(his, R.id.TlBtnLike);
        // his.shares is keyed by user id. Waiting for my key confirms the server took the like
        // before the row is expected to read "1 likes".
        idleUntil(() -> his.shares.containsKey(me.id));
        assertTrue(row(his).contains("1 likes"));
        click(his, R.id.TlLikeNum);
        ShareListActivity likers = Screens.next(home, ShareListActivity.class);
        idleUntil(() -> texts(Screens.list(likers)).contains(me.name));

        click(his, R.id.TlBtnLike);
        idleUntil(() -> his.shares.isEmpty());
        assertTrue(row(his).contains("0 likes"));

        // A like the server refuses (the movie went private meanwhile) is taken back on the row.
        his.privacy = 2;
        // The app starts the error DialogActivity from the application, so the intent is read from
        // the application's shadow. The row must still show "0 likes" afterwards.
        click(his, R.id.TlBtnLike);
        Intent[] error = new Intent[1];
        idleUntil(() -> (error[0] = shadowOf(home.getApplication()).getNextStartedActivity()) != null);
        assertEquals(DialogActivity.class.getName(), error[0].getComponent().getClassName());
        assertTrue(row(his).contains("0 likes"));
    }

    @Test
    public void onlyTheOwnerSeesViewers() {
        mine.viewers.add(bob.id);
        click(mine, R.id.TlViewNum);
        ViewerListActivity viewers = Screens.next(home, ViewerListActivity.class);
        idleUntil(() -> texts(Screens.list(viewers)).contains(bob.name));

        click(his, R.id.TlViewNum);
        assertTrue(Screens.dialogText().contains("Only the owner can see the viewers."));
    }

    @Test
    public void shareToFacebookAndTwitterAndCopyUrl() throws Exception {
        // The address every share step expects: AppServer.BASE, "/m/" and the movie id.
        String url = AppServer.BASE + "/m/" + his.id;
        etc(his, 1);
        // The account must be in place before Screens.next builds FacebookActivity, which posts
        // the link and finishes.
        Session.setTestAccount("fb1", "fbtoken");
        FacebookActivity fb = Screens.next(home, FacebookActivity.class);
        idleUntil(fb::isFinishing);
        assertEquals(Arrays.asList(url), Session.getTestFeed());
        // The Facebook token ends up on the server's user.
        idleUntil(() -> "fbtoken".equals(me.fbToken));

        etc(his, 2);  // no Twitter account signed in yet
        Screens.next(home, TwitterActivity.class);
        assertTrue(Screens.dialogText().contains("Could not connect to the service."));
        TwitterHandle.setTestAccount("tw-" + me.name, "twsecret");
        etc(his, 2);
        // With an account, TwitterActivity finishes as soon as it is set up.
        assertTrue(Screens.next(home, TwitterActivity.class).isFinishing());
        // A description too long for the tweet's template is cut.
        String story = "A long walk on the beach at dusk with the dog, the kids and a kite, and far too many photos of the same sunset";
        AppServer.Movie longer = s.addMovie(bob.name, story, 0);
        // A fresh home screen is built so the new movie shows; the list field is replaced because
        // click() reads it.
        list = Screens.homeList(home = Screens.home());
        etc(longer, 2);
        assertTrue(Screens.next(home, TwitterActivity.class).isFinishing());
        // Each tweet is the description, the movie address and "#mechikaboola". The failed first
        // attempt posted nothing, so "sunset" is first, and the long story is cut to its first 100
        // characters plus "... ".
        assertEquals(Arrays.asList("sunset " + url + " #mechikaboola",
                story.substring(0, 100) + "... " + AppServer.BASE + "/m/" + longer.id + " #mechikaboola"), me.tweets);

        // Option 3 copies the address, read back from the app's clipboard.
        etc(his, 3);
        ClipboardManager cm = (ClipboardManager) App.context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void reportAMovieAndDeleteMine() {
        click(his, R.id.TlBtnEtc);
        Dialog menu = Screens.dialog();
        // On another user's movie the delete entry is GONE, while report (5) still works.
        assertEquals(View.GONE, menu.findViewById(4).getVisibility());
        menu.findViewById(5).performClick();
        idleUntil(() -> Screens.dialogText().contains("Thank you for your report."));
        assertTrue(s.reports.contains("movie " + his.id + " by " + me.id));

        etc(mine, 4);
        // Deleting removes the row from the list and the movie from the server.
        idleUntil(() -> Screens.findRow(list, mine.id) == null);
        assertNull(s.movie(mine.id));
    }

    @Test
    public void changeMyMoviesPrivacy() {
        // Only my own rows show a privacy label.
        assertTrue(row(mine).contains("Privacy: Public"));
        assertFalse(row(his).contains("Privacy"));
        click(mine, R.id.TlPrivacy);
        Intent request = Screens.started(home, PrivacySettingActivity.class);
        PrivacySettingActivity privacy = Screens.open(PrivacySettingActivity.class, request);
        ListView choices = (ListView) privacy.findViewById(R.id.PrivacyListView);
        // Choosing position 1 in the list is expected to give privacy 2, shown on the row as "Only
        // me".
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        // HeaderRight saves the choice and finishes the screen.
        privacy.findViewById(R.id.HeaderRight).performClick();
        idleUntil(privacy::isFinishing);
        assertEquals(2, mine.privacy);

        // The home screen updates its row only when handed the privacy screen's result under the
        // original request.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(privacy).getResultIntent());
        idleUntil(() -> row(mine).contains("Privacy: Only me"));
    }

    @Test
    public void putMyMovieInAnAlbumMadeThere() {
        // Creates an album from the album picker, returns it as a result, selects its cover, then
        // saves.
        click(mine, R.id.TlAlbum);
        AlbumSettingActivity albums = Screens.next(home, AlbumSettingActivity.class);
        idleUntil(() -> albums.findViewById(R.id.AlbumAdd) != null);
        albums.findViewById(R.id.AlbumAdd).performClick();
        Intent request = Screens.started(albums, EditAlbumActivity.class);
        EditAlbumActivity edit = Screens.open(EditAlbumActivity.class, request);
        ((EditText) edit.findViewById(R.id.EditAlbumNameTxt)).setText("Holiday");
        edit.findViewById(R.id.HeaderRight).performClick();
        idleUntil(edit::isFinishing);

        // The picker shows the new album in AlbumCenter only after receiving the edit screen's
        // result.
        shadowOf(albums).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idleUntil(() -> texts(albums.findViewById(R.id.AlbumCenter)).contains("Holiday"));
        View cover = albums.findViewById(R.id.AlbumCenter).findViewById(R.id.AlbumItemCover);
        cover.performClick();
        albums.findViewById(R.id.HeaderRight).performClick();
        idleUntil(albums::isFinishing);
        // The cover carries the album id under key_album_id; after saving, mine.albums must hold
        // exactly that one id.
        assertEquals(Arrays.asList(cover.getTag(R.string.key_album_id)), Arrays.asList(mine.albums.toArray()));
    }
}
