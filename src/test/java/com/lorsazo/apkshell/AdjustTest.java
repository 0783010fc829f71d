/*
 * Drives MainActivity under Robolectric and checks how messages posted by the page become Adjust
 * SDK calls, and how incoming links reach the SDK. Three shadows replace host behaviour. One
 * reports web message listeners as supported. One captures the listener registered under the
 * attribution name, so post() can call it as the page would. One records every Adjust call, in
 * order, into a shared static list. Before each test the list and the static initialized flag of
 * Kis1Adjust are reset, so no SDK state carries over between tests. The assertions then compare
 * the recorded call sequence.
 */
package com.lorsazo.apkshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnDeeplinkResolvedListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdjustTest.ShadowWebViewFeature.class, AdjustTest.ShadowWebViewCompat.class,
        AdjustTest.ShadowAdjust.class})
public class AdjustTest {
    // The configure message every test sends first; its agentCode shows up later as the agent_code
    // callback parameter on tracked events.
    private static final String CONFIGURE = "{\"type\":\"configure\",\"tenant\":\"r033\",\"agentCode\":\"KIS1\"}";

    /** Host stand-in: a WebView that has web message listeners, as a phone's has. */
    @Implements(WebViewFeature.class)
    public static class ShadowWebViewFeature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            // Only the web message listener feature is reported as supported, so the app takes
            // that path for page messages and no other feature-gated one.
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    /** Host stand-in: keeps the listener the page's messages reach (Capacitor adds its own too). */
    @Implements(WebViewCompat.class)
    public static class ShadowWebViewCompat {
        /**
         * Static because the shadow method is static; each activity start overwrites it, so post()
         * always reaches the listener of the newest activity.
         */
        static WebViewCompat.WebMessageListener listener;

        @Implementation
        protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
                WebViewCompat.WebMessageListener added) {
            // Capacitor registers its own listener too; ignoring other names keeps that one from
            // replacing the captured attribution listener.
            if (!"GsiKis1Attribution".equals(name)) return;
            // Fails the test if the app opens the attribution channel to any origin set other than
            // exactly the entry origin.
            assertEquals(Set.of("https://kis1.example"), origins);
            listener = added;
        }
    }

    /** Observes the app's calls into the Adjust SDK. */
    @Implements(Adjust.class)
    public static class ShadowAdjust {
        /**
         * Holds a mix of types in call order: the AdjustConfig passed to initSdk, the strings
         * enable and disable, AdjustEvent objects, and the Uri of each deep link. Tests compare
         * against it with List.equals, so both order and count matter.
         */
        static final List<Object> calls = new ArrayList<>();

        @Implementation protected static void initSdk(AdjustConfig config) { calls.add(config); }
        @Implementation protected static void enable() { calls.add("enable"); }
        @Implementation protected static void disable() { calls.add("disable"); }
        @Implementation protected static void trackEvent(AdjustEvent event) { calls.add(event); }

        @Implementation
        protected static void processAndResolveDeeplink(AdjustDeeplink link, android.content.Context context,
                OnDeeplinkResolvedListener listener) {
            // Only the link is recorded; the resolve listener is never called back.
            calls.add(link.getUrl());
        }
    }

    private ActivityController<MainActivity> controller;
    private WebView primary;

    @Before
    public void newProcess() throws Exception {
        // Sets Kis1Adjust's static initialized flag back to false through reflection so each test
        // behaves as a fresh process. Without this, an earlier test's initSdk would make configure
        // record enable instead of an AdjustConfig, and index 0 would not be the config.
        Field initialized = Kis1Adjust.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        ShadowAdjust.calls.clear();
    }

    // Keeps the first window as primary; a second start replaces both fields, so later posts go to
    // the new activity.
    private void start(Intent launch) {
        controller = Host.start(launch);
        primary = Host.windows(controller.get()).get(0);
    }

    private void post(String data) {
        post(data, "https://kis1.example", true);
    }

    // Calls the captured listener directly with a null reply proxy. origin and mainFrame are the
    // values the app sees as the sender, which lets tests fake a message from another origin or
    // from a subframe.
    private void post(String data, String origin, boolean mainFrame) {
        ShadowWebViewCompat.listener.onPostMessage(primary, new WebMessageCompat(data),
                Uri.parse(origin), mainFrame, null);
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void configureStartsTheSdkOnceAndOtherValuesDisableIt() {
        start(null);
        // The app tags the WebView user agent with its own suffix.
        assertTrue(primary.getSettings().getUserAgentString().endsWith(" GsiAumenApp/1"));
        post("{\"type\":\"registration_completed\",\"id\":\"u1\"}");
        // A tracked event that arrives before configure is not queued; nothing reaches the SDK.
        assertTrue(ShadowAdjust.calls.isEmpty());
        post(CONFIGURE);
        AdjustConfig config = (AdjustConfig) ShadowAdjust.calls.get(0);
        assertEquals("ADJUST_APP_TOKEN", config.getAppToken());
        assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, config.getEnvironment());
        assertEquals(Integer.valueOf(1000), config.getEventDeduplicationIdsMaxSize());
        // A configure with a different agentCode disables the SDK. The registration that follows
        // is then dropped, so the list ends [config, disable].
        post("{\"type\":\"configure\",\"tenant\":\"r033\",\"agentCode\":\"KIS2\"}");
        post("{\"type\":\"registration_completed\",\"id\":\"u1\"}");
        assertEquals(List.of(config, "disable"), ShadowAdjust.calls);

        // A new activity in the same process switches the SDK instead of starting it again.
        start(null);
        // The new activity records its own disable at start. Because initialized is still true in
        // this process, the matching configure only calls enable and does not call initSdk a
        // second time.
        post(CONFIGURE);
        assertEquals(List.of(config, "disable", "disable", "enable"), ShadowAdjust.calls);
    }

    @Test
    public void pageEventsBecomeAdjustEvents() {
        start(null);
        post(CONFIGURE);
        ShadowAdjust.calls.clear();
        // Sent after calls are cleared, so index 0 is this registration and index 1 the deposit.
        post("{\"type\":\"registration_completed\",\"id\":\"u1\",\"referralCode\":\"FRIEND\"}");
        post("{\"type\":\"deposit_order_submitted\",\"id\":\"o9\",\"currency\":\"JPY\",\"amount\":5000.5}");
        AdjustEvent registration = (AdjustEvent) ShadowAdjust.calls.get(0);
        assertEquals("REGISTRATION_EVENT_TOKEN", registration.getEventToken());
        // Deduplication ids are the event kind plus the page's id. The registration with id u1
        // gives the id shown here, and the order o9 gives submission:o9.
        assertEquals("registration:u1", registration.getDeduplicationId());
        assertEquals(Map.of("agent_code", "KIS1", "referral_code", "FRIEND"), registration.getCallbackParameters());
        AdjustEvent deposit = (AdjustEvent) ShadowAdjust.calls.get(1);
        assertEquals("DEPOSIT_EVENT_TOKEN", deposit.getEventToken());
        assertEquals("submission:o9", deposit.getDeduplicationId());
        assertEquals(5000.5, deposit.getRevenue(), 0);
        assertEquals("JPY", deposit.getCurrency());
        assertEquals(Map.of("agent_code", "KIS1", "trigger", "order_submission_success"),
                deposit.getCallbackParameters());
        assertEquals(2, ShadowAdjust.calls.size());
    }

    @Test
    public void badMessagesAndEventsAreDropped() {
        start(null);
        post(CONFIGURE);
        ShadowAdjust.calls.clear();
        String registration = "{\"type\":\"registration_completed\",\"id\":\"u1\"}";
        post(registration, "https://other.example", true);
        post(registration, "https://kis1.example", false);
        // Two over-long ids: 2048 and 129 characters are both dropped, so the id length limit lies
        // below 129.
        post("{\"type\":\"registration_completed\",\"id\":\"" + "u".repeat(2048) + "\"}");
        post("{\"type\":\"registration_completed\",\"id\":\"" + "u".repeat(129) + "\"}");
        post("{\"type\":\"registration_completed\"");
        String deposit = "{\"type\":\"deposit_order_submitted\",\"id\":\"o9\",";
        // Deposits are dropped for a lowercase currency, a zero amount, a non-numeric amount and a
        // missing amount.
        post(deposit + "\"currency\":\"jpy\",\"amount\":5}");
        post(deposit + "\"currency\":\"JPY\",\"amount\":0}");
        post(deposit + "\"currency\":\"JPY\",\"amount\":\"many\"}");
        post(deposit + "\"currency\":\"JPY\"}");
        // After the window navigates away, a message that claims the entry origin and main frame
        // is still dropped. The app therefore also checks the page the WebView is showing, not
        // only the origin the message reports.
        primary.loadUrl("https://other.example/");
        post(registration);
        assertTrue(ShadowAdjust.calls.isEmpty());
    }

    @Test
    public void acceptedLinksAreKeptAndHandedOnOnceConsentAndStartAreInPlace() {
        Intent launch = link("https://app-links.example/promo?c=1");
        start(launch);
        // An accepted launch link is taken off the intent at once and held. The SDK sees nothing
        // until configure arrives.
        assertNull(controller.get().getIntent().getData());
        assertTrue(ShadowAdjust.calls.isEmpty());
        post(CONFIGURE);
        // Index 0 is the AdjustConfig from configure, so the held link is passed on right after
        // initSdk.
        assertEquals(Uri.parse("https://app-links.example/promo?c=1"), ShadowAdjust.calls.get(1));

        Intent other = link("https://kis1.example/promo");
        controller.newIntent(other);
        controller.newIntent(link("aumen://open?page=deposit"));
        // A link the policy does not accept stays on its intent and is never passed on; only the
        // accepted custom-scheme link that follows it is recorded.
        assertEquals(Uri.parse("https://kis1.example/promo"), other.getData());
        assertEquals(List.of(Uri.parse("aumen://open?page=deposit")), ShadowAdjust.calls.subList(2, 3));
        assertEquals(3, ShadowAdjust.calls.size());
    }

    @Test
    public void theManifestRoutesLinksToTheRunningActivity() throws Exception {
        start(null);
        PackageManager packages = controller.get().getPackageManager();
        for (String url : new String[]{"https://app-links.example/x", "aumen://open?page=home"}) {
            List<ResolveInfo> found = packages.queryIntentActivities(
                    link(url).addCategory(Intent.CATEGORY_BROWSABLE), 0);
            // Both accepted link forms resolve to MainActivity when marked browsable.
            assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        }
        // A host not declared in the manifest resolves to nothing.
        assertTrue(packages.queryIntentActivities(link("https://other.example/"), 0).isEmpty());
        ActivityInfo info = packages.getActivityInfo(
                new ComponentName(controller.get(), MainActivity.class), 0);
        // singleTask makes a link delivered while the app runs arrive through onNewIntent on the
        // same activity, which the previous test drives with controller.newIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    }
}
