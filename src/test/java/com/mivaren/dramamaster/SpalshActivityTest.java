/*
 * Tests the splash screen's timing and exits by advancing Robolectric's main looper to exact
 * uptimes. setUp clears ConfigStore's cached prefs and marks a first launch. Without recorded
 * consent the splash opens MainActivity in a cleared new task after 800 ms. The skip button opens
 * it at once, and the timer then opens nothing more; leaving before the timer fires opens nothing.
 * The static helpers are shared with MainActivityTest.
 */
package com.mivaren.dramamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import com.lemonvp.dramagather.DramaMasterApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpalshActivityTest {
    @Before
    public void setUp() {
        ConfigStore.prefs = null;
        DramaMasterApplication.firstLaunch = true;
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs the main looper until ms after start, the uptime at which the splash was created.
     */
    static void idleUntil(long start, long ms) {
        // Subtracting the time already passed makes the target absolute: with start 1000 and now
        // 1050, idleUntil(start, 800) idles 750 ms, so the timer fires exactly at 800.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + ms - SystemClock.uptimeMillis()));
    }

    @Test
    public void withoutConsentOpensMainAfter800ms() {
        long start = SystemClock.uptimeMillis();
        Robolectric.buildActivity(SpalshActivity.class).setup();
        // 799 ms is one short of the timer, so nothing has started yet.
        idleUntil(start, 799);
        assertNull(nextStarted());
        idleUntil(start, 800);
        Intent intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        // Without consent on record firstLaunch stays true.
        assertTrue(DramaMasterApplication.firstLaunch);
    }

    @Test
    public void buttonOpensMainAtOnceAndTimerNotAgain() {
        SpalshActivity splash = Robolectric.buildActivity(SpalshActivity.class).setup().get();
        // The skip button is the splash container's first child.
        Button skip = (Button) splash.<android.view.ViewGroup>findViewById(R.id.splash_container).getChildAt(0);
        skip.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStarted());
    }

    @Test
    public void leavingBeforeTheTimerOpensNothing() {
        ActivityController<SpalshActivity> splash = Robolectric.buildActivity(SpalshActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStarted());
    }
}
