package com.pelrofen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    static final String HOME = "https://customer.care-portal.example/#/pages/home/index";
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final Screen screen = new Screen(activity);
    final WebViewClient client = shadowOf(screen.web).getWebViewClient();

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    void assertPanel(String text, int retry) {
        assertEquals(View.VISIBLE, screen.panel.getVisibility());
        assertEquals(text, screen.status.getText().toString());
        assertEquals(retry, screen.retry.getVisibility());
    }

    @Test public void launchLoadsHomeUnderThePanelUntilTheFirstPageShows() {
        assertPanel("正在打开小愈未来…", View.GONE);
        assertEquals(HOME, shadowOf(screen.web).getLastLoadedUrl());
        client.onPageCommitVisible(screen.web, HOME);
        assertEquals(View.GONE, screen.panel.getVisibility());
        assertTrue(shadowOf(screen.web).wasClearHistoryCalled());
        // Only the first visible page clears the history.
        shadowOf(screen.web).pushEntryToHistory(HOME + "?a");
        shadowOf(screen.web).pushEntryToHistory(HOME + "?b");
        client.onPageCommitVisible(screen.web, HOME + "?b");
        assertTrue(screen.web.canGoBack());
    }

    @Test public void timeoutShowsRetryWhichOpensHomeAgainAndOutrunsTheOldTimer() {
        idle(10);
        assertPanel("正在打开小愈未来…", View.GONE);
        client.onReceivedError(screen.web, request(HOME, true, false), null);
        assertPanel("无法打开小愈未来，请检查网络", View.VISIBLE);
        idle(5);
        assertPanel("无法打开小愈未来，请检查网络", View.VISIBLE);
        screen.retry.performClick();
        assertPanel("正在打开小愈未来…", View.GONE);
        assertEquals(1, shadowOf(screen.web).getReloadInvocations());
        idle(10);
        assertPanel("正在打开小愈未来…", View.GONE);
        idle(5);
        assertPanel("连接时间较长，请检查网络后重试", View.VISIBLE);
    }

    @Test public void mainFrameAndCustomerCertificateErrorsShowTheirMessages() {
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        SslCertificate certificate = new SslCertificate("to", "by", "from", "until");
        client.onReceivedError(screen.web, request(HOME, false, false), null);
        client.onReceivedHttpError(screen.web, request(HOME, false, false), null);
        client.onReceivedSslError(screen.web, handler,
                new SslError(SslError.SSL_UNTRUSTED, certificate, "https://cdn.example/a.js"));
        assertTrue(cancelled[0]);
        assertPanel("正在打开小愈未来…", View.GONE);
        client.onReceivedHttpError(screen.web, request(HOME, true, false), null);
        assertPanel("小愈未来暂时不可用，请稍后重试", View.VISIBLE);
        client.onReceivedSslError(screen.web, handler,
                new SslError(SslError.SSL_EXPIRED, certificate, HOME));
        assertPanel("连接校验失败，请检查系统时间后重试", View.VISIBLE);
    }

    @Test public void navigationStaysOnTheCustomerOrigin() {
        assertFalse(client.shouldOverrideUrlLoading(screen.web, request(HOME + "?x", true, false)));
        assertFalse(client.shouldOverrideUrlLoading(screen.web, request("https://ads.example/", false, true)));
        for (String browsed : new String[] {"https://wx.tenpay.com/pay", "https://qr.alipay.com/x",
                "https://openapi.alipay.com/gateway.do?x=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(screen.web, request(browsed, true, false)));
            Intent browsing = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browsing.getAction());
            assertTrue(browsing.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(browsed, browsing.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(screen.web, request("https://news.example/", true, true)));
        assertEquals("https://news.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(screen.web,
                request("https://openapi.alipay.com/other", true, false)));
        for (String blocked : new String[] {"http://news.example/", "https://me@news.example/",
                "https://news.example:8443/"}) {
            assertTrue(client.shouldOverrideUrlLoading(screen.web, request(blocked, true, true)));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        client.onPageStarted(screen.web, "https://news.example/", null);
        assertPanel("无法在应用中打开此页面", View.VISIBLE);
    }

    @Test public void backGoesBackInThePageThenLeaves() {
        shadowOf(screen.web).pushEntryToHistory(HOME);
        shadowOf(screen.web).pushEntryToHistory(HOME + "?next");
        activity.onBackPressed();
        assertEquals(1, shadowOf(screen.web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void lifecycleReachesTheWebView() {
        assertTrue(shadowOf(screen.web).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(screen.web).wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadowOf(screen.web).wasDestroyCalled());
    }
}
