/*
 * Drives MainActivity's WebView windows under Robolectric through the clients that Host exposes.
 * Popups opened through onCreateWindow stack on the primary window. The tests cover closing them,
 * back navigation, downloads, JavaScript dialogs, fullscreen views, pull-to-refresh scripting,
 * cleanup on destroy, and state restore. The helpers build a window.open transport, read the
 * newest window and the last script the primary page evaluated, and press back through the
 * dispatcher. Opening a popup or a fullscreen view must leave DISABLED as the primary page's last
 * script, and closing it must leave ENABLED. Leaving the entry origin must evaluate only RESET.
 */
package com.lorsazo.apkshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WindowsTest {
    /**
     * Compared by string equality with what the primary page evaluated, so any change to the
     * activity's script text breaks these tests.
     */
    private static final String ENABLED = "window.__gsiPullEnabled=true;";
    private static final String DISABLED = "window.__gsiPullEnabled=false;";
    private static final String RESET = "window.__gsiPullReset?.();";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView primary;
    /**
     * Shadow of the primary WebView; its scripts list holds every evaluated script in order, and
     * the tests clear it to check what comes next.
     */
    private Host.ShadowHostWebView page;

    @Before
    public void start() {
        controller = Host.start();
        activity = controller.get();
        primary = Host.windows(activity).get(0);
        page = Host.page(primary);
    }

    private WebChromeClient chrome(WebView view) {
        return Host.page(view).getWebChromeClient();
    }

    private WebViewClient client(WebView view) {
        return Host.page(view).getWebViewClient();
    }

    /** The page calls window.open. */
    private WebView popup() {
        // The transport and a main-looper message go to onCreateWindow; after idling, the activity
        // must have placed a new WebView in the transport, and that view must be the newest
        // window.
        WebView.WebViewTransport transport = primary.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome(primary).onCreateWindow(primary, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(transport.getWebView(), last());
        return transport.getWebView();
    }

    private WebView last() {
        List<WebView> windows = Host.windows(activity);
        return windows.get(windows.size() - 1);
    }

    /**
     * Reads only the primary page's log, and throws if nothing has been evaluated.
     */
    private String lastScript() {
        return page.scripts.get(page.scripts.size() - 1);
    }

    private void back() {
        // Goes through the dispatcher so the activity's registered back callbacks decide what
        // happens.
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void popupsStackAndCloseAtWindowCloseOrWhenThePageClosesThem() {
        // Opening a popup disables the primary page's flag; a main-frame request for /windowClose
        // on the entry host closes and destroys the popup and enables the flag again.
        WebView child = popup();
        assertEquals(2, Host.windows(activity).size());
        assertEquals(DISABLED, lastScript());
        assertTrue(client(child).shouldOverrideUrlLoading(child,
                Host.request("https://kis1.example/windowClose", true)));
        assertEquals(1, Host.windows(activity).size());
        assertTrue(Host.page(child).wasDestroyCalled());
        assertEquals(ENABLED, lastScript());

        child = popup();
        // A finished load closes the popup only at exactly /windowClose on the entry host; a
        // deeper path or another host leaves two windows.
        client(child).onPageFinished(child, "https://kis1.example/game/windowClose");
        client(child).onPageFinished(child, "https://other.example/windowClose");
        assertEquals(2, Host.windows(activity).size());
        client(child).onPageFinished(child, "https://kis1.example/windowClose");
        assertEquals(1, Host.windows(activity).size());

        child = popup();
        // onCloseWindow closes a popup but is ignored for the primary, and the primary does not
        // intercept /windowClose, so the primary window always remains.
        chrome(child).onCloseWindow(child);
        chrome(primary).onCloseWindow(primary);
        assertFalse(client(primary).shouldOverrideUrlLoading(primary,
                Host.request("https://kis1.example/windowClose", true)));
        assertEquals(1, Host.windows(activity).size());
        assertSame(primary, last());
    }

    @Test
    public void aPopupForAnOutsideHostOpensItOutsideAndCloses() {
        WebView child = popup();
        // A popup navigating to another host has that URL started as an outside activity and is
        // then closed.
        assertTrue(client(child).shouldOverrideUrlLoading(child,
                Host.request("https://help.example/chat", true)));
        assertEquals(Uri.parse("https://help.example/chat"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(1, Host.windows(activity).size());
    }

    @Test
    public void backLeavesFullscreenThenHistoryThenPopupThenFinishes() {
        // hidden[0] becomes non-null only when the activity calls onCustomViewHidden.
        WebChromeClient.CustomViewCallback[] hidden = {null};
        chrome(primary).onShowCustomView(new View(activity), () -> hidden[0] = () -> { });
        WebView child = popup();
        Host.page(child).setCanGoBack(true);
        // The four back presses unwind in a fixed order. The first leaves fullscreen without
        // touching the popup's history, and the second calls goBack because the popup can go back.
        // The third closes the popup, and only the fourth finishes the activity.
        back();
        assertTrue(hidden[0] != null);
        assertEquals(0, Host.page(child).getGoBackInvocations());
        back();
        assertEquals(1, Host.page(child).getGoBackInvocations());
        Host.page(child).setCanGoBack(false);
        back();
        assertEquals(1, Host.windows(activity).size());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyWebDownloadsGoToAnOutsideHandler() {
        // A blob: URL starts nothing; an https URL starts ACTION_VIEW with that exact Uri.
        Host.page(primary).getDownloadListener().onDownloadStart(
                "blob:https://kis1.example/1", "ua", "", "application/pdf", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.page(primary).getDownloadListener().onDownloadStart(
                "https://kis1.example/statement.pdf", "ua", "", "application/pdf", 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://kis1.example/statement.pdf"), intent.getData());
    }

    /** Shows the page's dialog, acts on it and returns what the page was answered. */
    private Boolean answer(boolean confirm, int button) {
        Boolean[] answered = {null};
        JsResult result = new JsResult(done -> answered[0] = done.getResult());
        if (confirm) chrome(primary).onJsConfirm(primary, "https://kis1.example/", "Sure?", result);
        else chrome(primary).onJsAlert(primary, "https://kis1.example/", "Saved", result);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Robolectric keeps the cancel listener to itself; it is what dismissing calls.
        if (button == 0) shadowOf(dialog).getOnCancelListener().onCancel(dialog);
        else dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's JsResult only records a cancel.
        return shadowOf(result).wasCancelled() ? Boolean.FALSE : answered[0];
    }

    @Test
    public void alertsAndConfirmsAreAlwaysAnswered() {
        // Traced: alert OK gives true, alert dismissed gives false, confirm OK gives true, confirm
        // Cancel gives false, and confirm dismissed gives false, so no dialog leaves the page
        // waiting.
        assertEquals(true, answer(false, DialogInterface.BUTTON_POSITIVE));
        assertEquals(false, answer(false, 0));
        assertEquals(true, answer(true, DialogInterface.BUTTON_POSITIVE));
        assertEquals(false, answer(true, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(false, answer(true, 0));
    }

    @Test
    public void fullscreenShowsOneViewAndHidingTellsThePage() {
        // hidden counts each view's onCustomViewHidden calls; the second view is refused at once
        // through its own callback, and the first stays on top of the content.
        View video = new View(activity);
        int[] hidden = {0, 0};
        chrome(primary).onShowCustomView(video, () -> hidden[0]++);
        chrome(primary).onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertSame(video, Host.content(activity).getChildAt(Host.content(activity).getChildCount() - 1));
        assertTrue(fullscreen());
        assertEquals(DISABLED, lastScript());
        // Hiding calls the first view's callback once, detaches the view, clears FLAG_FULLSCREEN
        // and enables the flag again.
        chrome(primary).onHideCustomView();
        assertEquals(1, hidden[0]);
        assertEquals(null, video.getParent());
        assertFalse(fullscreen());
        assertEquals(ENABLED, lastScript());
    }

    private boolean fullscreen() {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void pullToRefreshBelongsToThePrimaryWindowOnTheEntryOrigin() {
        // A commit on the entry origin injects PullRefresh.SCRIPT followed by ENABLED; after
        // moving to another origin, both the finished load and full progress evaluate only RESET.
        client(primary).onPageCommitVisible(primary, "https://kis1.example/");
        assertTrue(page.scripts.contains(PullRefresh.SCRIPT));
        assertEquals(ENABLED, lastScript());
        page.scripts.clear();
        primary.loadUrl("https://other.example/");
        client(primary).onPageFinished(primary, "https://other.example/");
        chrome(primary).onProgressChanged(primary, 100);
        assertEquals(List.of(RESET), page.scripts);

        // Back on the entry origin with a popup open, the popup never gets the script, while the
        // primary at full progress gets the script followed by DISABLED, because a popup is still
        // stacked.
        primary.loadUrl("https://kis1.example/home");
        WebView child = popup();
        child.loadUrl("https://kis1.example/promo");
        client(child).onPageFinished(child, "https://kis1.example/promo");
        assertFalse(Host.page(child).scripts.contains(PullRefresh.SCRIPT));
        chrome(primary).onProgressChanged(primary, 100);
        assertEquals(PullRefresh.SCRIPT, page.scripts.get(page.scripts.size() - 2));
        assertEquals(DISABLED, lastScript());

        page.scripts.clear();
        // Errors for a subresource, or reported for another view, evaluate nothing; only a
        // main-frame error on the primary evaluates RESET.
        client(primary).onReceivedError(primary, Host.request("https://kis1.example/x.png", false), null);
        client(primary).onReceivedError(child, Host.request("https://kis1.example/", true), null);
        assertTrue(page.scripts.isEmpty());
        client(primary).onReceivedError(primary, Host.request("https://kis1.example/home", true), null);
        assertEquals(List.of(RESET), page.scripts);
    }

    @Test
    public void destroyAnswersAPendingFileChooserAndMediaRequest() {
        // Both answers start non-null so their change on destroy is visible; granted stays null
        // while the media request is pending.
        Uri[][] files = {{Uri.EMPTY}};
        chrome(primary).onShowFileChooser(primary, picked -> files[0] = picked,
                Host.input(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf"));
        Host.MediaRequest request = new Host.MediaRequest("https://kis1.example",
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome(primary).onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(request.granted);
        // Destroying must answer the chooser with null and deny the media request with an empty
        // resource array.
        controller.pause().stop().destroy();
        assertNull(files[0]);
        assertEquals(0, request.granted.length);
    }

    @Test
    public void historyIsRestoredAndLifecycleReachesEveryWindow() {
        WebView child = popup();
        // Pause and resume must reach the popup as well as the primary.
        controller.pause();
        assertTrue(Host.page(primary).wasOnPauseCalled() && Host.page(child).wasOnPauseCalled());
        controller.resume();
        assertTrue(Host.page(primary).wasOnResumeCalled() && Host.page(child).wasOnResumeCalled());
        page.pushEntryToHistory("https://kis1.example/");
        page.pushEntryToHistory("https://kis1.example/account");

        // After recreation, only one window comes back, with the saved history, so it can go back
        // and last loaded the account page.
        activity = controller.recreate().get();
        WebView restored = Host.windows(activity).get(0);
        assertEquals(1, Host.windows(activity).size());
        assertTrue(restored.canGoBack());
        assertEquals("https://kis1.example/account", Host.page(restored).getLastLoadedUrl());
    }
}
