/*
 * Drives the stamp, filter and music screens under Robolectric on projects from Cuts, checking
 * what each screen hands the next in its filming extra. stamps opens the stamp screen and waits
 * for category ribbons; ribbon finds a category's ribbon by tag. page gives the pager's first
 * child, and download taps a category's Download and returns the ticket dialog's view if one
 * opened. drag sends a down, move and up in a view's own coordinates, and idleUntil waits on
 * results that appear only later.
 */
package com.brividex.mechikaboola.making;

import com.brividex.mechikaboola.AppTestCase;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.filming.filter.FilterActivity;
import com.brividex.mechikaboola.app.activity.filming.music.MusicActivity;
import com.brividex.mechikaboola.app.activity.filming.stamp.EditStampActivity;
import com.brividex.mechikaboola.app.activity.filming.stamp.StampActivity;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.Music;
import com.brividex.mechikaboola.app.model.Stamp;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.stub.MediaProvider;
import com.brividex.mechikaboola.stub.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static com.brividex.mechikaboola.TestSupport.idleUntil;
import static com.brividex.mechikaboola.TestSupport.loginAs;
import static com.brividex.mechikaboola.TestSupport.texts;
import static com.brividex.mechikaboola.TestSupport.uniqueName;
import static com.brividex.mechikaboola.making.Cuts.later;
import static com.brividex.mechikaboola.making.Cuts.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 39-42: stamps, ticket packs, filter, music. */
@RunWith(RobolectricTestRunner.class)
public class DecorateTest extends AppTestCase {

    private static StampActivity stamps(Filming filming) {
        StampActivity stamp = Robolectric.buildActivity(StampActivity.class, screen(StampActivity.class, filming, null))
                .setup().windowFocusChanged(true).get();
        later(250);  // ribbons come 200 ms after the focus
        // A visible ribbon marks a category not yet downloaded; the tests expect it gone once a
        // set is in.
        idleUntil(() -> ribbon(stamp, 0).getVisibility() == View.VISIBLE);
        return stamp;
    }

    private static View ribbon(StampActivity stamp, int category) {
        return stamp.findViewById(R.id.StampCategoryBase).findViewWithTag(category).findViewById(R.id.SelectStampCategoryRibon);
    }

    private static View page(StampActivity stamp) {
        // getChildAt(0) is the pager's first child view, which the tests use as the open
        // category's page.
        return ((ViewPager) stamp.findViewById(R.id.StampStampArea)).getChildAt(0);
    }

    /** Picks the category and taps its page's Download; the ticket dialog if one opens. */
    private static View download(StampActivity stamp, int category) {
        stamp.findViewById(R.id.StampCategoryBase).findViewWithTag(category).performClick();
        later(0);
        ((ViewGroup) page(stamp).findViewById(R.id.StampListDownloadArea)).getChildAt(1).performClick();
        later(0);
        // Found by the tag as the screen spells it; null means no ticket was asked for.
        DialogFragment ticket = (DialogFragment) stamp.getFragmentManager().findFragmentByTag("ticktDownload");
        return ticket == null ? null : ticket.getDialog().getWindow().getDecorView();
    }

    @Test
    public void downloadAStampSetThenPlaceMoveTurnAndSizeAStamp() throws Exception {
        loginAs(uniqueName("stamp"));
        StampActivity stamp = stamps(Cuts.filming(1, 2));
        download(stamp, 0);
        // Once the ribbon goes, the first stamp's image still loads later.
        idleUntil(() -> ribbon(stamp, 0).getVisibility() == View.GONE);
        ImageView first = (ImageView) page(stamp).findViewById(R.id.StampList1);
        idleUntil(() -> first.getDrawable() != null);
        first.performClick();

        // The editor is started for a result; this intent is reused to return the result.
        Intent edit = shadowOf(stamp).getNextStartedActivityForResult().intent;
        EditStampActivity editor = Robolectric.buildActivity(EditStampActivity.class, edit).setup().get();
        View placed = ((ViewGroup) editor.findViewById(R.id.EditStampView)).getChildAt(0);
        // Moves the stamp by (30, 20) screen pixels.
        drag(placed.findViewById(R.id.Image), 100, 100, 130, 120);
        int cx = placed.getLeft() + placed.getWidth() / 2, cy = placed.getTop() + placed.getHeight() / 2;
        int w = placed.getWidth(), h = placed.getHeight();  // from the top-right handle a quarter turn back, twice as far
        // Seen from the centre, the handle sits at (w/2, -h/2) and the drag ends at (-h, -w).
        drag(placed.findViewById(R.id.Resize), cx + w / 2, cy - h / 2, cx - h, cy - w);
        editor.findViewById(R.id.EditStampDone).performClick();
        shadowOf(stamp).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        stamp.findViewById(R.id.HeaderRight).performClick();
        Intent filter = shadowOf(stamp).getNextStartedActivity();  // FilterActivity
        Stamp s = ((Filming) filter.getSerializableExtra("filming")).getOneScene(0).getStamps().get(0);
        assertTrue(s.getFrame1Path().endsWith(".stamp/heart2/1-1.png"));
        assertEquals(368, s.getCenterX());  // 320 + 30 px at 300 px per 480
        // Y uses the same scale: 240 + 20 × 480 / 300 = 272.
        assertEquals(272, s.getCenterY());
        assertEquals(1.0f, s.getScale(), 0.02f);
        assertEquals(-90f, s.getAngle(), 1f);
    }

    @Test
    public void aTicketUnlocksAPackAndTooFewTicketsShowTheMessage() throws Exception {
        String name = uniqueName("ticket");
        // user is the server's record for this login, so its tickets and purchases can be read
        // afterwards.
        AppServer.User user = loginAs(name);
        TestSupport.server().setTicket(name, 1);
        StampActivity stamp = stamps(Cuts.filming(1, 1));
        View dialog = download(stamp, 14);  // HAYAMA needs 1
        idleUntil(() -> texts(dialog).contains("Hayama\nNeeds 1 tickets\nYou have 1 tickets"));
        dialog.findViewById(R.id.TicketDownloadButton).performClick();
        idleUntil(() -> ribbon(stamp, 14).getVisibility() == View.GONE);
        // The one ticket is spent and the pack's id is recorded as bought.
        assertTrue(user.ticket == 0 && user.purchases.contains(2003));
        assertEquals(View.VISIBLE, page(stamp).findViewById(R.id.StampList1).getVisibility());

        download(stamp, 15).findViewById(R.id.TicketDownloadButton).performClick();  // KIRISE, none left
        idleUntil(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Not enough tickets."));
        // The refused pack stays unbought and keeps its ribbon.
        assertTrue(!user.purchases.contains(2004) && ribbon(stamp, 15).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nineFiltersOverTheFirstCutAndItsStamp() throws Exception {
        loginAs(uniqueName("filter"));
        Filming filming = Cuts.filming(1, 2);
        // A 40x40 image becomes a stamp on the first cut only.
        String png = filming.getPath() + "/star.png";
        FileUtil.saveBitmapToJpeg(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), png);
        filming.getOneScene(0).addStamp(new Stamp(png, png, 1));
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, screen(FilterActivity.class, filming, null)).setup().get();
        // Waits for all nine sample thumbnails, which appear only later.
        for (int f : new int[] {R.id.f1, R.id.f2, R.id.f3, R.id.f4, R.id.f5, R.id.f6, R.id.f7, R.id.f8, R.id.f9}) {
            ImageView thumb = (ImageView) filter.findViewById(f).findViewById(R.id.FilterSampleThum);
            idleUntil(() -> thumb.getDrawable() != null);
        }
        // f1 is preselected; choosing f4 stores 4 in the preferences and clears f1.
        assertTrue(filter.findViewById(R.id.f1).isSelected());
        filter.findViewById(R.id.f4).performClick();
        assertTrue(filter.findViewById(R.id.f4).isSelected() && !filter.findViewById(R.id.f1).isSelected());
        assertEquals(4, SharedUtil.getFilter());
        filter.findViewById(R.id.HeaderRight).performClick();
        Intent music = shadowOf(filter).getNextStartedActivity();  // MusicActivity
        // Next carries the chosen filter on to the music screen.
        assertEquals(4, ((Filming) music.getSerializableExtra("filming")).getFilter());
    }

    @Test
    public void aDownloadedTrackOrATrimmedLibraryTrackWithVoiceOnly() throws Exception {
        loginAs(uniqueName("music"));
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class, screen(MusicActivity.class, new Filming(2, 6), null))
                .setup().windowFocusChanged(true).get();  // 2 s x 6 and the end roll: 15 s
        ListView list = (ListView) music.findViewById(R.id.MusicListView);
        assertTrue(texts(list).contains("Pop\nSunny Walk\nMechika Band"));
        File track = new File(FileUtil.getMusicDir(), "pop0115.mp3");
        // The player reports this 15 s length for the path, registered before the track is picked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(15000, 0));
        list.performItemClick(null, 2, 0);
        // Position 2's check shows once its file has downloaded.
        idleUntil(() -> track.exists() && list.getChildAt(2).findViewById(R.id.MusicListCheck).getVisibility() == View.VISIBLE);
        music.findViewById(R.id.MusicSegmentLibrary).performClick();
        music.findViewById(R.id.MusicSegmentCategory).performClick();  // and back: the track stays checked
        later(100);
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.MusicListCheck).getVisibility());

        // A library track is a copy of the downloaded file, registered with the media stub and
        // given 75 s.
        File own = new File(App.context.getExternalFilesDir(null), "walk.mp3");
        Files.copy(track.toPath(), own.toPath());
        MediaProvider.installTrack(own.getPath(), "My Walk", "Me");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(own.getPath()), new ShadowMediaPlayer.MediaInfo(75000, 0));
        music.findViewById(R.id.MusicSegmentLibrary).performClick();
        later(100);
        list.performItemClick(null, 1, 0);
        later(0);
        assertTrue(texts(music.findViewById(R.id.MusicEditArea)).contains("My Walk\nMe"));
        View pointer = music.findViewById(R.id.AudioSeekbarPointer);
        // Drags the pointer half the bar's free width, to the middle of the track.
        drag(pointer, 0, 0, (music.findViewById(R.id.AudioSeekbarBar).getWidth() - pointer.getWidth()) / 2, 0);
        music.findViewById(R.id.MusicSegmentVoiceOnly).performClick();

        music.findViewById(R.id.HeaderRight).performClick();
        Filming chosen = (Filming) shadowOf(music).getNextStartedActivity().getSerializableExtra("filming");  // EndRollActivity
        Music m = chosen.getMusic();
        assertTrue(m.getPath().equals(own.getPath()) && m.getCategoryLibrary() == Music.MUSIC_TYPE_LIBRARY);
        assertEquals(30000, m.getStart(), 1000);  // half of 75 s less the 15 s clip
        // 2 is the type the Voice only segment sets.
        assertEquals(2, chosen.getMusicType());
    }

    private static void drag(View v, int x0, int y0, int x1, int y1) {
        // All three events share one timestamp and the view's own coordinates; sent straight to
        // the view, they skip the window's hit-testing, unlike RecordTest.touch.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
