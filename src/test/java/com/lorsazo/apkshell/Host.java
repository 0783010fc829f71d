package com.lorsazo.apkshell;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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

    static ActivityController<MainActivity> start() {
        // Host stand-in: the WebView package a phone reports, whose version Capacitor reads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The container MainActivity adds over Capacitor's layout. */
    static FrameLayout content(MainActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        return (FrameLayout) root.getChildAt(root.getChildCount() - 1);
    }

    /** The stack of windows, primary first. */
    static List<WebView> windows(MainActivity activity) {
        List<WebView> windows = new ArrayList<>();
        FrameLayout content = content(activity);
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            if (child instanceof WebView) windows.add((WebView) child);
        }
        return windows;
    }
}
