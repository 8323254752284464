package com.draradex.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces Capacitor's stock BridgeWebViewClient so we can detect a main-frame load
 * failure and render the bundled offline.html page instead of the WebView's error page.
 * While offline it also serves bundled copies of the URLs listed in the
 * offline_public manifest.
 */
public class OfflineWebViewClient extends BridgeWebViewClient {

    // Base URL the injected offline page is loaded under; relative references in it
    // resolve against this origin.
    private static final String BASE_URL = "https://app.example/";
    private static final String OFFLINE_ASSET = "public/offline.html";

    private final Bridge bridge;
    private String cachedHtml;
    // Maps a request URL -> {asset filename (under offline_public/), MIME type}.
    private static final String OFFLINE_PUBLIC_MANIFEST = "offline_public/manifest.json";
    private Map<String, String[]> offlinePublicManifest;

    public OfflineWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Offline: serve a bundled copy directly before letting the WebView try
        // (and fail) the fetch.
        if (isOffline()) {
            WebResourceResponse cached = offlinePublicResponse(request.getUrl().toString());
            if (cached != null) return cached;
        }
        return super.shouldInterceptRequest(view, request);
    }

    private boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) bridge.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the device counts as online, so bundled copies are never
        // served.
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        // No active network at all counts as offline.
        if (network == null) return true;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Treated as offline when the active network has no internet capability.
        return caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private WebResourceResponse offlinePublicResponse(String url) {
        Map<String, String[]> manifest = loadOfflinePublicManifest();
        // Matched on the exact full URL string, so a URL differing only in query or fragment is
        // not served from the bundle.
        String[] entry = manifest.get(url);
        if (entry == null) return null;
        try {
            InputStream stream = bridge.getContext().getAssets().open("offline_public/" + entry[0]);
            // The stream is handed to the WebView open; every entry is declared UTF-8 whatever its
            // MIME type.
            return new WebResourceResponse(entry[1], "UTF-8", stream);
        } catch (IOException e) {
            // An unopenable asset falls back to the normal fetch rather than an empty response.
            return null;
        }
    }

    private Map<String, String[]> loadOfflinePublicManifest() {
        if (offlinePublicManifest != null) return offlinePublicManifest;
        Map<String, String[]> result = new HashMap<>();
        try (InputStream stream = bridge.getContext().getAssets().open(OFFLINE_PUBLIC_MANIFEST)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int r;
            while ((r = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, r);
            }
            JSONObject root = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String url = it.next();
                JSONObject value = root.getJSONObject(url);
                // A wrong-shaped entry throws JSONException and ends the loop; entries already put
                // stay in the map and later ones are dropped.
                result.put(url, new String[]{value.getString("file"), value.getString("type")});
            }
        } catch (IOException | JSONException ignored) {
            // A missing/malformed manifest just means no extra offline_public
            // content is served; this must never be able to fail the app.
        }
        // Cached even when empty after a failed read, so the asset is read only once per client
        // and every later lookup misses.
        offlinePublicManifest = result;
        return offlinePublicManifest;
    }

    @Override
    public void onReceivedError(WebView view,
                                WebResourceRequest request,
                                WebResourceError error) {
        // Called first so Capacitor's own error handling still runs for every failure, including
        // sub-resources.
        super.onReceivedError(view, request, error);

        // Only main-frame failures get the offline page.
        if (!request.isForMainFrame()) return;

        renderOfflinePage(view);
    }

    private void renderOfflinePage(WebView view) {
        final String html = offlineHtml();
        if (html == null) return; // asset missing — nothing safe to render

        // Always post to the UI thread before touching the WebView.
        view.post(() -> {
            view.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);
            // The splash screen would otherwise stay over the offline page, so hide it natively.
            hideSplashScreen(view);
        });
    }

    private void hideSplashScreen(WebView view) {
        try {
            PluginHandle splashScreen = bridge.getPlugin("SplashScreen");
            if (splashScreen == null) return;

            // There is no public way to build a PluginCall from outside the bridge's
            // own message dispatch, so a throwaway MessageHandler is created through
            // its 3-parameter constructor, found by parameter count.
            Constructor<?> ctor = null;
            for (Constructor<?> c : MessageHandler.class.getDeclaredConstructors()) {
                // getDeclaredConstructors returns constructors in no particular order, so if
                // several take three parameters, which one is picked is not fixed.
                if (c.getParameterCount() == 3) { ctor = c; break; }
            }
            if (ctor == null) return;

            // Arguments are passed as (bridge, view, null); if the found constructor takes other
            // types, newInstance throws and the catch below skips hiding the splash.
            Object messageHandler = ctor.newInstance(bridge, view, null);
            PluginCall call = new PluginCall(
                    (MessageHandler) messageHandler,
                    "SplashScreen",
                    "offline-splash-hide",
                    "hide",
                    new JSObject()
            );
            splashScreen.invoke("hide", call);
        } catch (Throwable ignored) {
            // Purely cosmetic — never let this path crash.
        }
    }

    private String offlineHtml() {
        if (cachedHtml != null) return cachedHtml;
        try (InputStream stream = bridge.getContext().getAssets().open(OFFLINE_ASSET)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int r;
            while ((r = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, r);
            }
            // Decoded as UTF-8 to match the encoding passed to loadDataWithBaseURL.
            cachedHtml = buffer.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            // A failed read leaves the cache empty, so the asset is tried again on the next
            // main-frame error.
            cachedHtml = null;
        }
        return cachedHtml;
    }
}
