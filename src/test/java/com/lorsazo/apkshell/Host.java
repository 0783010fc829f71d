/*
 * Shared test helpers. Some shadows supply what a device has and Robolectric lacks: a service
 * worker controller, a WebView that records scripts and holds visual-state callbacks, and a file
 * chooser result parser. Factories build WebResourceRequest, FileChooserParams and
 * PermissionRequest objects as a page would produce them. start() prepares the WebView package and
 * runs the activity through setup. content() and windows() read the view tree MainActivity builds,
 * which every test uses to find the primary window and the splash.
 */
package com.lorsazo.apkshell;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-ins for what a phone has and Robolectric lacks, and the windows as the activity lays
 * them out.
 */
final class Host {
    private Host() {}

    /** Host stand-in: Robolectric has no ServiceWorkerController, which Capacitor's Bridge sets up. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The settings getter returns null and the client setter does nothing, which is just
            // enough for the Bridge's setup calls to complete.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Host stand-in for the WebView's drawing: postVisualStateCallback, which never calls back
     * under Robolectric, is held until the test says the page has drawn. Also keeps every script
     * evaluated, not only the last.
     */
    @Implements(WebView.class)
    public static class ShadowHostWebView extends ShadowWebView {
        /**
         * Every script passed to evaluateJavascript, in order, since the base shadow keeps only
         * the last.
         */
        final List<String> scripts = new ArrayList<>();
        /**
         * The non-null callbacks of evaluated scripts. Tests answer the newest one to play the
         * page's reply.
         */
        final List<ValueCallback<String>> probes = new ArrayList<>();
        /**
         * Each held visual-state callback, wrapped with its request id. Running one delivers
         * onComplete, which tests use to mark the page as drawn.
         */
        final List<Runnable> draws = new ArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            if (callback != null) probes.add(callback);
            // The base shadow still gets the call, so getLastEvaluatedJavascript-style state stays
            // consistent.
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
            // Never calls back on its own; the callback runs only when a test runs the stored
            // Runnable.
            draws.add(() -> callback.onComplete(requestId));
        }
    }

    static ShadowHostWebView page(WebView view) {
        // The cast holds only while ShadowHostWebView is the shadow in effect for WebView.
        return Shadow.extract(view);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A fixed GET with a user gesture, not a redirect and no headers. Only the url and the
        // main-frame flag vary between calls.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Host stand-in: the WebView provider reads the file picker's result; none runs here. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns null for a cancelled result, a missing intent or an intent without data;
            // otherwise a single-element array with that data.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
            return new Uri[]{data.getData()};
        }
    }

    /** A page's file input. */
    static WebChromeClient.FileChooserParams input(int mode, String... accept) {
        // createIntent returns null, so code under test that needs a chooser intent must build its
        // own.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** A page's request for camera or microphone; granted is null until answered, empty when denied. */
    static final class MediaRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;

        MediaRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        /**
         * Records exactly the array passed in, which lets tests see which resources were granted.
         */
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { granted = new String[0]; }
    }

    /** Host stand-in: an app of another package that handles intents like this one. */
    static void handler(Activity activity, Intent intent, String packageName) {
        // The ResolveInfo is registered only for an intent equal to this one. Other intents still
        // resolve to nothing.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /**
     * The user answers the newest permission dialog: CAMERA as given, anything else denied.
     * Returns the permissions asked for.
     */
    static String[] answerPermissions(Activity activity, boolean cameraGranted) {
        // CAMERA is granted at the application level before the result is delivered, so a later
        // permission check in the app agrees with the callback.
        if (cameraGranted) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Precondition: the activity must have asked for permissions; otherwise asked is null and
        // the next line throws.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        for (int index = 0; index < results.length; index++) {
            // Results line up with the requested array. For example, [CAMERA, RECORD_AUDIO] with
            // cameraGranted true gives [GRANTED, DENIED], and every entry is denied when it is
            // false.
            results[index] = cameraGranted && Manifest.permission.CAMERA.equals(asked.requestedPermissions[index])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // Runs work the activity posted in response, such as granting or denying the page's
        // request, before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return asked.requestedPermissions;
    }

    static ActivityController<MainActivity> start() {
        return start(null);
    }

    static ActivityController<MainActivity> start(Intent launch) {
        // Host stand-in: the WebView package a phone reports, whose version Capacitor reads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // Must be set before the activity is built, because the version is read during creation.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start, resume and makes the activity visible, so the windows exist
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The container MainActivity adds over Capacitor's layout. */
    static FrameLayout content(MainActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The last child of android.R.id.content is taken as MainActivity's container, so this
        // relies on it being added after Capacitor's layout.
        return (FrameLayout) root.getChildAt(root.getChildCount() - 1);
    }

    /** The stack of windows, primary first. */
    static List<WebView> windows(MainActivity activity) {
        List<WebView> windows = new ArrayList<>();
        FrameLayout content = content(activity);
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            // Non-WebView children, such as the Kis1Startup splash, are skipped, so index 0 is the
            // primary window.
            if (child instanceof WebView) windows.add((WebView) child);
        }
        return windows;
    }
}
