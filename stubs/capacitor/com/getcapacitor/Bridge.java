/*
 * Stand-in for Capacitor's Bridge (the real library can't be built here). It loads the app's
 * origin, https://<hostname>/ from capacitor.config.json in the assets, and answers requests for
 * that origin with the files of the current base path, or of the bundled public/ assets when none
 * is set. Page events go to the listeners; a new base path reloads the page from that folder.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final String appUrl;
    private volatile String basePath;

    private Bridge(Activity activity, ServerPath serverPath, List<WebViewListener> listeners) throws Exception {
        this.activity = activity;
        if (serverPath != null && serverPath.type == ServerPath.PathType.BASE_PATH) basePath = serverPath.path;
        JSONObject server;
        try (InputStream config = activity.getAssets().open("capacitor.config.json")) {
            server = new JSONObject(new String(config.readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("server");
        }
        // A config without server.hostname makes getString throw here, and create turns that into
        // an IllegalStateException; Capacitor itself falls back to localhost as the hostname.
        appUrl = server.optString("androidScheme", "https") + "://" + server.getString("hostname") + "/";
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!url.startsWith(appUrl)) return null;
                String path = url.substring(appUrl.length()).replaceAll("[?#].*", "");
                if (path.isEmpty()) path = "index.html";
                try {
                    InputStream data = basePath == null
                        ? activity.getAssets().open("public/" + path)
                        : new FileInputStream(new File(basePath, path));
                    return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", data);
                } catch (IOException missing) {
                    return null;
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                for (WebViewListener listener : listeners) listener.onPageCommitVisible(view, url);
            }
        });
        webView.loadUrl(appUrl);
    }

    public WebView getWebView() {
        return webView;
    }

    public void setServerBasePath(String path) {
        basePath = path;
        webView.loadUrl(appUrl);
    }

    public static class Builder {
        private final Activity activity;
        private final List<WebViewListener> listeners = new ArrayList<>();
        private ServerPath serverPath;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setServerPath(ServerPath serverPath) {
            this.serverPath = serverPath;
            return this;
        }

        public Builder addWebViewListener(WebViewListener listener) {
            listeners.add(listener);
            return this;
        }

        public Bridge create() {
            try {
                return new Bridge(activity, serverPath, listeners);
            } catch (Exception unreadable) {
                throw new IllegalStateException("Cannot read capacitor.config.json", unreadable);
            }
        }
    }
}
