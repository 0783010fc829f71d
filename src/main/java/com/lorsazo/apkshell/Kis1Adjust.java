/*
 * Bridges a page shown in a WebView to the Adjust SDK so that messages posted by the page become
 * attribution events. install adds a message listener limited to the entry origin; a "configure"
 * message sets the per-instance allowed flag and starts or re-enables the SDK, whose started state
 * lives in a static flag shared by every instance. Event messages are tracked only while both
 * flags hold. onIntent keeps a link that passes Kis1LinkPolicy in pendingLink until configuration
 * allows it to be handed to Adjust.
 */
package com.lorsazo.apkshell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.util.Collections;

import org.json.JSONObject;

public final class Kis1Adjust {
    /**
     * Static, so initSdk runs at most once per process; later instances switch the running SDK
     * with enable and disable instead.
     */
    private static boolean initialized;

    private final Activity activity;
    private final String origin;
    private boolean allowed;
    /**
     * Holds one link at a time; a newer accepted intent replaces one that has not been processed
     * yet.
     */
    private Uri pendingLink;

    public Kis1Adjust(Activity activity, String entry) {
        this.activity = activity;
        Uri uri = Uri.parse(entry);
        origin = uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    public void install(WebView web) {
        if (!"com.lorsazo.kis1".equals(activity.getPackageName())) return;
        // Appends to the existing user agent rather than replacing it, and does so even when the
        // listener below cannot be added.
        web.getSettings().setUserAgentString(
                web.getSettings().getUserAgentString() + " GsiAumenApp/1");
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        // An SDK started by an earlier instance keeps running, so it is switched off until this
        // page sends an accepted configure message.
        if (initialized) Adjust.disable();
        WebViewCompat.addWebMessageListener(
                web, "GsiKis1Attribution", Collections.singleton(origin),
                (view, message, source, main, reply) -> {
                    // Besides the main-frame check, both the sender origin and the WebView's
                    // current URL must still match the entry origin.
                    if (!main || !NavigationPolicy.sameOrigin(origin, source.toString())
                            || !NavigationPolicy.sameOrigin(origin, view.getUrl())) return;
                    String data = message.getData();
                    // Null data and messages over 2048 characters are dropped before parsing; any
                    // later exception lands in the empty catch and drops the message silently.
                    if (data == null || data.length() > 2048) return;
                    try {
                        JSONObject value = new JSONObject(data);
                        String type = value.optString("type");
                        if ("configure".equals(type)) {
                            // Every configure recomputes the flag, so a later one with other
                            // values revokes tracking; optString yields "" for missing keys, which
                            // fails both comparisons.
                            allowed = "r033".equals(value.optString("tenant"))
                                    && "KIS1".equals(value.optString("agentCode"));
                            if (allowed) {
                                if (!initialized) {
                                    AdjustConfig config = new AdjustConfig(
                                            activity.getApplicationContext(),
                                            "ADJUST_APP_TOKEN",
                                            BuildConfig.KIS1_ADJUST_ENVIRONMENT);
                                    config.setLogLevel(LogLevel.WARN);
                                    config.setEventDeduplicationIdsMaxSize(1000);
                                    Adjust.initSdk(config);
                                    initialized = true;
                                } else {
                                    Adjust.enable();
                                }
                                // Releases a link that arrived before tracking was allowed.
                                processPendingLink();
                            } else if (initialized) {
                                Adjust.disable();
                            }
                            return;
                        }
                        if (!allowed || !initialized) return;
                        if ("registration_completed".equals(type)) {
                            String id = value.optString("id");
                            // The id must be 1 to 128 characters; its prefix keeps registration
                            // and deposit ids apart, e.g. "registration:42" versus
                            // "submission:42".
                            if (id.isEmpty() || id.length() > 128) return;
                            AdjustEvent event = new AdjustEvent(
                                    "REGISTRATION_EVENT_TOKEN");
                            event.setDeduplicationId("registration:" + id);
                            event.addCallbackParameter("agent_code", "KIS1");
                            String referral = value.optString("referralCode");
                            // An empty or oversized referral code is left out while the event
                            // itself is still sent.
                            if (!referral.isEmpty() && referral.length() <= 128) {
                                event.addCallbackParameter("referral_code", referral);
                            }
                            Adjust.trackEvent(event);
                        }
                        if ("deposit_order_submitted".equals(type)) {
                            String id = value.optString("id");
                            String currency = value.optString("currency");
                            // NaN as fallback makes a missing or non-numeric amount fail the check
                            // below instead of reading as zero.
                            double amount = value.optDouble("amount", Double.NaN);
                            // E.g. id "7", currency "JPY", amount 1500 passes; "jpy", amount 0 or
                            // a negative amount return without tracking.
                            if (id.isEmpty() || id.length() > 128
                                    || !currency.matches("[A-Z]{3}")
                                    || Double.isNaN(amount) || Double.isInfinite(amount)
                                    || amount <= 0) return;
                            AdjustEvent event = new AdjustEvent(
                                    "DEPOSIT_EVENT_TOKEN");
                            event.setDeduplicationId("submission:" + id);
                            event.setRevenue(amount, currency);
                            event.addCallbackParameter("agent_code", "KIS1");
                            event.addCallbackParameter("trigger", "order_submission_success");
                            Adjust.trackEvent(event);
                        }
                    } catch (Exception ignored) {
                    }
                });
    }

    /**
     * A null intent, missing data or a link the policy rejects leaves pendingLink unchanged;
     * clearing the data means a later call with the same Intent object does nothing.
     */
    public void onIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !Kis1LinkPolicy.allowed(uri.toString())) return;
        pendingLink = uri;
        intent.setData(null);
        processPendingLink();
    }

    /**
     * The link is cleared before the Adjust call, so each stored link is handed over once; the
     * resolve callback ignores its response.
     */
    private void processPendingLink() {
        if (!allowed || !initialized || pendingLink == null) return;
        Uri link = pendingLink;
        pendingLink = null;
        Adjust.processAndResolveDeeplink(
                new AdjustDeeplink(link), activity.getApplicationContext(), response -> { });
    }
}
