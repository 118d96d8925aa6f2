/*
 * Stand-in for Capacitor's BridgeActivity (the real library can't be built here): onCreate builds
 * the bridge from bridgeBuilder, which a subclass sets up first, and shows its WebView.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    protected final Bridge.Builder bridgeBuilder = new Bridge.Builder(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = bridgeBuilder.create();
        setContentView(bridge.getWebView());
    }
}
