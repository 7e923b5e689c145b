package com.pelrofen.customer;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The views that MainActivity builds, found in its content tree: the WebView and the panel. */
final class Screen {
    final WebView web;
    final LinearLayout panel;
    final TextView status;
    final Button retry;

    Screen(Activity activity) {
        ViewGroup viewport = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) viewport.getChildAt(0);
        panel = (LinearLayout) viewport.getChildAt(1);
        status = (TextView) panel.getChildAt(1);
        retry = (Button) panel.getChildAt(2);
    }
}
