/*
 * Static helpers shared by the social tests. They set up activities with Robolectric, pop the next
 * started intent and check its target, reach the list views inside fragments, find timeline rows
 * by movie id, and fetch the latest dialog. Row lookup is polled through TestSupport.idleUntil
 * because the lists fill asynchronously.
 */
package com.brividex.mechikaboola.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.fragment.BaseListFragment;
import com.brividex.mechikaboola.app.model.Tl;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the social tests share: screens, the home timeline's rows, the dialog shown last. */
final class Screens {
    private Screens() {}

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Consumes the next intent started from `from` and fails unless it targets `screen`. Callers
     * keep the intent when they must later hand a result back under it.
     */
    static Intent started(Activity from, Class<?> screen) {
        Intent i = TestSupport.nextStarted(from);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Because started() consumes the intent, a second call sees the start after it.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(type, started(from, type));
    }

    /** The home screen, its first-run tutorial start set aside. */
    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Cleared so that a test's later started() call reads the intent caused by its own tap,
        // not one HomeActivity started by itself.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    static ListView homeList(HomeActivity home) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.Pager);
        // The home timeline is taken as the pager adapter's item 0, a BaseListFragment.
        return ((BaseListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0)).getListView();
    }

    static ListView list(Activity screen) {
        return ((BaseListFragment) screen.getFragmentManager().findFragmentById(R.id.content_id)).getListView();
    }

    static View row(ListView list, int movieId) {
        View[] found = new View[1];
        // The one-element array lets the lambda keep the row it found. Each poll reruns findRow,
        // whose scrolling brings an off-screen row into view for a later pass.
        TestSupport.idleUntil(() -> (found[0] = findRow(list, movieId)) != null);
        return found[0];
    }

    /** The row on screen, or null; a row held but off screen is scrolled to. */
    static View findRow(ListView list, int movieId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by the movie id tagged on their like button; children without one
            // are skipped.
            View like = list.getChildAt(i).findViewById(R.id.TlBtnLike);
            if (like != null && Integer.valueOf(movieId).equals(like.getTag())) return list.getChildAt(i);
        }
        // This loop only scrolls and never returns. The row appears after layout, so this call
        // still returns null and the caller's next poll finds it.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Tl && ((Tl) item).getMovie().getId() == movieId) list.setSelection(i);
        }
        return null;
    }

    static Dialog dialog() {
        // Gives a dialog 50 ms to show. If none opened, the latest dialog may be one from an
        // earlier step.
        TestSupport.idleFor(50);
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return TestSupport.texts(dialog().getWindow().getDecorView());
    }
}
