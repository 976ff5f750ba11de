/*
 * Drives the last steps of making a movie under Robolectric. The end-roll, description and privacy
 * screens each check their input and pass a Filming and a PostMovieData forward in the intent they
 * start, and the privacy screen's Done starts the render's second step and returns home. The
 * render test runs GenerateMovieService for real and reads its output with FFmpegFrameGrabber. It
 * then feeds the upload intent into one UploadMovieService instance three times: online, with no
 * network, and while the stub server answers 503. The stub server's outage code and the Twitter
 * test account are shared statics, so reset clears both after every test.
 */
package com.brividex.mechikaboola.making;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.auth.TwitterHandle;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.activity.filming.comment.MovieCommentActivity;
import com.brividex.mechikaboola.app.activity.filming.endroll.EndRollActivity;
import com.brividex.mechikaboola.app.activity.filming.privacy.PrivacyActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.social.TwitterActivity;
import com.brividex.mechikaboola.app.activity.timeLine.OneTimeLineActivity;
import com.brividex.mechikaboola.app.api.ApiAlbum;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.PostMovieData;
import com.brividex.mechikaboola.app.service.GenerateMovieService;
import com.brividex.mechikaboola.app.service.UploadMovieService;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.stub.server.AppServer;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static com.brividex.mechikaboola.TestSupport.idleUntil;
import static com.brividex.mechikaboola.TestSupport.loginAs;
import static com.brividex.mechikaboola.TestSupport.texts;
import static com.brividex.mechikaboola.TestSupport.uniqueName;
import static com.brividex.mechikaboola.making.Cuts.later;
import static com.brividex.mechikaboola.making.Cuts.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 43-46: end roll, description, privacy and publish, the background render and upload. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends AppTestCase {
    /**
     * Records the services the app starts. getNextStartedService returns and removes the oldest
     * one, while peekNextStartedService leaves it queued.
     */
    private final ShadowApplication app = shadowOf((Application) App.context);

    @After
    public void reset() {
        // Zero means the stub server answers normally; a leftover 503 would make every later test
        // in the same JVM fail.
        TestSupport.server().outage = 0;
        TwitterHandle.setTestAccount(null, null);
    }

    @Test
    public void endRollStartsRenderingAndRefusesTooLongText() {
        loginAs(uniqueName("roll"));
        EndRollActivity roll = Robolectric.buildActivity(EndRollActivity.class, screen(EndRollActivity.class, new Filming(2, 6), null)).setup().get();
        // Opening the end-roll screen starts the render at once, so the first recorded service is
        // the one carrying step 1.
        assertEquals(1, app.getNextStartedService().getIntExtra("step", 0));  // GenerateMovieService
        roll.findViewById(R.id.EndRollSample4).performClick();  // own text
        EditText text = (EditText) roll.findViewById(R.id.EndRollEditText);
        // The own-text limit is 30 characters, so this 31-character string must be refused with a
        // dialog and no next screen.
        text.setText("0123456789012345678901234567890");  // 31 of 30
        roll.findViewById(R.id.HeaderRight).performClick();
        later(0);
        assertNull(shadowOf(roll).getNextStartedActivity());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Too many characters."));

        text.setText("See you at the beach");
        roll.findViewById(R.id.HeaderRight).performClick();
        Intent comment = shadowOf(roll).getNextStartedActivity();  // MovieCommentActivity
        // The accepted text goes forward twice: as the post's title and as the filming's end-roll
        // text.
        assertEquals("See you at the beach", ((PostMovieData) comment.getSerializableExtra("postData")).getTitle());
        assertEquals("See you at the beach", ((Filming) comment.getSerializableExtra("filming")).getEndRollTxt());
    }

    @Test
    public void descriptionWithHashtagAndTagChips() {
        loginAs(uniqueName("tags"));
        MovieCommentActivity comment = Robolectric.buildActivity(MovieCommentActivity.class,
                screen(MovieCommentActivity.class, new Filming(2, 6), new PostMovieData())).setup().get();
        ViewGroup chips = (ViewGroup) comment.findViewById(R.id.MovieCommentTagArea);
        // The tag chips come from the server, so the test waits until the chip tagged "travel"
        // exists before touching it.
        idleUntil(() -> chips.findViewWithTag("travel") != null);  // the server's tags
        EditText text = (EditText) comment.findViewById(R.id.MovieCommentCommentEditText);
        // 151 characters is one over the 150 limit, so Done must start nothing.
        text.setText("a".repeat(151));  // 151 of 150
        comment.findViewById(R.id.HeaderRight).performClick();
        assertNull(shadowOf(comment).getNextStartedActivity());
        text.setText("Beach day");
        // The cursor is put at the end of "Beach day" so the key's mark lands after the text.
        text.setSelection(9);
        ((ViewGroup) comment.findViewById(R.id.KeyboardSupport)).getChildAt(0).performClick();  // "#"
        text.append("sea");
        // 136 is 150 minus the 14 characters of "Beach day #sea", so the key added a space as well
        // as the "#".
        assertEquals("136", ((TextView) comment.findViewById(R.id.MovieCommentCommentCount)).getText().toString());
        chips.findViewWithTag("travel").performClick();
        assertTrue(chips.findViewWithTag("travel").isSelected());

        comment.findViewById(R.id.HeaderRight).performClick();
        Intent privacy = shadowOf(comment).getNextStartedActivity();  // PrivacyActivity
        // The selected chip's tag follows the description after a space.
        assertEquals("Beach day #sea travel", ((PostMovieData) privacy.getSerializableExtra("postData")).getDetailWithTag());
    }

    @Test
    public void privacyAlbumCameraRollAndTwitterThenPublishGoesHome() throws Exception {
        loginAs(uniqueName("pub"));
        AtomicInteger album = new AtomicInteger();
        // Creates the album through the app's own API client, so it exists on the stub server
        // before the privacy screen lists albums. The callback stores its id, and the wait below
        // spins until that id is non-zero.
        new ApiAlbum(null).create("Summer", "", 0, "", null, null, new CommonCallback<JSONObject>((json, status, id) -> album.set(json.optInt("id"))));
        idleUntil(() -> album.get() != 0);
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class,
                screen(PrivacyActivity.class, new Filming(2, 6), new PostMovieData())).setup().get();
        later(0);
        privacy.findViewById(R.id.RowPrivacyOnlyMe).performClick();
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.RowPrivacyOnlyMe).findViewById(R.id.ListCheck).getVisibility());
        privacy.findViewById(R.id.RowCameraRoll).findViewById(R.id.ListSwitch).performClick();
        TwitterHandle.setTestAccount("tw-token", "tw-secret");
        // The test account is set first so TwitterActivity finishes signed in. Its result is then
        // handed back to the privacy screen as the system would hand it back.
        privacy.findViewById(R.id.RowTw).findViewById(R.id.ListSwitch).performClick();  // signs in to Twitter first
        Intent tw = shadowOf(privacy).getNextStartedActivityForResult().intent;
        TwitterActivity signIn = Robolectric.buildActivity(TwitterActivity.class, tw).setup().get();
        shadowOf(privacy).receiveResult(tw, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        later(0);
        privacy.findViewById(R.id.RowAlbum).performClick();
        ListView albums = (ListView) privacy.findViewById(R.id.listView);
        idleUntil(() -> {
            // The album rows sit below the settings rows, so the list is scrolled each round until
            // "Summer" has been bound into a view.
            albums.setSelection(1);  // scrolled below the settings
            return texts(albums).contains("Summer");
        });
        // find walks the list's views for the row whose album-id tag equals the new album's id.
        find(albums, album.get()).performClick();

        Thread.sleep(1000);  // Done works from the next second on
        privacy.findViewById(R.id.HeaderRight).performClick();
        // With Only me chosen, camera roll switched off and Twitter on, the post sent to the
        // render's second step carries privacy 2, roll false, tw true and the filming's 6 cuts.
        PostMovieData post = (PostMovieData) app.getNextStartedService().getSerializableExtra("postData");  // step 2
        assertTrue(post.getPrivacy() == 2 && !post.getRoll() && post.getTw() && post.getCut() == 6);
        // One selected album gives a single id as the album-id string.
        assertEquals(String.valueOf(album.get()), post.getAlbumIds());
        Intent home = shadowOf(privacy).getNextStartedActivity();
        // Publishing returns to home with CLEAR_TOP, dropping the making screens above it, and
        // raises the made-movie count to one.
        assertTrue(home.getComponent().getClassName().equals(HomeActivity.class.getName()) && (home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(1, SharedUtil.getMakeMovieCount());
    }

    @Test
    public void rendersAndUploadsAndOfflineOr503KeepsItQueuedForRetry() throws Exception {
        String name = uniqueName("render");
        AppServer.User user = loginAs(name);
        // The server-side token and the device's stored token and secret are both set, so the
        // upload can post the tweet checked below.
        user.twToken = "tw-" + name;  // Twitter linked on the server and signed in on the device
        SharedUtil.setTwToken(user.twToken);
        SharedUtil.setTwSecret("tw-secret");
        Filming filming = Cuts.filming(1, 2);
        filming.setFilter(4);
        filming.setMusicType(2);  // the cuts' own sound
        new File(Consts.MOVIE.GenerateMoviePath).getParentFile().mkdirs();  // host: statics outlive a test's folders
        // Step 1 alone writes the movie to GenerateMoviePath; the test waits for that file before
        // sending step 2.
        Intent step = screen(GenerateMovieService.class, filming, null).putExtra("step", 1);
        // The service is created and given startId 1. Step 2 later reaches this same controller
        // with startId 2, as a second start of a running service would.
        ServiceController<GenerateMovieService> render = Robolectric.buildService(GenerateMovieService.class, ipc(step)).create().startCommand(0, 1);
        waitFor(() -> new File(Consts.MOVIE.GenerateMoviePath).exists());
        filming.setEndRollTxt("fin");
        PostMovieData post = new PostMovieData();
        post.setTitle("fin");
        post.setDetail("first #movie");
        post.setCut(2);  // as PrivacyActivity sets it
        post.setTw(true);  // its Twitter switch on
        // The second step gets the end-roll text and the post. It ends by starting
        // UploadMovieService, which the wait below detects.
        render.withIntent(ipc(screen(GenerateMovieService.class, filming, post).putExtra("step", 2))).startCommand(0, 2);
        // peek leaves the intent queued, so the next call still receives it.
        waitFor(() -> app.peekNextStartedService() != null);
        Intent upload = app.getNextStartedService();
        // The upload intent's "path" names a saved model file, and that model holds the path of
        // the rendered movie.
        File rendered = new File(((PostMovieData) FileUtil.loadModel(upload.getStringExtra("path"))).getMoviePath());
        FFmpegFrameGrabber movie = new FFmpegFrameGrabber(rendered);
        movie.start();
        assertTrue(movie.getImageWidth() == 640 && movie.getAudioChannels() == 2);
        // getLengthInTime is in microseconds. 5 s is two 1 s cuts plus the 3 s end roll, allowed
        // to be off by half a second.
        assertEquals(5.0, movie.getLengthInTime() / 1e6, 0.5);  // 2 cuts of 1 s and the 3 s end roll
        movie.stop();
        assertEquals(1, FileUtil.getSaveMovieDir().list().length);  // the camera-roll copy
        File again = new File(App.context.getCacheDir(), "again.mp4");
        // This copy is the source for the offline and 503 runs; ready copies it again under each
        // title.
        FileUtil.copyFile(rendered.getPath(), again.getPath());

        // One service instance, as on a device: a later start reaches the running service.
        ServiceController<UploadMovieService> uploader = Robolectric.buildService(UploadMovieService.class, upload).create();
        uploader.startCommand(0, 1);
        waitFor(() -> done() != null);
        AppServer.Movie m = TestSupport.server().moviesOf(name).get(0);
        assertTrue(m.title.equals("fin") && m.detail.equals("first #movie") && m.cnt == 2);
        // The tweet is the description, the movie's page on the stub server and the app's hashtag,
        // in that order, and exactly one is sent.
        assertEquals(Arrays.asList("first #movie " + AppServer.BASE + "/m/" + m.id + " #mechikaboola"), user.tweets);
        Intent open = shadowOf(done().contentIntent).getSavedIntent();
        // Tapping the notification opens the uploaded movie's timeline screen, which must show its
        // description.
        OneTimeLineActivity shown = Robolectric.buildActivity(OneTimeLineActivity.class, open).setup().get();
        idleUntil(() -> texts(shown.getWindow().getDecorView()).contains("first #movie"));

        ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the offline run.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the movie and its model stay in the upload folder instead of
        // being sent.
        uploader.withIntent(upload.putExtra("path", ready(again, "offline"))).startCommand(0, 2);
        assertEquals(2, FileUtil.getUploadDir().list().length);  // movie and model queued
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Once the network is back the queue drains: a second movie reaches the server and the
        // folder empties.
        waitFor(() -> TestSupport.server().moviesOf(name).size() == 2 && FileUtil.getUploadDir().list().length == 0);

        TestSupport.server().outage = 503;
        // A 503 leaves the two files queued. The start recorded during the failed try is replayed
        // below, after the outage is cleared, giving a third movie.
        uploader.withIntent(upload.putExtra("path", ready(again, "busy"))).startCommand(0, 3);
        waitFor(() -> FileUtil.getUploadDir().list().length == 2);
        TestSupport.server().outage = 0;
        uploader.withIntent(app.getNextStartedService()).startCommand(0, 4);
        waitFor(() -> TestSupport.server().moviesOf(name).size() == 3);
    }

    /** A movie saved for the immediate upload as GenerateMovieService leaves it; its model path. */
    private static String ready(File movie, String title) throws Exception {
        PostMovieData post = new PostMovieData();
        post.setTitle(title);
        // Each title gets its own file next to the source, so queued uploads never share a movie
        // path.
        post.setMoviePath(movie.getParent() + "/" + title);
        FileUtil.copyFile(movie.getPath(), post.getMoviePath());
        post.saveForUpload(true);
        Thread.sleep(1000);  // files are named by the second
        // This is the model path that the upload intent's "path" extra must name.
        return post.getModelPath();
    }

    /** The intent as a service gets it on a device: parcelled, so the filming is a copy. */
    private static Intent ipc(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // After writing, the parcel's position is at its end, so it must be rewound before
        // reading.
        p.setDataPosition(0);
        // createFromParcel builds a new Intent whose serialized extras are new objects, so later
        // changes to the test's Filming don't reach the service.
        return Intent.CREATOR.createFromParcel(p);
    }

    private static Notification done() {
        NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification whose saved content intent has a movieId extra, or null
        // while none is posted; waitFor polls on this.
        for (Notification n : shadowOf(nm).getAllNotifications()) if (shadowOf(n.contentIntent).getSavedIntent().hasExtra("movieId")) return n;
        return null;
    }

    private static View find(View v, int albumId) {
        // Integer.equals is false for a missing tag, so untagged views are skipped. The search is
        // depth-first and returns the first match.
        if (Integer.valueOf(albumId).equals(v.getTag(R.string.key_album_id))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), albumId);
            if (found != null) return found;
        }
        return null;
    }

    /** Pumps the main looper while render and upload threads work. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds returns at once.
        // Otherwise it polls every 20 ms and fails with "timed out" after 60 s.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            later(0);
        }
    }
}
