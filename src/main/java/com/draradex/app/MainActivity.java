/*
 * Hooks Capacitor's bridge load step so the app's WebView, once set up, is handled by
 * OfflineWebViewClient.
 */
package com.draradex.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void load() {
        super.load();
        // Every page load of the app's WebView goes through the offline-aware client.
        bridge.setWebViewClient(new OfflineWebViewClient(bridge));
    }
}
