/*
 * Drives the home feed, the new and hot tabs, the single-movie and hot timeline screens and the
 * full-screen player against the in-process AppServer. Helpers that SearchTest also uses find a
 * tab's or screen's BaseListFragment list and read the descriptions of its Tl rows. Because
 * nothing draws frames, showTab steps the ViewPager by hand. Pushes are simulated by broadcasting
 * a GCM receive intent and taking the notification's content intent, which the timeline activities
 * are then built from. Each test sets users, follows and movies directly on the server before
 * building an activity, and waits with idleUntil for the asynchronous loads.
 */
package com.brividex.mechikaboola.watch;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.DialogActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.timeLine.FullScreenPlayerActivity;
import com.brividex.mechikaboola.app.activity.timeLine.HotTimeLineActivity;
import com.brividex.mechikaboola.app.activity.timeLine.OneTimeLineActivity;
import com.brividex.mechikaboola.app.fragment.BaseListFragment;
import com.brividex.mechikaboola.app.model.Tl;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.stub.server.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.brividex.mechikaboola.TestSupport.idleUntil;
import static com.brividex.mechikaboola.TestSupport.uniqueName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-10, 13 and 14: the home feed, the new and hot tabs, one movie and the full-screen player. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTestCase {
    /**
     * The server is shared through TestSupport, so every user and movie gets a unique name to keep
     * data from other tests out of these lists.
     */
    private final AppServer s = TestSupport.server();

    @Before
    public void loggedOut() {
        SharedUtil.setLogOut(); // its preferences outlive a test
    }

    /** The list of a home tab, or of a timeline screen's fragment (tab -1). */
    static ListView list(Activity a, int tab) {
        // A tab page is found by the tag the pager adapter gives it: "android:switcher:", the
        // pager's id, ":" and the position, so tab 2 ends in ":2". A single-list screen holds its
        // fragment in R.id.content_id.
        return ((BaseListFragment) (tab < 0 ? a.getFragmentManager().findFragmentById(R.id.content_id)
                : a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.Pager + ":" + tab))).getListView();
    }

    /** The movie descriptions the list holds, in order. */
    static List<String> details(ListView list) {
        List<String> l = new ArrayList<>();
        // Rows that are not Tl, such as the header or "more" footer the list wraps around its
        // adapter, are skipped.
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) instanceof Tl) l.add(((Tl) list.getItemAtPosition(i)).getMovie().getDetail());
        return l;
    }

    /** Taps a tab; the host draws no frames, so the pager's scroll is stepped as a frame would. */
    static void showTab(HomeActivity home, int tab) {
        home.findViewById(R.id.Tab).findViewWithTag(tab).performClick();
        // Twenty 50 ms steps give the scroll one second of simulated time to settle on the tapped
        // page, and computeScroll advances the scroller as a drawn frame would.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            home.findViewById(R.id.Pager).computeScroll();
        }
    }

    /** The live threads of java.util.Timer, as the player's seekbar runs on. */
    private static Set<Thread> timers() {
        Set<Thread> l = new HashSet<>();
        // Threads are matched by the default "Timer-" name java.util.Timer gives them, so a timer
        // given its own thread name would not be found.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-") && t.isAlive()) l.add(t);
        return l;
    }

    /** Delivers a push as GCM does and returns the intent its notification opens. */
    private static Intent push(String type, String id) {
        // The extras type, mes and id are what the push receiver reads. Below, type "3" opens the
        // hot timeline and type "2" opens one movie by id.
        App.context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("mes", "push").putExtra("id", id));
        TestSupport.idleFor(100);
        List<Notification> all = shadowOf((NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification is the one this push posted, and its PendingIntent's saved
        // intent is the screen it would open.
        return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }

    private static void swipeDown(View v) {
        // All four events share the down time t, while y goes 10, 200, 600 in 10 ms steps: a
        // downward drag long enough for the refresh view to start a refresh.
        long t = SystemClock.uptimeMillis();
        int[] ys = {10, 200, 600};
        for (int i = 0; i < 3; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    @Test
    public void homeFeedShowsMeAndFollowedPagesRefreshesAndRecordsViews() throws Exception {
        String star = uniqueName("star"), other = uniqueName("other");
        AppServer.User st = s.makeUser(star, "password1"), me = TestSupport.loginAs(uniqueName("fan"));
        s.makeUser(other, "password1");
        // The follow is recorded on both users, so the feed sees the star as followed by me.
        me.following.add(st.id);
        st.followers.add(me.id);
        List<String> expected = new ArrayList<>();
        // clip1 to clip12 are added with the third argument 10 to 120, and the expected order is
        // clip1 first. "mine" at 130 must come after them, and "stranger" must never appear,
        // because only me and followed users fill this feed.
        for (int i = 1; i <= 12; i++) {
            playable(s.addMovie(star, "clip" + i, 10 * i));
            expected.add("clip" + i);
        }
        s.addMovie(me.name, "mine", 130);
        s.addMovie(other, "stranger", 0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = list(home, 0);
        // The first page holds ten rows, clip1 to clip10.
        idleUntil(() -> details(list).size() == 10);
        assertEquals(expected.subList(0, 10), details(list));
        assertTrue(TestSupport.texts(list).contains(star + "\n"));

        // The next page adds clip11, clip12 and mine, 13 rows in all.
        list.setSelection(10); // the "more" footer comes into view
        expected.add("mine");
        idleUntil(() -> details(list).size() == 13);
        assertEquals(expected, details(list));

        // The new movie only shows up after a pull to refresh.
        AppServer.Movie fresh = playable(s.addMovie(star, "fresh", 0));
        list.setSelection(0);
        // The idle lets the selection of row 0 apply before the swipe.
        TestSupport.idleFor(100);
        swipeDown(home.findViewById(R.id.swipeRefresh));
        idleUntil(() -> details(list).get(0).equals("fresh"));
        // Ten rows again: the refresh reloads only the first page and drops the rows paged in
        // earlier.
        assertEquals(10, details(list).size());

        // Autoplay starts the top row once the host has a surface for it.
        TextureView texture = (TextureView) list.getChildAt(0).findViewById(R.id.TlVideoViewTexture);
        // The surface listener is called directly because nothing here makes the system report a
        // surface.
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 100, 100);
        // One recorded view, with me among the viewers, shows that autoplay reached the server.
        idleUntil(() -> fresh.views == 1);
        assertTrue(fresh.viewers.contains(me.id));

        // The list recycles that row for another movie (as scrolling does): its first playback counts too.
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(1, list.getChildAt(0), list);
        // The video view's id is the movie id, which maps the recycled row back to its server
        // movie.
        AppServer.Movie next = s.movie(list.getChildAt(0).findViewById(R.id.TlVideoView).getId());
        assertEquals("clip1", next.detail);
        idleUntil(() -> next.views == 1);
        // fresh keeps its single view, so only the newly bound movie is counted.
        assertEquals(1, fresh.views);
    }

    private static AppServer.Movie playable(AppServer.Movie m) {
        // ShadowMediaPlayer rejects sources it has no media info for, so the movie URL is
        // registered with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppServer.BASE + "/files/movie/" + m.id + ".mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return m;
    }

    @Test
    public void loggedOutHomeAndHotTabShowHotMoviesNewTabTheNewestHotPushOpensHot() throws Exception {
        String star = uniqueName("star");
        s.makeUser(star, "password1");
        // One million views puts the movie first in the hot lists and gives the "1000000 views"
        // text checked below.
        s.addMovie(star, "hotclip", 60).views = 1000000;
        s.addMovie(star, "newclip", 0);
        // recreate replaces the pager's fragments, so list(home, n) is looked up afresh each time
        // and never kept.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().recreate().get(); // as after a configuration change
        idleUntil(() -> !details(list(home, 0)).isEmpty());
        assertEquals("hotclip", details(list(home, 0)).get(0));
        showTab(home, 1);
        idleUntil(() -> !details(list(home, 1)).isEmpty());
        assertEquals("newclip", details(list(home, 1)).get(0));
        showTab(home, 2);
        idleUntil(() -> !details(list(home, 2)).isEmpty());
        assertEquals("hotclip", details(list(home, 2)).get(0));
        assertTrue(TestSupport.texts(list(home, 2)).contains("1000000 views"));

        // A push of type "3" yields the intent the hot timeline is built from.
        HotTimeLineActivity hot = Robolectric.buildActivity(HotTimeLineActivity.class, push("3", "0")).setup().get();
        idleUntil(() -> !details(list(hot, -1)).isEmpty());
        assertEquals("hotclip", details(list(hot, -1)).get(0));
    }

    @Test
    public void oneMovieOpensFullScreenWhichRecordsAView() throws Exception {
        String star = uniqueName("star");
        s.makeUser(star, "password1");
        AppServer.Movie m = s.addMovie(star, "solo", 0);
        // A push of type "2" carries this movie's id, so it opens the single-movie screen.
        OneTimeLineActivity one = Robolectric.buildActivity(OneTimeLineActivity.class, push("2", "" + m.id)).setup().get();
        ListView list = list(one, -1);
        idleUntil(() -> details(list).equals(Arrays.asList("solo")));
        assertTrue(TestSupport.texts(list).contains(star + "\n"));

        list.getChildAt(0).findViewById(R.id.TlVideoViewFullScreenIcon).performClick();
        // The icon only starts the player, which the test builds from that intent; its movieId
        // must be this movie.
        Intent full = TestSupport.nextStarted(one);
        assertEquals(m.id, full.getIntExtra("movieId", 0));
        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class, full).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.FullScreenPlayerVideoView);
        assertEquals(AppServer.BASE + "/files/movie/" + m.id + ".mp4", shadowOf(video).getVideoPath());
        // Timer threads are noted before play, so the seekbar's timers are the new ones found
        // afterwards.
        Set<Thread> before = timers();
        View play = player.findViewById(R.id.FullScreenPlayerIconPlay);
        // A tap made before onPrepared must not be lost: once the movie is prepared, it plays and
        // one view is recorded.
        play.performClick(); // before the movie is prepared
        // The shadow VideoView never prepares by itself, so its listener is fired with a bare
        // MediaPlayer.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        idleUntil(() -> m.views == 1);
        assertTrue(video.isPlaying());
        Set<Thread> seekbar = timers();
        seekbar.removeAll(before);
        play.performClick(); // pauses, and no seekbar timer goes on
        // Every timer thread started for the seekbar must end after the pause, otherwise this wait
        // times out.
        idleUntil(() -> seekbar.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void aMissingMovieShowsNotFoundAndNoRows() {
        TestSupport.loginAs(uniqueName("fan"));
        // The server has no movie with this id.
        OneTimeLineActivity one = Robolectric.buildActivity(OneTimeLineActivity.class,
                new Intent(App.context, OneTimeLineActivity.class).putExtra("movieId", 987654321)).setup().get();
        Intent[] error = new Intent[1];
        // Assigning inside the lambda keeps the intent that ended the wait.
        idleUntil(() -> (error[0] = shadowOf(one.getApplication()).getNextStartedActivity()) != null);
        assertEquals(DialogActivity.class.getName(), error[0].getComponent().getClassName());
        // The error dialog receives the HTTP status 404 as its type extra.
        assertEquals(404, error[0].getIntExtra("type", 0));
        // The empty text is searched from the list's root view because it is not a row of the
        // list.
        idleUntil(() -> TestSupport.texts(list(one, -1).getRootView()).contains("No movies yet."));
    }
}
