/*
 * Stand-in for the WebView provider's part of WebChromeClient.FileChooserParams.parseResult. On a
 * phone the provider turns a picker's result into the URIs handed to the page; under Robolectric
 * the provider is absent and the call throws. This shadow does that work: RESULT_OK with data gives
 * the data's URI, or each clip item's URI, and anything else gives null. robolectric.properties
 * registers it for every test and for the start.
 */
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getData() != null) return new Uri[] { data.getData() };
        ClipData clip = data.getClipData();
        if (clip == null) return null;
        Uri[] files = new Uri[clip.getItemCount()];
        for (int i = 0; i < files.length; i++) files[i] = clip.getItemAt(i).getUri();
        return files;
    }
}
