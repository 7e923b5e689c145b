/*
 * Hosts one WebView that shows the customer portal and keeps it on a single HTTPS origin, with a
 * full-screen feedback panel layered above it for loading, timeout and error states. onCreate
 * builds the container, the WebView and the panel in that order, then opens the home page and
 * passes the launch action to the updater. CustomerNavigation decides which main-frame URLs may
 * load, hides the panel once a customer page commits, and turns failures into retryable errors.
 * CustomerPermissions connects page requests for files, camera, microphone and location to Android
 * dialogs. It keeps each pending callback in a field until onActivityResult or
 * onRequestPermissionsResult settles it, and onDestroy settles any that are still open.
 */
package com.pelrofen.customer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.android.update.AppUpdate;

import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends Activity {
    private static final String HOME = "https://customer.care-portal.example/#/pages/home/index",
            HOST = "customer.care-portal.example", CHECK_UPDATE = "com.pelrofen.customer.action.CHECK_UPDATE",
            UPDATES = "https://files.care-portal.example/healthcare-assets/software/customer-android/";
    private static final int BACKGROUND = Color.rgb(245, 244, 251), TEXT = Color.rgb(35, 28, 63),
            PICK_FILE = 40, MEDIA_PERMISSION = 41, LOCATION_PERMISSION = 42;
    private FrameLayout viewport;
    private WebView web;
    private LinearLayout feedback;
    private ProgressBar spinner;
    private TextView status;
    private Button retry;
    /**
     * Pending page callbacks: at most one of each is held at a time, and each must be answered
     * exactly once, by a result handler or by onDestroy.
     */
    private ValueCallback<Uri[]> fileResult;
    private PermissionRequest mediaRequest;
    private GeolocationPermissions.Callback locationRequest;
    private String locationOrigin;
    private AppUpdate updates;
    /**
     * navigationFailed stops onPageCommitVisible from hiding an error panel, and firstPageVisible
     * makes the history clear happen only once per activity.
     */
    private boolean navigationFailed, firstPageVisible;
    /**
     * Incremented on every openHome so a timeout posted by an earlier attempt can tell it has been
     * superseded.
     */
    private int loadingSequence;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        viewport = new FrameLayout(this);
        viewport.setBackgroundColor(BACKGROUND);
        // Each view is wired before the next step uses it: createWeb and addFeedback add children
        // to viewport, and openHome touches both the WebView and the panel, so this order must
        // hold.
        applyInsets(viewport);
        setContentView(viewport);
        updates = new AppUpdate(this, UPDATES, "Xiaoyu-Customer-", getString(R.string.app_name));
        createWeb();
        // Added after the WebView, so the FrameLayout draws the panel on top and it covers the
        // page until a commit hides it.
        addFeedback();
        openHome();
        // The updater receives true only when the launching intent carries the check-update
        // action.
        updates.check(CHECK_UPDATE.equals(getIntent().getAction()));
    }

    private void applyInsets(View view) {
        view.setOnApplyWindowInsetsListener((root, insets) -> {
            // From API 30 the IME inset is included, so the padding also lifts content above the
            // keyboard; older releases use the deprecated system-window getters. The insets are
            // returned unconsumed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets areas = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                root.setPadding(areas.left, areas.top, areas.right, areas.bottom);
            } else {
                root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
    }

    private void createWeb() {
        web = new WebView(this);
        web.setBackgroundColor(BACKGROUND);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // File and content URLs, mixed content, pop-up windows and third-party cookies are all
        // disabled, so the page stays limited to HTTPS loads that pass CustomerNavigation.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new CustomerNavigation());
        web.setWebChromeClient(new CustomerPermissions());
        viewport.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void addFeedback() {
        feedback = new LinearLayout(this);
        feedback.setBackgroundColor(BACKGROUND);
        feedback.setGravity(Gravity.CENTER);
        feedback.setOrientation(LinearLayout.VERTICAL);
        spinner = new ProgressBar(this);
        feedback.addView(spinner, new LinearLayout.LayoutParams(dp(38), dp(38)));
        status = label("正在打开小愈未来…", 16);
        status.setPadding(dp(18), dp(12), dp(18), dp(12));
        feedback.addView(status);
        retry = new Button(this);
        retry.setText("重新加载");
        retry.setOnClickListener(button -> openHome());
        feedback.addView(retry);
        viewport.addView(feedback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void openHome() {
        navigationFailed = false;
        feedback.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        status.setText("正在打开小愈未来…");
        int sequence = ++loadingSequence;
        // A timer for a superseded attempt does nothing. For example, attempt 1 posts a check for
        // sequence 1, Retry makes loadingSequence 2, and the first timer then sees 2 ≠ 1. The
        // visibility test skips the error once a page has already hidden the panel, and the
        // navigationFailed test keeps a specific error that is already showing.
        feedback.postDelayed(() -> {
            if (loadingSequence == sequence && feedback.getVisibility() == View.VISIBLE
                    && !navigationFailed)
                showError("连接时间较长，请检查网络后重试");
        }, 15000);
        // Reload when already on the home URL, because loading the same URL again would add to the
        // history.
        if (HOME.equals(web.getUrl())) web.reload();
        else web.loadUrl(HOME);
    }

    private void showError(String message) {
        navigationFailed = true;
        feedback.setVisibility(View.VISIBLE);
        status.setText(message);
        spinner.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(TEXT);
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding: at density 2.75, dp(38) = round(104.5) = 105.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static boolean https(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && uri.getHost() != null
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private static boolean customerOrigin(Uri uri) {
        return https(uri) && HOST.equals(uri.getHost());
    }

    private boolean onCustomerSite() {
        // Reads the WebView's current URL, so every check that uses it reflects the page showing
        // now, not the page that made a request earlier; it is false after onDestroy nulls web.
        return web != null && web.getUrl() != null &&
                customerOrigin(Uri.parse(web.getUrl()));
    }

    private static boolean paymentGateway(Uri uri) {
        if (!https(uri)) {
            return false;
        }
        String host = uri.getHost();
        // Only these exact hosts match, and the last one only on that exact path; subdomains and
        // other paths are rejected.
        return "wx.tenpay.com".equals(host)
                || "qr.alipay.com".equals(host)
                || ("openapi.alipay.com".equals(host)
                && "/gateway.do".equals(uri.getPath()));
    }

    private void openInBrowser(Uri uri) {
        try {
            Intent browsing = new Intent(Intent.ACTION_VIEW, uri);
            // CATEGORY_BROWSABLE limits the intent to activities that accept links from a browser;
            // if no activity resolves it, a toast replaces the crash.
            browsing.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(browsing);
        } catch (RuntimeException error) {
            Toast.makeText(this, "无法打开链接，请检查浏览器", Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String mediaPermission(String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
            return Manifest.permission.CAMERA;
        }
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
            return Manifest.permission.RECORD_AUDIO;
        }
        // Returns null for any resource other than video or audio capture; callers treat that as
        // unsupported.
        return null;
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code == MEDIA_PERMISSION && mediaRequest != null) {
            PermissionRequest request = mediaRequest;
            mediaRequest = null;
            List<String> granted = new ArrayList<>();
            // Checked again because the page may have navigated while the system dialog was open;
            // off-site, nothing is granted.
            if (onCustomerSite()) {
                for (String resource : request.getResources()) {
                    if (hasPermission(mediaPermission(resource))) granted.add(resource);
                }
            }
            // All or nothing: one resource without its Android permission denies the whole
            // request.
            if (granted.size() == request.getResources().length) request.grant(request.getResources());
            else request.deny();
        } else if (code == LOCATION_PERMISSION && locationRequest != null) {
            GeolocationPermissions.Callback callback = locationRequest;
            String origin = locationOrigin;
            locationRequest = null;
            locationOrigin = null;
            // Retain is false, so the WebView asks again next time instead of remembering the
            // answer.
            callback.invoke(origin, onCustomerSite() &&
                    hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION), false);
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Return from the install-permission screen opened by the updater
        if (code == AppUpdate.INSTALL_PERMISSION) updates.permissionReturned();
        if (code == PICK_FILE && fileResult != null) {
            ValueCallback<Uri[]> callback = fileResult;
            fileResult = null;
            // The selection is used only while the customer site is still showing; a cancelled
            // picker yields null.
            Uri[] files = onCustomerSite()
                    ? WebChromeClient.FileChooserParams.parseResult(result, data) : null;
            if (files != null) {
                for (Uri file : files) {
                    // A single null entry or a non-content URI drops the whole selection, and the
                    // page receives null, which it treats as a cancel.
                    if (file == null || !"content".equals(file.getScheme())) {
                        files = null;
                        break;
                    }
                }
            }
            callback.onReceiveValue(files);
        }
    }

    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override protected void onPause() {
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Pending callbacks are answered with a cancel or denial so the page isn't left waiting,
        // and the WebView is detached before destroy.
        updates.close();
        if (fileResult != null) fileResult.onReceiveValue(null);
        if (mediaRequest != null) mediaRequest.deny();
        if (locationRequest != null) locationRequest.invoke(locationOrigin, false, false);
        viewport.removeView(web);
        web.destroy();
        web = null;
        super.onDestroy();
    }

    private final class CustomerNavigation extends WebViewClient {
        /**
         * Every main-frame navigation away from the customer origin is blocked. It goes to an
         * external browser only when the current page is a customer page and the target is a
         * payment host, or is an HTTPS link the user tapped. Subframes are never intercepted.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) return false;
            Uri destination = request.getUrl();
            if (customerOrigin(destination)) return false;
            if (onCustomerSite() && (paymentGateway(destination) ||
                    request.hasGesture() && https(destination))) openInBrowser(destination);
            return true;
        }

        @Override public void onPageStarted(WebView view, String address, Bitmap icon) {
            // Catches main-frame loads that never pass through shouldOverrideUrlLoading, such as
            // loadUrl calls, and stops any that are not on the customer origin.
            if (!customerOrigin(Uri.parse(address))) {
                view.stopLoading();
                showError("无法在应用中打开此页面");
            } else {
                navigationFailed = false;
            }
        }

        @Override public void onPageCommitVisible(WebView view, String address) {
            if (!navigationFailed && customerOrigin(Uri.parse(address))) {
                if (!firstPageVisible) {
                    firstPageVisible = true;
                    // Clearing history once, at the first visible customer page, means Back there
                    // leaves the activity instead of returning to entries loaded before it.
                    view.clearHistory();
                }
                feedback.setVisibility(View.GONE);
            }
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                              WebResourceError error) {
            if (request.isForMainFrame()) showError("无法打开小愈未来，请检查网络");
        }

        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                  WebResourceResponse response) {
            if (request.isForMainFrame()) showError("小愈未来暂时不可用，请稍后重试");
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                                  SslError error) {
            // Certificate errors are always cancelled. The panel is shown only when the failing
            // URL is on the customer origin, so a failing resource from another host is dropped
            // without a message.
            handler.cancel();
            if (customerOrigin(Uri.parse(error.getUrl()))) {
                showError("连接校验失败，请检查系统时间后重试");
            }
        }
    }

    private final class CustomerPermissions extends WebChromeClient {
        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                   FileChooserParams params) {
            if (!onCustomerSite()) {
                callback.onReceiveValue(null);
                return true;
            }
            // Answers any earlier chooser with null before replacing it, since each callback must
            // get exactly one reply.
            if (fileResult != null) fileResult.onReceiveValue(null);
            fileResult = callback;
            try {
                // Returning true from this method means the activity owns the callback; on
                // failure, fileResult is cleared first so onActivityResult cannot answer a second
                // time.
                startActivityForResult(params.createIntent(), PICK_FILE);
            } catch (RuntimeException error) {
                fileResult = null;
                callback.onReceiveValue(null);
                Toast.makeText(MainActivity.this, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override public void onPermissionRequest(PermissionRequest request) {
            // Only one permission prompt of either kind may be pending, and an empty resource list
            // is denied rather than granted trivially.
            if (!onCustomerSite() || !customerOrigin(request.getOrigin()) ||
                    mediaRequest != null || locationRequest != null ||
                    request.getResources().length == 0) {
                request.deny();
                return;
            }
            List<String> missing = new ArrayList<>();
            for (String resource : request.getResources()) {
                String permission = mediaPermission(resource);
                if (permission == null) {
                    // A single unsupported resource, such as protected media, denies the whole
                    // request.
                    request.deny();
                    return;
                }
                if (!hasPermission(permission)) missing.add(permission);
            }
            // If every needed permission is already held, it is granted at once without a dialog;
            // otherwise the request waits for onRequestPermissionsResult.
            if (missing.isEmpty()) request.grant(request.getResources());
            else {
                mediaRequest = request;
                requestPermissions(missing.toArray(new String[0]), MEDIA_PERMISSION);
            }
        }

        @Override public void onPermissionRequestCanceled(PermissionRequest request) {
            // Only drops the reference; the WebView has already withdrawn the request, so it is
            // not answered.
            if (mediaRequest == request) mediaRequest = null;
        }

        @Override public void onGeolocationPermissionsShowPrompt(String origin,
                                                                  GeolocationPermissions.Callback cb) {
            if (!onCustomerSite() || !customerOrigin(Uri.parse(origin)) ||
                    mediaRequest != null || locationRequest != null) {
                cb.invoke(origin, false, false);
                return;
            }
            // Coarse location is enough to grant; both precisions are requested so the user can
            // choose which one to allow.
            if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                cb.invoke(origin, true, false);
                return;
            }
            locationRequest = cb;
            locationOrigin = origin;
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION);
        }

        @Override public void onGeolocationPermissionsHidePrompt() {
            // Drops the pending callback without invoking it, so a later permission result finds
            // nothing to answer.
            locationRequest = null;
            locationOrigin = null;
        }
    }
}
