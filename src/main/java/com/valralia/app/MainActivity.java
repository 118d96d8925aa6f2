/*
 * Starts the Capacitor bridge on a downloaded web bundle when one is ready, and later swaps to a
 * newer bundle while running if the page agrees. Before super.onCreate it asks WebUpdates for a
 * launch release and points the bridge builder at that release's folder. A page listener reports
 * the first visible page as a successful boot. Once the bridge exists, it registers the ready
 * callback, starts the background checks, re-checks on resume and stops the worker on destroy.
 */
package com.valralia.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;
import com.getcapacitor.WebViewListener;

import java.io.File;

public class MainActivity extends BridgeActivity {
    private WebUpdates updates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        updates = new WebUpdates(this);
        File pending = updates.selectAtLaunch();
        if (pending != null) {
            bridgeBuilder.setServerPath(new ServerPath(
                ServerPath.PathType.BASE_PATH, pending.getAbsolutePath()
            ));
        }
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Only pages from the web app's own origin count as a successful boot, so another
                // page becoming visible does not clear the booting mark.
                if (url.startsWith("https://webapp.example/")) {
                    updates.committed();
                }
            }
        });
        // The server path and listener are set on bridgeBuilder above because this call builds the
        // bridge from those settings.
        super.onCreate(savedInstanceState);
        // The ready callback runs on the update worker thread, so it is moved to the UI thread
        // before the WebView is used.
        updates.onReady(() -> runOnUiThread(this::applyWhenIdle));
        updates.start();
    }

    private void applyWhenIdle() {
        // The callback can arrive after the activity is closing or after a pending release was
        // already applied.
        if (isFinishing() || isDestroyed() || bridge == null || !updates.hasPending()) {
            return;
        }
        // The web app decides whether switching bundles now is safe.
        bridge.getWebView().evaluateJavascript(
            "Boolean(window.ojudeCanApplyAndroidUpdate && window.ojudeCanApplyAndroidUpdate())",
            result -> {
                // The result is the JSON text of the evaluated expression, and Boolean() makes it
                // "true" or "false". State is checked again because time passes before the
                // callback runs.
                if ("true".equals(result) && updates.hasPending() && !isFinishing() && !isDestroyed()) {
                    // This marks the version as booting. The page listener then records it as
                    // active once the new bundle shows a page.
                    File replacement = updates.selectPending();
                    if (replacement != null) {
                        bridge.setServerBasePath(replacement.getAbsolutePath());
                        Toast.makeText(this, "Ojúde has been updated", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against a resume on which onCreate did not set updates.
        if (updates != null) {
            updates.foreground();
        }
    }

    @Override
    public void onDestroy() {
        if (updates != null) {
            updates.stop();
        }
        super.onDestroy();
    }
}
