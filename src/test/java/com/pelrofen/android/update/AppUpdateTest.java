package com.pelrofen.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.pelrofen.customer.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private HttpServer server;
    private String folder;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        index("/apps/", "Xiaoyu-Customer-1.9.2.apk\nXiaoyu-Customer-1.10.0.apk\nXiaoyu-Customer-0.9.apk\nOther-7.0.apk");
        index("/current/", "Xiaoyu-Customer-1.0.0.apk\nXiaoyu-Customer-0.9.9.apk");
        server.start();
        folder = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void index(String path, String files) {
        server.createContext(path, exchange -> {
            byte[] body = ("<html><body><pre>\n" + files + "\n</pre></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After public void stop() {
        server.stop(0);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int step = 0; step < 300 && !done.getAsBoolean(); step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test public void shortcutStartsAManualCheckAndTheLauncherStartAQuietOne() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class,
                new Intent("com.pelrofen.customer.action.CHECK_UPDATE")).setup();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("检查更新失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void newestVersionIsOfferedDownloadedAndInstalledAfterThePermission() throws InterruptedException {
        AppUpdate update = new AppUpdate(activity, folder + "/apps/", "Xiaoyu-Customer-", "小愈未来");
        update.check(false);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("1.10.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(folder + "/apps/Xiaoyu-Customer-1.10.0.apk", shadowOf(request).getUri().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(476, settings.requestCode);

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        update.permissionReturned();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(downloads.getUriForDownloadedFile(0), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test public void noNewerVersionIsToldOnlyToAManualCheck() throws InterruptedException {
        AppUpdate update = new AppUpdate(activity, folder + "/current/", "Xiaoyu-Customer-", "小愈未来");
        update.check(false);
        update.check(true);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
