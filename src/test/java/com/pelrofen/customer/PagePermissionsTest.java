package com.pelrofen.customer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PagePermissionsTest {
    static final String ORIGIN = "https://customer.care-portal.example/";
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final Screen screen = new Screen(activity);
    final WebChromeClient chrome = shadowOf(screen.web).getWebChromeClient();
    final List<Object> answers = new ArrayList<>();
    final ValueCallback<Uri[]> files = answers::add;
    final GeolocationPermissions.Callback location = (origin, allow, retain) -> answers.add(allow + "," + retain);

    final class Media extends PermissionRequest {
        final String[] resources;
        Media(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answers.add("grant"); }
        @Override public void deny() { answers.add("deny"); }
    }

    final WebChromeClient.FileChooserParams chooser = new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    };

    Object pick(int result, Intent data) {
        answers.clear();
        chrome.onShowFileChooser(screen.web, files, chooser);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(40, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, result, data);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /** Answers Android's permission screen, which the activity started, once these are granted. */
    void answerPermissions(String... granted) {
        shadowOf(activity.getApplication()).grantPermissions(granted);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
    }

    @Test public void picksReachThePageOnlyAsContentFromTheCustomerSite() {
        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");
        Intent both = new Intent();
        both.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(a)));
        both.getClipData().addItem(new ClipData.Item(b));
        assertArrayEquals(new Uri[] {a, b}, (Uri[]) pick(Activity.RESULT_OK, both));
        assertNull(pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.pdf"))));
        assertNull(pick(Activity.RESULT_CANCELED, null));
        answers.clear();
        chrome.onShowFileChooser(screen.web, files, chooser);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        screen.web.loadUrl("https://news.example/");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(a));
        chrome.onShowFileChooser(screen.web, files, chooser);
        assertEquals(Arrays.asList(null, null), answers);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void cameraAndMicrophoneAreAllOrNothing() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        chrome.onPermissionRequest(new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        chrome.onPermissionRequest(new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        chrome.onPermissionRequest(new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertArrayEquals(new String[] {RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions();
        chrome.onPermissionRequest(new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        answerPermissions(RECORD_AUDIO);
        assertEquals(List.of("grant", "deny", "deny", "grant"), answers);
    }

    @Test public void locationFollowsCoarseLocationOnTheCustomerSite() {
        chrome.onGeolocationPermissionsShowPrompt(ORIGIN, location);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(ORIGIN, location);
        screen.web.loadUrl("https://news.example/");
        chrome.onGeolocationPermissionsShowPrompt(ORIGIN, location);
        assertEquals(List.of("true,false", "true,false", "false,false"), answers);
    }

    @Test public void destroyAnswersWhatIsStillPending() {
        chrome.onShowFileChooser(screen.web, files, chooser);
        chrome.onPermissionRequest(new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        controller.pause().stop().destroy();
        // A media request and a location prompt are never pending together: another activity holds one.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(new Screen(other.get()).web).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt(ORIGIN, location);
        other.pause().stop().destroy();
        assertEquals(Arrays.asList(null, "deny", "false,false"), answers);
    }
}
