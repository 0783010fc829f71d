/*
 * Starts MainActivity and checks its first layout: Capacitor's own WebView hidden, one primary
 * window loading the entry URL, and the Kis1Startup splash drawn on top of it. A second test swaps
 * the asset config for one whose entry URL is plain http and expects the activity to finish
 * instead of loading it.
 */
package com.lorsazo.apkshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithThePrimaryWindowOnTheEntryUrlUnderTheSplash() {
        MainActivity activity = Host.start().get();

        // The primary window is MainActivity's own WebView, not Capacitor's.
        assertEquals(View.GONE, activity.getBridge().getWebView().getVisibility());
        List<WebView> windows = Host.windows(activity);
        assertEquals(1, windows.size());
        assertEquals("https://kis1.example/", shadowOf(windows.get(0)).getLastLoadedUrl());
        FrameLayout content = Host.content(activity);
        // The splash is the last child, so it sits above the window.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof Kis1Startup);
        assertFalse(activity.isFinishing());
    }

    /** The shipped config replaced by one whose entry URL is not https. */
    @Implements(AssetManager.class)
    public static class ShadowPlainHttpConfig extends ShadowArscAssetManager14 {
        @Implementation
        protected InputStream open(String fileName) {
            // Every asset opened returns this same config; only the url differs from a usable one,
            // with empty scheme and host lists.
            String config = "{\"url\": \"http://kis1.example/\", \"externalSchemes\": [],"
                    + " \"externalHosts\": [], \"systemBarColor\": \"#14161F\"}";
            return new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    @Config(shadows = ShadowPlainHttpConfig.class)
    public void aConfigWithoutHttpsFinishes() {
        // Starting with an http entry URL finishes the activity.
        assertTrue(Host.start().get().isFinishing());
    }
}
