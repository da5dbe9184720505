/*
 * Robolectric tests for the launcher flow. The package's launch intent must resolve to
 * SplashScreen, which shows the app title and then starts MainActivity after a wait. The tests
 * move the main looper's clock by hand, so the handover time is pinned to the millisecond. They
 * also check that the wait is tied to the splash being in the foreground, and that a splash
 * brought to the front finishes during create.
 */
package com.sg.telrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private Intent _launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sg.telrara");
    }

    @Test
    public void launcherShowsSplashThenMainActivity() {
        assertEquals(SplashScreen.class.getName(), _launcher().getComponent().getClassName());
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, _launcher()).setup();
        ArrayList<View> titles = new ArrayList<View>();
        splash.get().getWindow().getDecorView().findViewsWithText(titles, "TelraRa", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, titles.size());

        // The splash is still open after 1900 ms and has started MainActivity and is finishing
        // after 100 ms more, which bounds the delay at exactly 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void leavingTheSplashStopsTheWaitAndComingBackStartsItAgain() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, _launcher()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Stopping after 1000 ms and then letting 3000 ms pass starts nothing, so leaving the
        // screen cancels the pending wait rather than only delaying it.
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // The restart and the extra pause and resume, followed by one 2000 ms wait, must give
        // exactly one MainActivity start; the second null check rules out a second timer left over
        // from the repeated resume.
        splash.restart().start().resume().pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void broughtToFrontFinishesAtOnce() {
        Intent intent = _launcher().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).create().get();
        assertTrue(splash.isFinishing());
    }
}
