/*
 * The start: opens MainActivity in Robolectric the way the launcher does or, given
 * -Daction=com.pelrofen.customer.action.CHECK_UPDATE, the way the 检查更新 shortcut does, lets the
 * main looper run for a few seconds and prints what the screen shows. `mvn test` leaves it out; the
 * README's start command runs it.
 */
package com.pelrofen.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws InterruptedException {
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int step = 0; step < 30; step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Screen screen = new Screen(activity);
        System.out.println("WebView loaded: " + shadowOf(screen.web).getLastLoadedUrl());
        System.out.println("Panel (" + (screen.panel.getVisibility() == View.VISIBLE ? "showing" : "hidden")
                + "): " + screen.status.getText());
        System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Latest dialog: " + (dialog == null ? null : ((TextView)
                dialog.findViewById(android.R.id.message)).getText()));
    }
}
