/*
 * Static helpers that the job tests combine. server returns AppServer.start(); uniqueName keeps
 * users apart across tests; idleUntil and idleFor drive Robolectric's main looper so that posted
 * callbacks run. loginAs seeds a user on the server and in SharedUtil, and texts flattens visible
 * TextView contents into one string for contains checks.
 */
package com.brividex.mechikaboola;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.stub.server.AppServer;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the job tests: the server replacement, the main looper, a logged-in user, screen texts. */
public final class TestSupport {
    /**
     * Appended to every name so that two calls with equal nanoTime remainders still differ.
     */
    private static int seq;

    private TestSupport() {}

    public static AppServer server() {
        return AppServer.start();
    }

    /** A name no other test has used in this JVM (the server keeps its state across tests). */
    public static String uniqueName(String prefix) {
        // Concatenation runs left to right, so the numbers are appended as text, not summed.
        // Example: "login", remainder 12345 and seq 3 give "login123453".
        return prefix + System.nanoTime() % 100000 + (seq++);
    }

    /** Pumps the main looper until the condition holds (AQuery callbacks arrive there); fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition that is
            // already true never fails.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets real time pass so work on other threads can post to the looper.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // One more idle runs anything posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps the main looper for the given time. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Reuses idleUntil, so it pumps in roughly 10 ms steps. Asking for more than 10 s fails
        // with "timed out".
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Makes a user on the server and stores its login on the device, as ApiLogin does. */
    public static AppServer.User loginAs(String name) {
        AppServer server = server();
        // Every user made here has the password "password1". The server-issued token, not a
        // locally made one, is stored next.
        AppServer.User user = server.makeUser(name, "password1");
        SharedUtil.setUserToken(server.token(name));
        // The id is stored as text, matching the String comparisons in the tests.
        SharedUtil.setUserId(String.valueOf(user.id));
        SharedUtil.setUserName(name);
        return user;
    }

    /** The next activity the given one started, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** All visible texts of a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden or gone subtrees are skipped whole, so their children's texts never appear.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their texts are collected.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
