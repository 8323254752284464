/*
 * Runs MainActivity under Robolectric and checks the offline behaviour through the client
 * installed on the bridge's WebView. Each test starts from a freshly built activity, with a
 * WebView package stubbed in before the build. A main-frame load error should show the bundled
 * offline page under the failing URL and lift the splash's hold on drawing, while a sub-frame
 * error loads nothing. Request interception is driven through the shadowed ConnectivityManager:
 * with no active network, or an active one lacking the internet capability, listed URLs come from
 * bundled assets, and otherwise requests pass through.
 */
package com.draradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Rebuilt by start() before every test, so no test sees another test's activity, WebView or
     * client.
     */
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        // The device's part: Robolectric's WebView reports no WebView package.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs the activity's lifecycle up to resume, so the bridge and its WebView exist
        // when they are read below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // The shadow returns the client most recently set on this WebView, which is the one
        // MainActivity installed.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void startInstallsOfflineWebViewClient() {
        assertTrue(client instanceof OfflineWebViewClient);
    }

    @Test
    public void mainFrameErrorShowsOfflinePageAndHidesSplash() throws Exception {
        ViewTreeObserver observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
        // dispatchOnPreDraw returns true while a pre-draw listener cancels the frame, so true here
        // means the splash is still holding drawing back.
        assertTrue("splash holds back drawing", observer.dispatchOnPreDraw());

        client.onReceivedError(webView, request("https://app.example/", true), error());
        // Idling the main looper runs any work the client posted there before the WebView's state
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // With the failed URL as base, relative references in the offline page resolve against
        // that page's origin.
        assertEquals("https://app.example/", page.baseUrl);
        assertEquals("text/html", page.mimeType);
        assertEquals(asset("public/offline.html"), page.data);
        assertFalse("splash hidden", observer.dispatchOnPreDraw());
    }

    @Test
    public void subFrameErrorShowsNoOfflinePage() {
        client.onReceivedError(webView, request("https://app.example/offline.css", false), error());
        shadowOf(Looper.getMainLooper()).idle();
        // Null means loadDataWithBaseURL was never called on this WebView.
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void withoutActiveNetworkListedUrlsAreServedFromTheBundle() throws Exception {
        // With no default network active, the client has no capabilities to consult and must still
        // intercept.
        connectivity().setDefaultNetworkActive(false);
        WebResourceResponse css = client.shouldInterceptRequest(webView, request("https://app.example/offline.css", false));
        assertNotNull(css);
        assertEquals("text/css", css.getMimeType());
        assertEquals("UTF-8", css.getEncoding());
        // The intercepted CSS comes from offline_public, while the offline page comes from public.
        assertEquals(asset("offline_public/offline.css"), read(css.getData()));
        // An unlisted URL gets null, which leaves the WebView to load it normally.
        assertNull(client.shouldInterceptRequest(webView, request("https://app.example/other.css", false)));
    }

    @Test
    public void activeNetworkDecidesByInternetCapability() {
        WebResourceRequest css = request("https://app.example/offline.css", false);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Internet capability on the active network means the request goes to the network, so
        // nothing is intercepted.
        connectivity().setNetworkCapabilities(cm().getActiveNetwork(), internet);
        assertNull(client.shouldInterceptRequest(webView, css));

        // Empty capabilities keep a network active but without internet, which should switch back
        // to the bundled copy.
        connectivity().setNetworkCapabilities(cm().getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertNotNull(client.shouldInterceptRequest(webView, css));
    }

    private ConnectivityManager cm() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private ShadowConnectivityManager connectivity() {
        return shadowOf(cm());
    }

    private String asset(String name) throws Exception {
        return read(activity.getAssets().open(name));
    }

    private static String read(InputStream stream) throws Exception {
        try (InputStream in = stream) {
            // try-with-resources closes the stream even when reading fails, and the bytes are
            // decoded as UTF-8 for an exact text comparison.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Both error tests use this same error, so their different outcomes come only from the
     * request's main-frame flag.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
    }

    /**
     * Only the URL and the main-frame flag vary: every request is a GET with no headers, redirect
     * or gesture.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
