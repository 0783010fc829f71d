/*
 * Tests the startup splash over the primary window. The splash probes the page by evaluating
 * scripts whose callbacks land in the shadow's probes list, and a test answers the newest one as
 * the page would. Once a probe reports a visible header, the splash asks for a visual-state
 * callback and stays until a test runs that held draw. Meanwhile the main looper is advanced by
 * fixed amounts to reach the probe interval and the retry timeout.
 */
package com.lorsazo.apkshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupSplashTest {
    /**
     * Probe answers as the page would give them; the first element tells whether the header is
     * visible.
     */
    private static final String HIDDEN = "[false,0,0,0,0,0]";
    private static final String SHOWN = "[true,80,120,300,400,500]";

    private MainActivity activity;
    private WebView primary;
    private Host.ShadowHostWebView page;

    @Before
    public void start() {
        activity = Host.start().get();
        primary = Host.windows(activity).get(0);
        page = Host.page(primary);
    }

    private boolean splashShown() {
        FrameLayout content = Host.content(activity);
        for (int index = 0; index < content.getChildCount(); index++) {
            if (content.getChildAt(index) instanceof Kis1Startup) return true;
        }
        return false;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Answers the newest probe the splash sent, as the page would. */
    private void answer(String sample) {
        // Answers only the newest probe; earlier callbacks are left unanswered.
        page.probes.get(page.probes.size() - 1).onReceiveValue(sample);
    }

    @Test
    public void goesOnlyOnceTheHeaderIsVisibleAndDrawn() {
        // The first probe has been sent by 120 ms after start.
        idle(120);
        assertEquals(1, page.probes.size());
        answer(HIDDEN);
        idle(200);
        // A hidden answer leads to another probe within the next 200 ms.
        assertEquals(2, page.probes.size());
        // A reply that is not JSON is tolerated and probing continues.
        answer("not json yet");
        idle(200);
        answer(SHOWN);
        // A visible header alone does not remove the splash; it only requests one draw callback.
        assertTrue(splashShown());
        assertEquals(1, page.draws.size());
        page.draws.get(0).run();
        assertFalse(splashShown());
    }

    @Test
    public void waitsWithoutProbingWhileOnAnotherOrigin() {
        primary.loadUrl("https://login.other.example/");
        // While the window is on another origin no probe is evaluated, even after a full second,
        // and the splash stays.
        idle(1000);
        assertTrue(page.probes.isEmpty());
        assertTrue(splashShown());
    }

    @Test
    public void offersRetryAfterTwentyFiveSecondsThatReloadsTheEntry() {
        idle(1000);
        answer(SHOWN);
        Button retry = retry();
        assertEquals(View.GONE, retry.getVisibility());
        // 1000 plus 24000 makes 25 seconds since start, when the retry button appears.
        idle(24000);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The draw of an earlier attempt no longer removes the splash.
        primary.loadUrl("https://kis1.example/elsewhere");
        retry.performClick();
        // The draw requested before retry is now stale and leaves the splash in place.
        page.draws.get(0).run();
        assertTrue(splashShown());
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals("https://kis1.example/", page.getLastLoadedUrl());
    }

    private Button retry() {
        FrameLayout content = Host.content(activity);
        ViewGroup splash = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // Relies on the splash being the last child of the container and the retry button being
        // its second child.
        return (Button) splash.getChildAt(1);
    }
}
