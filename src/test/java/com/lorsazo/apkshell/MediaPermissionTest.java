/*
 * Drives the primary window's WebChromeClient with media permission requests and answers the
 * system dialog through Host.answerPermissions. Each request is posted and then the main looper is
 * idled, so the tests see the app's answer recorded in MediaRequest.granted: null while pending,
 * empty when denied. Together the tests cover origin checks, one pending request at a time,
 * cancellation, and refusal of geolocation.
 */
package com.lorsazo.apkshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPermissionTest {
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    private MainActivity activity;
    private WebChromeClient chrome;

    @Before
    public void start() {
        activity = Host.start().get();
        // The chrome client is read from the window's shadow, so it is the one MainActivity
        // installed.
        chrome = Host.page(Host.windows(activity).get(0)).getWebChromeClient();
    }

    private Host.MediaRequest ask(String origin, String... resources) {
        Host.MediaRequest request = new Host.MediaRequest(origin, resources);
        chrome.onPermissionRequest(request);
        // The app handles the request on the main thread; idling makes a denial that happens at
        // once visible before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /** The user answers the system's dialog; only CAMERA is allowed. */
    private String[] allowCameraOnly() {
        return Host.answerPermissions(activity, true);
    }

    @Test
    public void theEntryOriginGetsJustWhatIsGranted() {
        Host.MediaRequest request = ask("https://kis1.example", VIDEO, AUDIO, "unknown");
        // The unknown resource is not turned into a runtime permission; only CAMERA and
        // RECORD_AUDIO are asked for, in request order.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                allowCameraOnly());
        // Audio was refused in the dialog, so only the video resource is granted.
        assertArrayEquals(new String[]{VIDEO}, request.granted);

        request = ask("https://kis1.example", AUDIO);
        allowCameraOnly();
        // An audio-only request gets an empty grant when the microphone is refused, not a null.
        assertEquals(0, request.granted.length);
    }

    @Test
    public void otherOriginsSecondRequestsAndUnknownResourcesAreDeniedAtOnce() {
        assertEquals(0, ask("https://other.example", VIDEO).granted.length);
        assertEquals(0, ask("https://kis1.example", PermissionRequest.RESOURCE_MIDI_SYSEX).granted.length);
        Host.MediaRequest first = ask("https://kis1.example", VIDEO);
        // A second request while the first is still pending is denied at once, and the first stays
        // unanswered.
        assertEquals(0, ask("https://kis1.example", AUDIO).granted.length);
        assertNull(first.granted);
    }

    @Test
    public void aCancelledRequestIsForgotten() {
        Host.MediaRequest cancelled = ask("https://kis1.example", VIDEO);
        // The dialog already requested is still answered next, but the cancelled request must not
        // receive the result.
        chrome.onPermissionRequestCanceled(cancelled);
        allowCameraOnly();
        assertNull(cancelled.granted);
        // After a cancel a new request is handled normally, so the pending slot was cleared.
        Host.MediaRequest next = ask("https://kis1.example", VIDEO);
        allowCameraOnly();
        assertArrayEquals(new String[]{VIDEO}, next.granted);
    }

    @Test
    public void geolocationIsAlwaysRefused() {
        // Starts as true so the assertion proves the callback ran and passed false for both
        // values.
        boolean[] answer = {true, true};
        chrome.onGeolocationPermissionsShowPrompt("https://kis1.example",
                (origin, allow, retain) -> { answer[0] = allow; answer[1] = retain; });
        assertArrayEquals(new boolean[]{false, false}, answer);
    }
}
