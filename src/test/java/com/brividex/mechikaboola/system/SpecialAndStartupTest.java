/*
 * Runs two Robolectric tests against the in-process AppServer. The first logs in, calls
 * ApiSpecial.get and checks that the reply carries the device locale and the ticket count set on
 * the server. The second broadcasts boot and connectivity actions and follows the
 * UploadMovieService that the app's receiver starts in answer. Order matters there: the queue is
 * still empty at boot, so that service stops itself. Only then is one movie saved for upload, so
 * the service started on connectivity has exactly one item to send and remove.
 */
package com.brividex.mechikaboola.system;

import com.brividex.mechikaboola.AppTestCase;

import android.content.Intent;
import android.graphics.Bitmap;

import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.api.ApiSpecial;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.model.PostMovieData;
import com.brividex.mechikaboola.app.service.UploadMovieService;
import com.brividex.mechikaboola.app.util.DeviceUtil;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.brividex.mechikaboola.stub.server.AppServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 56 (ApiSpecial.get) and StartupReceiver starting UploadMovieService for queued movies. */
@RunWith(RobolectricTestRunner.class)
public class SpecialAndStartupTest extends AppTestCase {

    @Test
    public void specialAnswersLocaleAndTickets() throws Exception {
        String name = TestSupport.uniqueName("special");
        TestSupport.loginAs(name);
        // A nonzero count, so a reply that never read the server's value would fail the check.
        TestSupport.server().setTicket(name, 3);
        // A one-element array lets the callback lambda hand back its JSON, and idleUntil polls
        // until it is set.
        JSONObject[] got = new JSONObject[1];
        new ApiSpecial().get(new CommonCallback<>((json, status, id) -> got[0] = json));
        TestSupport.idleUntil(() -> got[0] != null);
        assertEquals(DeviceUtil.getLocale(), got[0].getString("locale"));
        assertEquals(3, got[0].getInt("ticket"));
    }

    @Test
    public void bootOrNetworkStartsUploadOfQueuedMovies() throws Exception {
        String name = TestSupport.uniqueName("boot");
        TestSupport.loginAs(name);
        AppServer server = TestSupport.server();

        // Nothing queued: the service started on boot stops at once.
        ServiceController<UploadMovieService> boot = startedBy(Intent.ACTION_BOOT_COMPLETED);
        TestSupport.idleUntil(() -> shadowOf(boot.get()).isStoppedBySelf());

        // A movie queued while offline is uploaded once the network comes back.
        File movie = new File(RuntimeEnvironment.getApplication().getCacheDir(), "queued.mp4");
        Files.write(movie.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        PostMovieData data = new PostMovieData();
        data.setTitle("queued");
        data.setMoviePath(movie.getPath());
        data.setPic(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // saveForUpload must report success, otherwise the queue stays empty and the waits below
        // time out.
        assertTrue(data.saveForUpload(false));
        ServiceController<UploadMovieService> net = startedBy("android.net.conn.CONNECTIVITY_CHANGE");
        // The server holding exactly one movie for this user shows that the service read the queue
        // after the connectivity broadcast.
        TestSupport.idleUntil(() -> server.moviesOf(name).size() == 1);
        assertEquals("queued", server.moviesOf(name).get(0).title);
        // The queue lives in FileUtil's upload directory, so an empty directory shows the sent
        // entry was removed.
        TestSupport.idleUntil(() -> FileUtil.getUploadDir().list().length == 0);
        // The next poll finds the queue empty and stops the service.
        TestSupport.idleUntil(() -> shadowOf(net.get()).isStoppedBySelf());
    }

    /** Sends the system broadcast and runs the service the app's receiver started. */
    private static ServiceController<UploadMovieService> startedBy(String action) {
        App.context.sendBroadcast(new Intent(action));
        // Idling lets the broadcast reach the receiver, whose startService call the shadow
        // application only records and never runs.
        TestSupport.idleFor(5);
        // Takes the oldest recorded service start, so any earlier start that was never consumed
        // would be returned here instead.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadMovieService.class.getName(), started.getComponent().getClassName());
        // The service is built from the captured intent and driven through onCreate and
        // onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(UploadMovieService.class, started).create().startCommand(0, 1);
    }
}
