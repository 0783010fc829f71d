/*
 * Splash overlay that covers the WebView until the entry page shows visible navigation chrome.
 * show adds it to the host and starts an attempt; each attempt increments generation, and every
 * delayed callback carries that token and stops once the attempt is superseded or the overlay is
 * detached. check polls until the WebView is on the entry origin, runs PROBE, and when it reports
 * visible chrome waits for a visual state callback before removing itself. After 25 seconds
 * without that, a Retry button starts a new attempt and reloads the entry. Timings of each step
 * are logged.
 */
package com.lorsazo.apkshell;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;

final class Kis1Startup extends FrameLayout {
    private static final String TAG = "Kis1Startup";
    /**
     * Returns [visible, responseStart, responseEnd, first-contentful-paint, settings:ready,
     * remote-locale:plugin-end] in rounded milliseconds, 0 when an entry is missing; visible means
     * some matched element has non-zero size, overlaps the viewport vertically and is not hidden.
     */
    private static final String PROBE =
            "(() => {\n" +
            "  const visible = [...document.querySelectorAll('#__nuxt header, #__nuxt nav, .r033-shell__bottom-nav')].some(el => {\n" +
            "    const r = el.getBoundingClientRect();\n" +
            "    return r.width > 0 && r.height > 0 && r.top < innerHeight && r.bottom > 0 && getComputedStyle(el).visibility !== 'hidden';\n" +
            "  });\n" +
            "  const timing = name => Math.round(performance.getEntriesByName(name)[0]?.startTime || 0);\n" +
            "  const nav = performance.getEntriesByType('navigation')[0];\n" +
            "  return [visible, Math.round(nav?.responseStart || 0), Math.round(nav?.responseEnd || 0),\n" +
            "          timing('first-contentful-paint'), timing('settings:ready'), timing('remote-locale:plugin-end')];\n" +
            "})()\n";

    private final FrameLayout host;
    private final WebView web;
    private final Button retry;
    private final String entry;
    /**
     * mark subtracts this from SystemClock.elapsedRealtime, so the caller must pass a value from
     * that clock, as for bridgeReady.
     */
    private final long started;
    private final long bridgeReady;

    private int generation;
    private long attempt;
    /**
     * Limits the TTFB log line to one per attempt.
     */
    private boolean sampled;

    Kis1Startup(Activity activity, FrameLayout host, WebView web,
                String entry, long started, long bridgeReady) {
        super(activity);
        this.host = host;
        this.web = web;
        this.entry = entry;
        this.started = started;
        this.bridgeReady = bridgeReady;
        // A clickable overlay consumes touches, so taps do not reach views beneath it while it is
        // shown.
        setClickable(true);
        setFocusable(true);
        addView(new Artwork(activity), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        retry = new Button(activity);
        retry.setText("Retry");
        retry.setVisibility(GONE);
        LayoutParams retryParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 40 dp in pixels, e.g. density 2.75 gives 110.
        retryParams.bottomMargin = Math.round(40 * getResources().getDisplayMetrics().density);
        addView(retry, retryParams);
        retry.setOnClickListener(view -> {
            mark("retry");
            // A new attempt is started before reloading, so callbacks of the old attempt see a
            // changed generation and stop.
            startAttempt();
            web.loadUrl(entry);
        });
    }

    void show() {
        // Added last, so the FrameLayout host draws it above its earlier children.
        host.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Log.i(TAG, "bridgeReady=" + (bridgeReady - started) + "ms");
        startAttempt();
    }

    private void mark(String label) {
        Log.i(TAG, label + " activityElapsed=" + (SystemClock.elapsedRealtime() - started) + "ms");
    }

    private void startAttempt() {
        generation++;
        sampled = false;
        attempt = SystemClock.elapsedRealtime();
        retry.setVisibility(GONE);
        mark("beforeNavigation");
        int token = generation;
        // First check after 120 ms, later ones every 200 ms; the timeout is checked separately
        // after 25 seconds.
        postDelayed(() -> check(token), 120);
        postDelayed(() -> {
            // Once the overlay has been removed, active is false, so a completed load never shows
            // Retry.
            if (active(token)) {
                mark("timeout");
                retry.setVisibility(VISIBLE);
            }
        }, 25000);
    }

    private boolean active(int token) {
        // Being removed from host ends every attempt, not only a newer generation.
        return token == generation && isAttachedToWindow() && getParent() == host;
    }

    private void check(int token) {
        if (!active(token)) return;
        String url = web.getUrl();
        // The URL is null before the first navigation; polling continues until it matches the
        // entry origin.
        if (url == null || !NavigationPolicy.sameOrigin(entry, url)) {
            postDelayed(() -> check(token), 200);
            return;
        }
        web.evaluateJavascript(PROBE, result -> {
            if (!active(token)) return;
            try {
                JSONArray sample = new JSONArray(result);
                if (!sampled && sample.optLong(1) > 0) {
                    sampled = true;
                    mark("documentResponse observed; navigationTTFB=" + sample.optLong(1) + "ms");
                }
                if (sample.optBoolean(0)) {
                    String metrics = " ttfb=" + sample.optLong(1) +
                            " responseEnd=" + sample.optLong(2) +
                            " firstContentfulPaint=" + sample.optLong(3) +
                            " settingsReady=" + sample.optLong(4) +
                            " localeReady=" + sample.optLong(5);
                    // The token doubles as request id; onComplete fires once content current at
                    // this point has been drawn, which keeps the splash up until the page is
                    // actually on screen.
                    web.postVisualStateCallback(token, new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long requestId) {
                            if (!active(token)) return;
                            mark("homepageVisible attemptMs=" + (SystemClock.elapsedRealtime() - attempt) + metrics);
                            host.removeView(Kis1Startup.this);
                        }
                    });
                    // Skips the re-poll below, leaving the visual state callback to finish the
                    // attempt.
                    return;
                }
            } catch (JSONException ignored) {
                // Keep the startup splash visible if the page is not queryable yet.
            }
            // Reached when chrome is not visible yet or the result could not be parsed.
            postDelayed(() -> check(token), 200);
        });
    }

    private static final class Artwork extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Drawable backgroundArt;
        private final Drawable logo;
        private final RectF track = new RectF();

        Artwork(Activity activity) {
            super(activity);
            backgroundArt = activity.getDrawable(R.drawable.kis1_startup_bg);
            logo = activity.getDrawable(R.drawable.kis1_startup_logo);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            backgroundArt.setBounds(0, 0, width, height);
            backgroundArt.draw(canvas);

            // Fits an 852 by 1846 design frame, e.g. 1080 by 2340 gives about 1.27; landscape
            // enlarges it by 1.25.
            float scale = Math.min(width / 852f, height / 1846f);
            boolean horizontal = width > height;
            if (horizontal) scale *= 1.25f;
            int half = Math.round(196 * scale);
            // Keeps the logo's intrinsic aspect ratio for a half-width of 196 design units.
            int halfHeight = Math.round(half * logo.getIntrinsicHeight() / (float) logo.getIntrinsicWidth());
            float centerY = height / 2f;
            if (horizontal) centerY -= (109 * scale - halfHeight) / 2f;
            int logoY = Math.round(centerY - 36 * scale);
            logo.setBounds(width / 2 - half, logoY - halfHeight, width / 2 + half, logoY + halfHeight);
            logo.draw(canvas);

            float trackY = centerY + 138 * scale;
            float trackWidth = 161 * scale;
            float trackHeight = 7 * scale;
            track.set(width / 2f - trackWidth, trackY - trackHeight,
                    width / 2f + trackWidth, trackY + trackHeight);
            paint.setColor(0xFF38332A);
            canvas.drawRoundRect(track, trackHeight, trackHeight, paint);

            // A cosine over an 1800 ms cycle moves loop 0 to 1 and back: 0 ms gives 0, 900 ms
            // gives 1; at 1 the fill spans 204 plus 118, which is the track's full 322 width.
            long elapsed = SystemClock.uptimeMillis() % 1800;
            double phase = Math.PI * elapsed / 900;
            float loop = (float) (0.5 - Math.cos(phase) * 0.5);
            float fillWidth = 118 * scale;
            float fillX = track.left + 204 * scale * loop;
            paint.setColor(0xFFFFB800);
            canvas.drawRoundRect(fillX, track.top, fillX + fillWidth, track.bottom,
                    trackHeight, trackHeight, paint);
            // Requests another frame every draw, so the bar animates as long as the view is drawn.
            postInvalidateOnAnimation();
        }
    }
}
