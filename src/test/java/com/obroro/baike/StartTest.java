/*
 * Checks the start-up path from the splash through the guide to the main screen, using the open,
 * click and nextStarted helpers that StartTest inherits from JobTest and its shared app. The
 * splash helper drives the welcome screen's timer by advancing the main looper. The test runs the
 * splash twice so that the second run sees the state the guide left behind.
 */
package com.obroro.baike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.obroro.baike.controller.GuideActivity;
import com.obroro.baike.controller.WelcomeActivity;
import com.obroro.baike.controller.main.MainActivity_;
import com.orm.SugarContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class StartTest extends JobTest {

    /** J01: Tinker's App hosts AppLike; the splash opens the guide until the guide writes "first", then the main screen. */
    @Test
    public void j01_startOpensGuideOnFirstRunThenMainScreen() {
        assertTrue(app instanceof App);
        assertNotNull(SugarContext.getSugarContext());

        Intent next = splash();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        GuideActivity guide = open(GuideActivity.class, next);
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        // The start button is used from the last page, so the pager is moved to count minus one,
        // its final index.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        click(guide, R.id.btn_guide_start);
        assertEquals(MainActivity_.class.getName(), nextStarted(guide).getComponent().getClassName());

        // This is the second splash run. The guide has finished once, so the same splash must now
        // go straight to the main screen.
        assertEquals(MainActivity_.class.getName(), splash().getComponent().getClassName());
    }

    /** Runs the splash for its 3 s and answers what it opened (it finishes itself). */
    private static Intent splash() {
        WelcomeActivity welcome = open(WelcomeActivity.class);
        // Advancing the paused main looper by 3 seconds fires the splash's delayed step. A shorter
        // advance would leave the splash unfinished, and the isFinishing check would fail.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(welcome.isFinishing());
        return nextStarted(welcome);
    }
}
