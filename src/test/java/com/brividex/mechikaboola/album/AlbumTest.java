/*
 * Drives the album screens end to end under Robolectric against the AppServer from
 * TestSupport.server(). Each test seeds users, albums and movies either directly on that server or
 * through form POSTs, then builds the activities and taps their views. It hands each started
 * intent and each activity result between activities by hand, because nothing here launches them
 * automatically. Finally it checks both what the screens show and what the server now holds.
 * Loading is asynchronous, so every check that follows a tap first waits with
 * TestSupport.idleUntil or idleFor.
 */
package com.brividex.mechikaboola.album;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.activity.album.AlbumDetailListActivity;
import com.brividex.mechikaboola.app.activity.album.EditAlbumActivity;
import com.brividex.mechikaboola.app.activity.album.EditCoverActivity;
import com.brividex.mechikaboola.app.activity.album.SelectMemberActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.register.RegisterIndexActivity;
import com.brividex.mechikaboola.app.model.Movie;
import com.brividex.mechikaboola.app.model.MovieThumbnailList;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.stub.MediaProvider;
import com.brividex.mechikaboola.stub.server.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 30-32: create a shared album, browse my page and open an album, edit / invite / leave. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends AppTestCase {
    private AppServer mServer;
    /**
     * Fresh names from TestSupport.uniqueName with distinct prefixes, so the records each test
     * makes are told apart by name on the shared server.
     */
    private String mMe, mFriend;
    private AppServer.User mMeUser, mFriendUser;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.server();
        mMe = TestSupport.uniqueName("al");
        // mMe is logged in inside the app, while mFriend only exists on the server; the friend
        // reaches the app only through follows, album membership and notes.
        mMeUser = TestSupport.loginAs(mMe);
        mFriend = TestSupport.uniqueName("fr");
        mFriendUser = mServer.makeUser(mFriend, "password1");
        // Every test below builds HomeActivity or one of the album screens after this flag is set.
        SharedUtil.alreadyHomeTutorial();
    }

    /** A form POST to the server replacement, as another client would send it. */
    public static void post(String path, String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        // Pairs are read as name, value, name, value; only the values are URL-encoded, and "&"
        // goes before every pair but the first. For example ("token", "t", "album_name", "My
        // Trip") becomes "token=t&album_name=My+Trip". An odd number of strings makes kv[i + 1]
        // throw.
        for (int i = 0; i < kv.length; i += 2) b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(AppServer.BASE + "/api/" + path).openConnection();
        // Asking for an output stream turns the HttpURLConnection request into a POST.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
        // Reading the response code sends the request, and any status but 200 fails the calling
        // test at once.
        assertEquals(200, c.getResponseCode());
    }

    private AppServer.Album album(String name, String memberIds) throws Exception {
        // Notifications are created off ("0"), and the detail text is the name plus " notes",
        // which job31 looks for on the detail screen.
        post("album/new", "token", mServer.token(mMe), "album_name", name, "detail", name + " notes", "notification", "0", "member_ids", memberIds);
        // Taking index 0 rests on albumsOf listing the newest album first; job30 relies on the
        // same order when it reads back "Trip" after "Solo".
        return mServer.albumsOf(mMe).get(0);
    }

    private void addMovies(AppServer.Album a, int count) throws Exception {
        // Each clip is made on the server first, and its id then goes into the album/add path. The
        // third argument of addMovie falls by one per clip, so no two clips share it.
        for (int i = 0; i < count; i++) post("movie/" + mServer.addMovie(mMe, "clip " + i, 200 - i).id + "/album/add", "token", mServer.token(mMe), "album_ids", "" + a.id);
    }

    private HomeActivity myPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.Tab5).performClick();
        // The segment view exists only once My Page has been laid out, so callers can click
        // segments right after this returns.
        TestSupport.idleUntil(() -> home.findViewById(R.id.MyPageSegmentAll) != null);
        return home;
    }

    /** The album tile (cover or create cell) shown with this title. */
    private static View tile(View v, String title) {
        // Depth-first search of the view tree. isShown() is false when the view or any ancestor is
        // hidden, so tiles in a segment that is not on screen never match. The create cell is
        // matched with the title "", as job30 does. Returns null when no shown view carries the
        // title.
        if (v.isShown() && title.equals(v.getTag(R.string.key_album_title))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View t = tile(((ViewGroup) v).getChildAt(i), title);
            if (t != null) return t;
        }
        return null;
    }

    private static View row(ListView list, String text) {
        // Waits until the text shows up anywhere in the list. Only the attached child rows are
        // scanned afterwards, so the row with the text must be on screen.
        TestSupport.idleUntil(() -> TestSupport.texts(list).contains(text));
        for (int i = 0; ; i++) if (TestSupport.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
    }

    static String dialogText() {
        // The short idle lets the dialog appear. getLatestDialog only returns the most recent
        // dialog, so a message from an earlier dialog is never read here.
        TestSupport.idleFor(50);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.CommonDialogMessage)).getText().toString();
    }

    private static void clickDialog(FragmentActivity a, String tag, int button) {
        // The dialog is found through its DialogFragment tag. A tag that matches no fragment fails
        // with a ClassCastException or NullPointerException instead of a clean assertion.
        TestSupport.idleFor(50);
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(button).performClick();
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent i = TestSupport.nextStarted(from);
        // Fails at once if the last intent started targets another activity.
        assertEquals(type.getName(), i.getComponent().getClassName());
        // The new activity is built with the very intent that was started, so its extras arrive
        // just as they would on a device.
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** Hands the started activity's result back to the one that started it for a result. */
    private static void returnResult(Activity from, Activity started) {
        // Robolectric finds the request code by matching the started activity's own intent against
        // what `from` started for a result, so `from` receives the result in onActivityResult
        // under its original request code.
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Member picking: taps the user's row, then Back returns the selection. */
    private static void pickMember(EditAlbumActivity edit, String name, boolean search) {
        edit.clickGoMember(null);
        SelectMemberActivity select = started(edit, SelectMemberActivity.class);
        // Without a search the user must already be in the picker's first list, which job30
        // ensures by following the friend. job32 has no follow, so it searches instead.
        if (search) {
            EditText q = (EditText) select.findViewById(R.id.SelectMemberEditText);
            q.setText(name);
            q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        row((ListView) select.findViewById(R.id.listView), name).performClick();
        // Back in the header is what finishes the picker with the chosen members as its result.
        select.findViewById(R.id.HeaderLeft).performClick();
        returnResult(edit, select);
    }

    private static List<Integer> movieIds(ListView list) {
        List<Integer> ids = new ArrayList<>();
        // Before the first load there is no adapter, so callers polling with idleUntil see an
        // empty list rather than a crash.
        if (list.getAdapter() == null) return ids;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows that are not MovieThumbnailList are skipped, so only thumbnail rows count.
            if (!(list.getAdapter().getItem(i) instanceof MovieThumbnailList)) continue;
            MovieThumbnailList r = (MovieThumbnailList) list.getAdapter().getItem(i);
            // Each thumbnail row holds up to three slots read left, centre, right; null slots and
            // id 0 are empty cells. The ids therefore come out in display order, which the paging
            // test compares with the server's order.
            for (Movie m : new Movie[]{r.getLeftMovie(), r.getCenterMovie(), r.getRightMovie()}) if (m != null && m.getId() != 0) ids.add(m.getId());
        }
        return ids;
    }

    @Test
    public void job30_createSharedAlbumWithCoverAndMember() throws Exception {
        // Following the friend puts them into the member picker's first list, so pickMember below
        // needs no search.
        post("user/" + mFriendUser.id + "/follow", "token", mServer.token(mMe));
        // An existing single-member album, checked at the end under the My Album segment.
        album("Solo", "" + mMeUser.id);
        File pic = File.createTempFile("pic", ".png");
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        try (FileOutputStream o = new FileOutputStream(pic)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
        MediaProvider.installPicture(pic);

        HomeActivity home = myPage();
        home.findViewById(R.id.MyPageSegmentGroupAlbum).performClick();
        // The title "" matches the create cell.
        TestSupport.idleUntil(() -> tile(home.getWindow().getDecorView(), "") != null);
        tile(home.getWindow().getDecorView(), "").performClick();
        EditAlbumActivity edit = started(home, EditAlbumActivity.class);
        ((EditText) edit.findViewById(R.id.EditAlbumNameTxt)).setText("Trip");
        ((EditText) edit.findViewById(R.id.EditAlbumInfoTxt)).setText("Summer by the sea");
        // Turns notifications on, which the server later stores as notification 1.
        edit.findViewById(R.id.EditAlbumSwitch).performClick();

        edit.clickCover(null);
        clickDialog(edit, "selectPicType", R.id.SelectPicTypeBtn2);
        // Answers the picker that the second dialog button started, as if the user had chosen the
        // installed picture.
        shadowOf(edit).receiveResult(TestSupport.nextStarted(edit), Activity.RESULT_OK, new Intent().setData(MediaProvider.PICTURE));
        EditCoverActivity cover = started(edit, EditCoverActivity.class);
        for (int step = 0; step < 2; step++) {
            TestSupport.idleFor(1100); // the editor ignores taps within a second of each step
            cover.findViewById(R.id.EditCoverDone).performClick();
        }
        // The cover editor's result must reach the edit screen before the cover image can become
        // visible.
        returnResult(edit, cover);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.EditAlbumCoverImage).getVisibility());

        pickMember(edit, mFriend, false);
        edit.findViewById(R.id.HeaderRight).performClick();
        // The save request is asynchronous; the edit screen finishes only once it has completed.
        TestSupport.idleUntil(edit::isFinishing);

        AppServer.Album a = mServer.albumsOf(mMe).get(0);
        assertEquals("Trip", a.name);
        assertEquals("Summer by the sea", a.detail);
        assertEquals(1, a.notification);
        // Creator first, then the picked friend.
        assertEquals(Arrays.asList(mMeUser.id, mFriendUser.id), new ArrayList<>(a.members));
        assertNotEquals("", a.cover);
        assertNotEquals("", a.thumbnail);
        // Adding the friend must leave them a note of type 5 on the server.
        assertEquals(5, mServer.notesOf(mFriend).get(0).type);

        // Passing the edit result back makes My Page reload, so the new album's tile appears under
        // the group segment that is still selected.
        returnResult(home, edit);
        TestSupport.idleUntil(() -> tile(home.getWindow().getDecorView(), "Trip") != null);
        home.findViewById(R.id.MyPageSegmentMyAlbum).performClick();
        TestSupport.idleFor(100);
        // The album made through the API still shows under My Album.
        assertTrue(tile(home.getWindow().getDecorView(), "Solo") != null);
    }

    @Test
    public void job31_browseMyPageAndOpenAlbum() throws Exception {
        AppServer.Album a = album("Picnic", "" + mMeUser.id);
        addMovies(a, 3);
        // "Club" has two members, while "Picnic" has only its creator.
        album("Club", mMeUser.id + "," + mFriendUser.id);

        HomeActivity home = myPage();
        // The movie count on My Page shows the three clips added to Picnic once loading has
        // finished.
        TestSupport.idleUntil(() -> TestSupport.texts(home.getWindow().getDecorView()).contains("3\nMovies"));
        home.findViewById(R.id.MyPageSegmentGroupAlbum).performClick();
        TestSupport.idleUntil(() -> tile(home.getWindow().getDecorView(), "Club") != null);
        // A single-member album is not shown among group albums.
        assertTrue(tile(home.getWindow().getDecorView(), "Picnic") == null);
        home.findViewById(R.id.MyPageSegmentMyAlbum).performClick();
        TestSupport.idleUntil(() -> tile(home.getWindow().getDecorView(), "Picnic") != null);
        tile(home.getWindow().getDecorView(), "Picnic").performClick();

        AlbumDetailListActivity detail = started(home, AlbumDetailListActivity.class);
        ListView list = (ListView) detail.findViewById(R.id.listView);
        TestSupport.idleUntil(() -> movieIds(list).size() == 3);
        String shown = TestSupport.texts(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Picnic") && shown.contains("1 members") && shown.contains("Picnic notes"));
        // The first thumbnail follows the server's first movie for this user, so the detail list
        // keeps the server's order.
        assertEquals(mServer.moviesOf(mMe).get(0).id, (int) movieIds(list).get(0));
    }

    /** Logging in from the home screen refreshes My Page; opening the tab then shows what that refresh loaded. */
    @Test
    public void job31_myPageShowsMyMoviesAfterLoggingInFromHome() throws Exception {
        mServer.addMovie(mMe, "spring", 40 * 24 * 3600);
        mServer.addMovie(mMe, "today", 60);
        mServer.addMovie(mMe, "now", 0);
        SharedUtil.setLogOut();
        // Gaining window focus while logged out makes HomeActivity open the register screen, which
        // is picked up next.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true);
        HomeActivity home = controller.get();
        RegisterIndexActivity index = started(home, RegisterIndexActivity.class);
        ((EditText) index.findViewById(R.id.RegisterIndexName)).setText(mMe);
        ((EditText) index.findViewById(R.id.RegisterIndexPassword)).setText("password1");
        index.findViewById(R.id.RegisterIndexLogin).performClick();
        // Login is asynchronous; the register screen finishes only once it has succeeded.
        TestSupport.idleUntil(index::isFinishing);

        // Bringing home back to the foreground is what lets the refresh that followed the login
        // show its counts.
        controller.pause().resume();
        TestSupport.idleUntil(() -> TestSupport.texts(home.getWindow().getDecorView()).contains("3\nMovies"));
        home.findViewById(R.id.Tab5).performClick();
        // Waits for every AQuery request to finish, then idles briefly so the adapters can take in
        // the data.
        TestSupport.idleUntil(() -> AbstractAjaxCallback.getActiveCount() == 0);
        TestSupport.idleFor(100);
        ListView grid = (ListView) home.findViewById(R.id.inner_content_id1).findViewById(R.id.listView);
        assertEquals(3, movieIds(grid).size());
        int months = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object row = grid.getAdapter().getItem(i);
            // Only the first row of each month carries a non-empty getMonthYear, so the number of
            // month groups is counted this way.
            if (row instanceof MovieThumbnailList && !((MovieThumbnailList) row).getMonthYear().isEmpty()) months++;
        }
        assertEquals(2, months);
    }

    @Test
    public void job32_editInviteAndLeaveAlbum() throws Exception {
        AppServer.Album a = album("Band", "" + mMeUser.id);
        addMovies(a, 2);
        // The detail screen is built directly from the album id and title extras instead of being
        // reached through My Page.
        AlbumDetailListActivity detail = Robolectric.buildActivity(AlbumDetailListActivity.class,
                new Intent().putExtra("albumId", a.id).putExtra("albumTitle", "Band")).setup().get();
        TestSupport.idleUntil(() -> detail.findViewById(R.id.AlbumDetailSettingButton) != null);
        detail.findViewById(R.id.AlbumDetailSettingButton).performClick();
        EditAlbumActivity edit = started(detail, EditAlbumActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.EditAlbumNameTxt);
        // The edit screen loads the album before the name is replaced, so the new text is not
        // overwritten by the loaded one.
        TestSupport.idleUntil(() -> name.getText().toString().equals("Band"));
        name.setText("Band 2");
        // The friend is not followed in this test, so the picker has to search by name.
        pickMember(edit, mFriend, true);
        edit.findViewById(R.id.HeaderRight).performClick();
        TestSupport.idleUntil(edit::isFinishing);
        // Reads the Album object fetched before the edit, so these checks expect the server to
        // update that record in place.
        assertEquals("Band 2", a.name);
        assertEquals(Arrays.asList(mMeUser.id, mFriendUser.id), new ArrayList<>(a.members));
        assertEquals(5, mServer.notesOf(mFriend).get(0).type);

        returnResult(detail, edit);
        // Handing back the edit result makes the detail screen reload its header.
        TestSupport.idleUntil(() -> TestSupport.texts(detail.getWindow().getDecorView()).contains("2 members"));
        assertEquals("Band 2", detail.getActionBar().getTitle());
        assertEquals(2, movieIds((ListView) detail.findViewById(R.id.listView)).size());

        detail.findViewById(R.id.AlbumDetailSettingButton).performClick();
        EditAlbumActivity again = started(detail, EditAlbumActivity.class);
        again.clickLeave(null);
        assertEquals("Leave this album?", dialogText());
        // The left button confirms leaving.
        clickDialog(again, "tag_leave", R.id.CommonDialogBtnLeft);
        TestSupport.idleUntil(again::isFinishing);
        // Only the friend remains a member after the creator leaves.
        assertEquals(Arrays.asList(mFriendUser.id), new ArrayList<>(a.members));
        returnResult(detail, again);
        // Having left, the detail screen closes itself when it gets the edit result.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void albumListsAndAlbumMoviesPageWithoutRepeats() throws Exception {
        // 21 albums are more than one page of 20, so seeing "Solo 0", the oldest, proves that a
        // second page loaded.
        for (int i = 0; i < 21; i++) album("Solo " + i, "" + mMeUser.id);
        AppServer.Album big = mServer.albumsOf(mMe).get(0);
        addMovies(big, 61);

        HomeActivity home = myPage();
        home.findViewById(R.id.MyPageSegmentMyAlbum).performClick();
        TestSupport.idleUntil(() -> tile(home.getWindow().getDecorView(), "Solo 20") != null);
        ListView albums = (ListView) home.findViewById(R.id.inner_content_id2).findViewById(R.id.listView);
        // Scrolling to the last item is what asks for the next page.
        albums.setSelection(albums.getAdapter().getCount() - 1);
        TestSupport.idleUntil(() -> tile(home.getWindow().getDecorView(), "Solo 0") != null);

        AlbumDetailListActivity detail = Robolectric.buildActivity(AlbumDetailListActivity.class,
                new Intent().putExtra("albumId", big.id).putExtra("albumTitle", big.name)).setup().get();
        ListView list = (ListView) detail.findViewById(R.id.listView);
        for (int page = 1; page <= 4; page++) {
            int shown = Math.min(page * 20, 61);
            TestSupport.idleUntil(() -> movieIds(list).size() >= shown);
            list.setSelection(list.getAdapter().getCount() - 1);
        }
        List<Integer> expected = new ArrayList<>();
        for (AppServer.Movie m : mServer.moviesOf(mMe)) expected.add(m.id);
        // An exact match with the server's order means paging added no repeats and skipped no
        // movie.
        assertEquals(expected, movieIds(list));
    }

    @Test
    public void aFailedMemberSearchShowsNoOldRowsThatLaterPagesMiss() {
        // 21 followed users are one more than the first page, so the list shows a "more" footer.
        for (int i = 0; i < 21; i++) mMeUser.following.add(mServer.makeUser(TestSupport.uniqueName("pal"), "pw").id);
        EditAlbumActivity edit = Robolectric.buildActivity(EditAlbumActivity.class).setup().get();
        edit.clickGoMember(null);
        SelectMemberActivity select = started(edit, SelectMemberActivity.class);
        ListView list = (ListView) select.findViewById(R.id.listView);
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21); // 20 and the footer
        EditText q = (EditText) select.findViewById(R.id.SelectMemberEditText);
        q.setText("pal");
        // While outage is set the server answers with that status, so the search request fails.
        mServer.outage = 503;
        try {
            q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            TestSupport.idleUntil(SharedUtil::getMaintenanceError); // it has failed
        } finally {
            // Reset in finally so that later requests succeed even if the wait above fails.
            mServer.outage = 0;
        }
        list.setSelection(list.getAdapter().getCount() - 1); // the "more" footer comes into view
        TestSupport.idleUntil(() -> AbstractAjaxCallback.getActiveCount() == 0);
        // Only one adapter item is left: the 20 rows shown before the failed search are not kept.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void albumFormRejectsEmptyOrLongTextAndAsksBeforeDiscarding() throws Exception {
        int before = mServer.albumsOf(mMe).size();
        EditAlbumActivity edit = Robolectric.buildActivity(EditAlbumActivity.class).setup().get();
        edit.findViewById(R.id.HeaderRight).performClick();
        // Saving with an empty name is refused with this message.
        assertEquals("Please enter an album name.", dialogText());

        ((EditText) edit.findViewById(R.id.EditAlbumNameTxt)).setText("Long");
        ((EditText) edit.findViewById(R.id.EditAlbumInfoTxt)).setText(new String(new char[151]).replace('\0', 'x'));
        edit.findViewById(R.id.HeaderRight).performClick();
        assertEquals("Too many characters.", dialogText());

        edit.findViewById(R.id.HeaderLeft).performClick();
        assertEquals("Discard your changes?", dialogText());
        // The left button confirms discarding the changes.
        clickDialog(edit, "tag_back", R.id.CommonDialogBtnLeft);
        assertTrue(edit.isFinishing());
        TestSupport.idleFor(300);
        // Waits a little, then checks that the refused saves and the discard created no album on
        // the server.
        assertEquals(before, mServer.albumsOf(mMe).size());
    }
}
