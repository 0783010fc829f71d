/*
 * Exercises the WebViewClient that MainActivity installs on the primary window.
 * shouldOverrideUrlLoading returns false to keep a URL in the window and true when the app handles
 * or drops it, and opened() reports what, if anything, was started outside. Main-frame checks,
 * allowed hosts and schemes, intent: URI rewriting and the https-only fallback are covered, along
 * with shouldInterceptRequest blanking file and content loads.
 */
package com.lorsazo.apkshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private MainActivity activity;
    private ShadowActivity shadow;
    private WebView primary;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Host.start().get();
        shadow = shadowOf(activity);
        primary = Host.windows(activity).get(0);
        client = Host.page(primary).getWebViewClient();
    }

    private boolean override(String url, boolean mainFrame) {
        return client.shouldOverrideUrlLoading(primary, Host.request(url, mainFrame));
    }

    private Uri opened() {
        // Each call consumes one started activity, so two calls in a row observe two separate
        // launches.
        Intent intent = shadow.getNextStartedActivity();
        if (intent == null) return null;
        // Anything the app opens outside must be a browsable VIEW; opened() fails otherwise.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        return intent.getData();
    }

    @Test
    public void httpsPagesLoadInTheWindowAndListedHostsOpenOutsideFromTheMainFrame() {
        assertFalse(override("https://kis1.example/news", true));
        assertFalse(override("https://elsewhere.example/", true));
        // A listed external host in a subframe stays in the window instead of leaving the app.
        assertFalse(override("https://help.example/faq", false));
        assertNull(opened());
        // Host matching ignores case, but the intent carries the URL exactly as the page gave it.
        assertTrue(override("https://HELP.example/faq", true));
        assertEquals(Uri.parse("https://HELP.example/faq"), opened());
    }

    @Test
    public void allowedSchemesOpenOutsideFromTheMainFrameOnlyAndOthersAreDropped() {
        // Returns true yet opens nothing: an allowed scheme from a subframe is swallowed, not
        // loaded.
        assertTrue(override("tel:+810312345678", false));
        assertNull(opened());
        assertTrue(override("tel:+810312345678", true));
        assertEquals(Uri.parse("tel:+810312345678"), opened());
        // Plain http, javascript: and a scheme not configured for external use are all swallowed
        // without an intent.
        assertTrue(override("http://kis1.example/", true));
        assertTrue(override("javascript:alert(1)", true));
        assertTrue(override("market://details?id=x", true));
        assertNull(opened());
    }

    @Test
    public void intentUrisOpenOnlyAsAViewOfAnAllowedData() {
        // The target scheme inside the intent URI is not allowed, so nothing starts.
        assertTrue(override("intent://x#Intent;scheme=market;end", true));
        assertNull(opened());
        assertTrue(override("intent:mailto:desk@kis1.example#Intent;component=a.b/.C;end", true));
        // Read directly instead of through opened(), so only action, data and component are
        // checked here.
        Intent sent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("mailto:desk@kis1.example"), sent.getData());
        // The component named in the intent URI is dropped; only a VIEW of the data is sent.
        assertNull(sent.getComponent());
    }

    @Test
    public void unhandledIntentsOpenOnlyAnHttpsFallback() {
        // With this set, an intent no registered activity can handle fails to start, so the tel:
        // target cannot open and only the fallback remains.
        shadowOf(activity.getApplication()).checkActivities(true);
        Host.handler(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://kis1.example/app"))
                .addCategory(Intent.CATEGORY_BROWSABLE), "org.example.browser");
        // The fallback is URL-encoded inside the intent URI; a decoded plain-http fallback is
        // refused.
        override("intent:tel:1#Intent;S.browser_fallback_url=http%3A%2F%2Fkis1.example%2Fapp;end", true);
        assertNull(opened());
        override("intent:tel:1#Intent;S.browser_fallback_url=https%3A%2F%2Fkis1.example%2Fapp;end", true);
        assertEquals(Uri.parse("https://kis1.example/app"), opened());
    }

    @Test
    public void fileAndContentRequestsGetAnEmptyBody() throws Exception {
        WebResourceResponse local = client.shouldInterceptRequest(primary,
                Host.request("file:///data/data/com.lorsazo.kis1/secret", false));
        assertNotNull(local);
        // The body is an empty stream: the first read already returns -1.
        assertEquals(-1, local.getData().read());
        assertNotNull(client.shouldInterceptRequest(primary,
                Host.request("CONTENT://media/external/1", false)));
        assertNull(client.shouldInterceptRequest(primary,
                Host.request("https://kis1.example/app.js", false)));
    }
}
