/*
 * Checks start-up: the splash activity launches HomeActivity and finishes itself, and the home
 * screen built from that intent has a pager with five pages whose tab titles appear on screen.
 */
package com.brividex.mechikaboola.app;

import com.brividex.mechikaboola.AppTestCase;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.TestSupport;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestCase {

    @Test
    public void splashOpensHomeWithFiveTabs() {
        TestSupport.server();
        // Nothing else is done, so the splash screen moves on without any user input.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Gives the pager and the tab views time to be laid out before they are read.
        TestSupport.idleFor(300);
        ViewPager pager = (ViewPager) home.findViewById(R.id.Pager);
        assertEquals(5, pager.getAdapter().getCount());
        String shown = TestSupport.texts(home.getWindow().getDecorView());
        // Only checks that each title appears somewhere on screen, not the order of the tabs.
        for (String tab : new String[]{"Home", "New", "Popular", "Search", "My Page"}) {
            assertTrue(tab, shown.contains(tab));
        }
    }
}
