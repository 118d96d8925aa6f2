/*
 * Stand-in for Capacitor's WebViewListener (the real library can't be built here): told of the
 * bridge's page events.
 */
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageCommitVisible(WebView view, String url) {}
}
