/*
 * JUnit base whose @After hook pumps the main looper until AQuery reports no active calls or 10 s
 * pass.
 */
package com.brividex.mechikaboola;

import com.androidquery.callback.AbstractAjaxCallback;

import org.junit.After;

/** Base of the job tests: each ends only once its requests under way have answered, so no answer reaches the next test. */
public abstract class AppTestCase {

    @After
    public void settle() {
        long deadline = System.currentTimeMillis() + 10000;
        // Idles at least once even when nothing is active. On timeout the test ends without
        // failing.
        do {
            TestSupport.idleFor(100);
        } while (AbstractAjaxCallback.getActiveCount() > 0 && System.currentTimeMillis() < deadline);
        // A final idle runs the callbacks posted by the last answers.
        TestSupport.idleFor(100);
    }
}
