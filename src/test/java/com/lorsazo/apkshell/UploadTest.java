/*
 * Checks how MainActivity answers a page's file input. Each test opens the chooser through choose,
 * which may answer the camera permission prompt and then skips started activities until the system
 * chooser appears. finish then delivers the chooser's result and idles the main looper so the page
 * callback fires. The answer array is shared by all steps and records what the page was given.
 * Setup clears FileProvider's static root cache and gives image capture a handling activity, so a
 * camera intent can be offered.
 */
package com.lorsazo.apkshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private MainActivity activity;
    private ShadowActivity shadow;
    private WebView primary;
    private WebChromeClient chrome;
    /**
     * answer[0] is reset to a non-null array before each chooser, so an assertNull afterwards
     * proves the callback really ran and passed null.
     */
    private Uri[][] answer;

    @Before
    public void start() throws Exception {
        // FileProvider keeps each authority's roots for the process; every test has a new cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Host.start().get();
        shadow = shadowOf(activity);
        primary = Host.windows(activity).get(0);
        chrome = Host.page(primary).getWebChromeClient();
        // Registers an activity for ACTION_IMAGE_CAPTURE under org.example.camera, so the camera
        // branch has something to resolve to.
        Host.handler(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "org.example.camera");
    }

    /** The page's file input is used; for images, the camera permission is answered. */
    private Intent choose(Boolean cameraGranted, int mode, String... accept) {
        answer = new Uri[][]{{Uri.EMPTY}};
        chrome.onShowFileChooser(primary, uris -> answer[0] = uris, Host.input(mode, accept));
        // Null skips answering, for a chooser opened while no permission prompt is expected.
        if (cameraGranted != null) {
            assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                    Host.answerPermissions(activity, cameraGranted));
        }
        Intent chooser;
        // Other started activities, such as a permission request, are skipped; if no chooser was
        // started the queue returns null and getAction throws, failing the test.
        do {
            chooser = shadow.getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        return chooser;
    }

    private void finish(Intent chooser, int code, Intent data) {
        shadow.receiveResult(chooser, code, data);
        // Idling runs the work the result posted, so answer[0] is final before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCaptureIsOfferedWhenGrantedAndReturnedWhenShot() throws Exception {
        Intent chooser = choose(true, FileChooserParams.MODE_OPEN_MULTIPLE, "image/png", "image/jpeg", ".png");
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"image/png", "image/jpeg"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The camera intent is the chooser's first initial intent; its output Uri belongs to the
        // app's FileProvider and points at the single file created under cacheDir/apk-uploads.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri capture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lorsazo.kis1.fileprovider", capture.getAuthority());
        File[] files = new File(activity.getCacheDir(), "apk-uploads").listFiles();
        assertEquals(1, files.length);

        // The camera writes its picture to EXTRA_OUTPUT and returns no data.
        Files.write(files[0].toPath(), new byte[]{1, 2, 3});
        // With no result data and a non-empty capture file, the capture Uri alone is the answer.
        finish(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{capture}, answer[0]);
    }

    @Test
    public void anEmptyCaptureOrACancelAnswersNull() {
        // The capture file is left empty here, so RESULT_OK without data still answers null; the
        // second chooser is cancelled and also answers null.
        finish(choose(true, FileChooserParams.MODE_OPEN, "image/*"), Activity.RESULT_OK, null);
        assertNull(answer[0]);
        finish(choose(null, FileChooserParams.MODE_OPEN, "image/*"), Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void aDeniedCameraStillOpensThePickerForPickedFiles() {
        Intent chooser = choose(false, FileChooserParams.MODE_OPEN, "image/*");
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picker.getType());
        // The default is true, so false proves MODE_OPEN set the extra explicitly.
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        Uri picked = Uri.parse("content://org.example.docs/photo/7");
        // A picked document arrives as the result's data Uri and is passed to the page unchanged.
        finish(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);
    }
}
