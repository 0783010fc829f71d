/*
 * Shows a remote web app inside a Capacitor bridge activity by hiding the bridge's own WebView and
 * stacking self-managed WebViews in a FrameLayout. onCreate reads the entry URL, external schemes,
 * external hosts and bar color from the remote-shell.json asset, and finishes the activity if any
 * of them is missing or invalid. The list of windows keeps the primary WebView at index 0 and
 * appends popups, and the last entry counts as the current window for back navigation. Link
 * handling goes through navigate, which asks NavigationPolicy and hands outside targets to
 * openExternal. File chooser and media permission requests each keep one pending callback in
 * fields that are cleared once that request is answered.
 */
package com.lorsazo.apkshell;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

	/**
	 * Set from the config "url" and used as the reference origin for every same-origin check.
	 */
	private String entryUrl;
	/**
	 * Starts as a no-op, so onNewIntent does nothing until configurePrimaryWindow replaces it with
	 * Kis1Adjust::onIntent.
	 */
	private Consumer<Intent> tenantIntentHandler = intent -> { };
	private final Set<String> externalSchemes = new HashSet<>();
	/**
	 * Hosts are matched against the URL host after lowercasing it with Locale.ROOT, so a config
	 * entry with uppercase letters never matches.
	 */
	private final Set<String> externalHosts = new HashSet<>();
	/**
	 * Index 0 is the primary window from onCreate; popups follow in creation order.
	 */
	private final List<WebView> windows = new ArrayList<>();
	private FrameLayout content;
	private View fullScreenView;
	private CustomViewCallback fullScreenCallback;
	/**
	 * Pending chooser callback and its params; completeFile answers the callback and clears both
	 * fields.
	 */
	private ValueCallback<Uri[]> fileCallback;
	private FileChooserParams fileParams;
	/**
	 * Target of the camera capture for the current picker, reset on every launchPicker call.
	 */
	private Uri cameraUri;
	private File cameraFile;
	/**
	 * At most one WebView media request waits for runtime permissions; new requests are denied
	 * while this is set.
	 */
	private PermissionRequest mediaRequest;

	/**
	 * Called only for the primary window, after it is created and before it loads anything.
	 */
	private void configurePrimaryWindow(WebView view) {
		Kis1Adjust adjust = new Kis1Adjust(this, entryUrl);
		adjust.install(view);
		tenantIntentHandler = adjust::onIntent;
	}

	/**
	 * A cancelled picker leaves uris null, and completeFile(null) tells the WebView that nothing
	 * was chosen.
	 */
	private final ActivityResultLauncher<Intent> filePicker = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				Uri[] uris = null;
				if (result.getResultCode() == Activity.RESULT_OK) {
					uris = FileChooserParams.parseResult(result.getResultCode(), result.getData());
					// The camera app returns no data, so the temp file is used only when it has
					// bytes; the file createTempFile made stays empty if no photo was taken.
					if (uris == null && cameraFile != null && cameraFile.length() > 0) {
						uris = new Uri[]{cameraUri};
					}
				}
				completeFile(uris);
			});

	/**
	 * The grant result becomes allowCamera, so a refusal still opens the document picker, only
	 * without the camera option.
	 */
	private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			granted -> launchPicker(granted));

	/**
	 * The results map is ignored, and each requested resource is checked again; for example, if
	 * video and audio were asked for but only CAMERA is held, only RESOURCE_VIDEO_CAPTURE is
	 * granted.
	 */
	private final ActivityResultLauncher<String[]> mediaPermissions = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(),
			results -> {
				if (mediaRequest == null) return;
				List<String> granted = new ArrayList<>();
				for (String resource : mediaRequest.getResources()) {
					String permission = permissionFor(resource);
					if (permission != null && ContextCompat.checkSelfPermission(this, permission)
							== PackageManager.PERMISSION_GRANTED) {
						granted.add(resource);
					}
				}
				if (granted.isEmpty()) mediaRequest.deny();
				else mediaRequest.grant(granted.toArray(new String[0]));
				// Clearing the field lets the next onPermissionRequest go ahead instead of being
				// denied.
				mediaRequest = null;
			});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Times taken before and after super.onCreate are passed to Kis1Startup.
		long startedAt = SystemClock.elapsedRealtime();
		super.onCreate(savedInstanceState);
		long createdAt = SystemClock.elapsedRealtime();

		JSONObject config;
		// A missing asset or malformed JSON finishes the activity before any view is built.
		try (InputStream input = getAssets().open("remote-shell.json")) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
				output.write(buffer, 0, read);
			}
			config = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
		} catch (Exception error) {
			finish();
			return;
		}

		final int themeColor;
		try {
			entryUrl = config.getString("url");
			// Rejects any URL that NavigationPolicy does not accept as web navigation, and any
			// about: URL.
			if (!NavigationPolicy.webNavigation(entryUrl) || entryUrl.startsWith("about:")) {
				throw new IllegalArgumentException("Invalid entry URL");
			}
			JSONArray schemes = config.getJSONArray("externalSchemes");
			for (int index = 0; index < schemes.length(); index++) {
				externalSchemes.add(schemes.getString(index));
			}
			JSONArray hosts = config.getJSONArray("externalHosts");
			for (int index = 0; index < hosts.length(); index++) {
				externalHosts.add(hosts.getString(index));
			}
			// Missing keys, non-array values and unparseable colors all throw, and the activity
			// finishes.
			themeColor = Color.parseColor(config.getString("systemBarColor"));
		} catch (Exception error) {
			finish();
			return;
		}

		if (getSupportActionBar() != null) getSupportActionBar().hide();
		// The bridge WebView is hidden, and content is laid over it with addContentView.
		bridge.getWebView().setVisibility(View.GONE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		content = new FrameLayout(this);
		content.setBackgroundColor(themeColor);
		paintSystemBars(themeColor);
		addContentView(content, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// Pads content by the system bars, display cutout and keyboard so the WebViews stay clear
		// of them; returning CONSUMED keeps children from applying the same insets again.
		ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
			Insets padding = insets.getInsets(WindowInsetsCompat.Type.systemBars()
					| WindowInsetsCompat.Type.displayCutout()
					| WindowInsetsCompat.Type.ime());
			view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		ViewCompat.requestApplyInsets(content);
		WebView.setWebContentsDebuggingEnabled(false);
		// Created before configurePrimaryWindow so it is windows[0], which every index-0 check
		// relies on.
		WebView primaryWindow = createWindow();
		configurePrimaryWindow(primaryWindow);
		// The launch intent is handed over only after Kis1Adjust has been installed.
		tenantIntentHandler.accept(getIntent());
		new Kis1Startup(this, content, primaryWindow, entryUrl, startedAt, createdAt).show();
		Bundle windowState = savedInstanceState == null ? null
				: savedInstanceState.getBundle("remoteWindow");
		// restoreState returns null when it fails, and the entry URL is then loaded fresh.
		if (windowState == null || primaryWindow.restoreState(windowState) == null) {
			primaryWindow.loadUrl(entryUrl);
		}
		// Back first leaves fullscreen, then goes back in the top window's history, then closes a
		// popup, and finishes only on the bare primary window.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (fullScreenView != null) {
					hideFullScreen();
					return;
				}

				WebView current = windows.get(windows.size() - 1);
				if (current.canGoBack()) {
					current.goBack();
				} else if (windows.size() > 1) {
					closeWindow(current);
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * Bar colors are set only below VANILLA_ICE_CREAM; on later versions the themed content
	 * background shows through the inset padding. From Q on, contrast enforcement is turned off so
	 * no scrim is drawn over the chosen color.
	 */
	private void paintSystemBars(int color) {
		Window window = getWindow();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
			window.setNavigationBarColor(color);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			window.setStatusBarContrastEnforced(false);
			window.setNavigationBarContrastEnforced(false);
		}
	}

	/**
	 * Builds one WebView with its clients, appends it to windows and adds it last to content, so
	 * each popup draws above the windows before it.
	 */
	private WebView createWindow() {
		WebView view = new WebView(this);
		WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// File and content access is turned off, and mixed content is never loaded.
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
		view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageCommitVisible(WebView committedView, String url) {
				installPullRefresh(committedView, url);
			}

			@Override
			public void onReceivedError(WebView errorView, WebResourceRequest request,
					android.webkit.WebResourceError error) {
				// Only a main-frame failure on the primary window stops the refresh indicator.
				if (request.isForMainFrame() && windows.indexOf(errorView) == 0) {
					PullRefresh.finished(errorView);
				}
			}

			@Override
			public void onReceivedHttpError(WebView errorView, WebResourceRequest request,
					WebResourceResponse response) {
				if (request.isForMainFrame() && windows.indexOf(errorView) == 0) {
					PullRefresh.finished(errorView);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView currentView,
					WebResourceRequest request) {
				// Both overloads go through navigate; the deprecated one treats every URL as
				// main-frame.
				return navigate(currentView, request.getUrl().toString(),
						request.isForMainFrame());
			}

			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView currentView, String url) {
				return navigate(currentView, url, true);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView currentView,
					WebResourceRequest request) {
				// Local file and content URIs are answered with an empty body.
				String scheme = request.getUrl().getScheme();
				if ("file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)) {
					return new WebResourceResponse("text/plain", "UTF-8",
							new ByteArrayInputStream(new byte[0]));
				}
				return null;
			}

			@Override
			public void onPageFinished(WebView pageView, String url) {
				if (windows.indexOf(pageView) == 0) {
					PullRefresh.finished(pageView);
				}
				// closeWindow ignores the primary window, so this only closes popups.
				if (NavigationPolicy.closesChild(entryUrl, url, windows.indexOf(pageView) > 0)) {
					closeWindow(pageView);
				}
				if (windows.indexOf(pageView) == 0
						&& NavigationPolicy.sameOrigin(entryUrl, url)) {
					PullRefresh.install(pageView);
					PullRefresh.enabled(pageView,
							windows.size() == 1 && fullScreenView == null);
				}
				// Flushed after each page so cookies persist even if the process is killed.
				CookieManager.getInstance().flush();
			}
		});
		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView progressView, int progress) {
				// Reaching 100% progress is a second chance to set up pull-to-refresh, next to
				// onPageCommitVisible.
				if (progress == 100) {
					installPullRefresh(progressView, progressView.getUrl());
				}
			}

			@Override
			public boolean onCreateWindow(WebView parent, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {
				// Refresh stays off while a popup exists; the sent message makes the WebView load
				// the popup into the child.
				PullRefresh.enabled(windows.get(0), false);
				WebView child = createWindow();
				((WebViewTransport) resultMsg.obj).setWebView(child);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public void onCloseWindow(WebView window) {
				closeWindow(window);
			}

			@Override
			public boolean onShowFileChooser(WebView currentView,
					ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
				// Answers any earlier chooser with null first, so its callback is not left
				// waiting.
				completeFile(null);
				fileCallback = filePathCallback;
				fileParams = params;
				boolean image = acceptsImages(params);
				if (image && ContextCompat.checkSelfPermission(MainActivity.this,
						Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					cameraPermission.launch(Manifest.permission.CAMERA);
				} else {
					launchPicker(image);
				}
				// Returning true means the activity now owns filePathCallback and must answer it.
				return true;
			}

			@Override
			public void onPermissionRequest(PermissionRequest request) {
				// Denies requests from origins other than the entry URL's, and any request made
				// while another is pending.
				runOnUiThread(() -> {
					if (!NavigationPolicy.sameOrigin(entryUrl, request.getOrigin().toString())
							|| mediaRequest != null) {
						request.deny();
						return;
					}
					List<String> permissions = new ArrayList<>();
					for (String resource : request.getResources()) {
						String permission = permissionFor(resource);
						if (permission != null) permissions.add(permission);
					}
					// Resources other than camera or microphone map to no permission, so a request
					// made only of those is denied.
					if (permissions.isEmpty()) {
						request.deny();
						return;
					}
					mediaRequest = request;
					mediaPermissions.launch(permissions.toArray(new String[0]));
				});
			}

			@Override
			public void onPermissionRequestCanceled(PermissionRequest request) {
				// A cancelled request is cleared so later requests are not denied as duplicates.
				if (mediaRequest == request) mediaRequest = null;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Geolocation is always refused, and the refusal is not retained.
				callback.invoke(origin, false, false);
			}

			@Override
			public boolean onJsAlert(WebView currentView, String url, String message,
					JsResult result) {
				// OK confirms, and dismissing the dialog cancels, so the page's alert call always
				// returns.
				new android.app.AlertDialog.Builder(MainActivity.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
						.setOnCancelListener(dialog -> result.cancel())
						.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView currentView, String url, String message,
					JsResult result) {
				new android.app.AlertDialog.Builder(MainActivity.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
						.setNegativeButton(android.R.string.cancel,
								(dialog, which) -> result.cancel())
						.setOnCancelListener(dialog -> result.cancel())
						.show();
				return true;
			}

			@Override
			public void onShowCustomView(View customView, CustomViewCallback callback) {
				// Only one fullscreen view is kept; a second one is dismissed at once.
				if (fullScreenView != null) {
					callback.onCustomViewHidden();
					return;
				}
				PullRefresh.enabled(windows.get(0), false);
				fullScreenView = customView;
				fullScreenCallback = callback;
				content.addView(customView, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			@Override
			public void onHideCustomView() {
				hideFullScreen();
			}
		});
		// Only http and https downloads are handed to an outside app; other schemes are ignored.
		view.setDownloadListener((url, userAgent, contentDisposition, mimeType,
				contentLength) -> {
			if (url.startsWith("https://") || url.startsWith("http://")) openExternal(url);
		});
		windows.add(view);
		content.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return view;
	}

	/**
	 * Requires the view to be the primary window, and both the reported URL and the view's current
	 * URL to share the entry origin.
	 */
	private void installPullRefresh(WebView pageView, String url) {
		if (url == null || windows.indexOf(pageView) != 0
				|| !NavigationPolicy.sameOrigin(entryUrl, url)
				|| !NavigationPolicy.sameOrigin(entryUrl, pageView.getUrl())) {
			return;
		}
		PullRefresh.install(pageView);
		PullRefresh.enabled(pageView, windows.size() == 1 && fullScreenView == null);
	}

	/**
	 * Returns true to stop the WebView from loading. Non-web URLs are always blocked and opened
	 * outside only for allowed schemes in the main frame. Web URLs load unless, in the main frame,
	 * their lowercased host is in externalHosts and their origin differs from the entry's; for
	 * example, such a link is opened outside, and a popup that followed it is closed.
	 */
	private boolean navigate(WebView currentView, String url, boolean mainFrame) {
		if (mainFrame && NavigationPolicy.closesChild(entryUrl, url, windows.indexOf(currentView) > 0)) {
			closeWindow(currentView);
			return true;
		}

		if (NavigationPolicy.webNavigation(url)) {
			Uri uri = Uri.parse(url);
			if (mainFrame && uri.getHost() != null
					&& externalHosts.contains(uri.getHost().toLowerCase(Locale.ROOT))
					&& !NavigationPolicy.sameOrigin(entryUrl, url)) {
				openExternal(url);
				if (windows.indexOf(currentView) > 0) closeWindow(currentView);
				return true;
			}
			return false;
		}

		if (mainFrame && NavigationPolicy.externalScheme(url, externalSchemes)) {
			openExternal(url);
		}
		return true;
	}

	/**
	 * Every intent gets the BROWSABLE category. An intent: URL is used only if its data URI passes
	 * externalScheme, and its explicit component, selector and flags are dropped.
	 */
	private void openExternal(String url) {
		try {
			Intent intent;
			if (url.startsWith("intent:")) {
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				String nestedUrl = intent.getDataString();
				if (nestedUrl == null
						|| !NavigationPolicy.externalScheme(nestedUrl, externalSchemes)) {
					return;
				}
				intent.setComponent(null);
				intent.setSelector(null);
				intent.setFlags(0);
				intent.setAction(Intent.ACTION_VIEW);
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(intent);
		} catch (Exception error) {
			// When parsing or launching fails, an intent: URL may still open its
			// browser_fallback_url, but only if that is https and counts as web navigation.
			try {
				if (url.startsWith("intent:")) {
					String fallback = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
							.getStringExtra("browser_fallback_url");
					if (fallback != null && fallback.startsWith("https://")
							&& NavigationPolicy.webNavigation(fallback)) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback))
								.addCategory(Intent.CATEGORY_BROWSABLE));
					}
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Does nothing for the primary window or an unknown one. The view is detached and the refresh
	 * state updated before it is stopped and destroyed.
	 */
	private void closeWindow(WebView window) {
		if (windows.indexOf(window) <= 0) return;

		content.removeView(window);
		windows.remove(window);
		PullRefresh.enabled(windows.get(0), windows.size() == 1 && fullScreenView == null);
		window.stopLoading();
		window.destroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it.
		setIntent(intent);
		tenantIntentHandler.accept(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the primary window's history is saved, so popups are not restored.
		if (!windows.isEmpty()) {
			Bundle state = new Bundle();
			windows.get(0).saveState(state);
			outState.putBundle("remoteWindow", state);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// Pauses every window and flushes cookies before the activity pauses.
		for (WebView window : windows) window.onPause();
		CookieManager.getInstance().flush();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		for (WebView window : windows) window.onResume();
	}

	@Override
	public void onDestroy() {
		// Answers the pending chooser with null and denies the pending media request, so the pages
		// are not left waiting.
		completeFile(null);
		if (mediaRequest != null) mediaRequest.deny();
		for (WebView window : windows) {
			window.stopLoading();
			window.destroy();
		}
		windows.clear();
		super.onDestroy();
	}

	/**
	 * Returns null for any resource other than video or audio capture.
	 */
	private static String permissionFor(String resource) {
		if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
			return Manifest.permission.CAMERA;
		}
		if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
			return Manifest.permission.RECORD_AUDIO;
		}
		return null;
	}

	/**
	 * An accept list with only extensions, such as ".jpg", has no "image/" entry, so the camera is
	 * not offered.
	 */
	private static boolean acceptsImages(FileChooserParams params) {
		for (String type : params.getAcceptTypes()) {
			if (type.startsWith("image/")) return true;
		}
		return false;
	}

	private void launchPicker(boolean allowCamera) {
		// The chooser may already have been answered, for example after onDestroy.
		if (fileCallback == null) return;

		try {
			Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
					.addCategory(Intent.CATEGORY_OPENABLE);
			String[] types = Arrays.stream(fileParams.getAcceptTypes())
					.filter(type -> type.contains("/"))
					.toArray(String[]::new);
			picker.setType(types.length == 1 ? types[0] : "*/*");
			if (types.length > 1) picker.putExtra(Intent.EXTRA_MIME_TYPES, types);
			picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
					fileParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);

			Intent chooser = Intent.createChooser(picker, null);
			// Cleared so a result cannot pick up a photo file from an earlier picker.
			cameraUri = null;
			cameraFile = null;
			if (allowCamera && acceptsImages(fileParams)) {
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (camera.resolveActivity(getPackageManager()) != null) {
					File folder = new File(getCacheDir(), "apk-uploads");
					if (!folder.isDirectory() && !folder.mkdirs()) {
						throw new IOException("Cannot create upload cache");
					}
					// The photo goes to a temp JPEG in cache/apk-uploads, shared with the camera
					// app through the FileProvider named after the package.
					cameraFile = File.createTempFile("apk-upload-", ".jpg", folder);
					cameraUri = FileProvider.getUriForFile(this,
							getPackageName() + ".fileprovider", cameraFile);
					camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
					camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
				}
			}
			filePicker.launch(chooser);
		} catch (Exception error) {
			// Any failure while building or launching answers the callback with null.
			completeFile(null);
		}
	}

	private void completeFile(Uri[] result) {
		// Each callback is answered at most once, because the fields are cleared right after.
		if (fileCallback != null) fileCallback.onReceiveValue(result);
		fileCallback = null;
		fileParams = null;
	}

	private void hideFullScreen() {
		if (fullScreenView == null) return;

		content.removeView(fullScreenView);
		fullScreenView = null;
		// Refresh comes back only when the primary window is the only one left.
		PullRefresh.enabled(windows.get(0), windows.size() == 1);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		fullScreenCallback.onCustomViewHidden();
		fullScreenCallback = null;
	}
}
