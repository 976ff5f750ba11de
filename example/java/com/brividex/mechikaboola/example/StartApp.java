/*
 * Drives the app in Robolectric from its launcher screen. The server stub is started and the
 * splash is built. Then, up to five times, the main looper is drained, the screen's visible text
 * is printed, and the activity it started next is built from that very intent. The walk ends early
 * when a screen starts nothing.
 */
package com.brividex.mechikaboola.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brividex.mechikaboola.app.MainActivity;
import com.brividex.mechikaboola.stub.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part. Launches the launcher activity (the splash) in Robolectric against the
 * server replacement, follows the activities it starts and prints what each screen shows.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before any activity exists, since the splash may already send a request in
        // onCreate.
        AppServer.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 5 && activity != null; i++) {
            idle();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            // Building from the started intent itself keeps its extras for the next screen.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
    }

    /**
     * Runs the main looper's queued work, then sleeps 10 ms, 100 times, so results posted back
     * from worker threads during about one second are also handled.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
