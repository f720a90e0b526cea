/*
 * Routes WebView navigations, maps main-frame load failures to the bridge's error page, and
 * recolors the top band on each page start. Own-host and web subframe loads stay in the app, while
 * other URLs go out through bridge.launchIntent with a debounce. showError stores kind, detail and
 * origin in fields before loading the error page, and onPageFinished later passes those fields to
 * that page's script.
 */
package ru.belvaza.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import org.json.JSONObject;

/**
 * Status-bar color, offline fallback, and external handoff.
 */
public class AliaWebViewClient extends BridgeWebViewClient {
    private static final String OFFLINE_SUFFIX = "/offline.html";

    /**
     * Top band color used while a page whose path ends in OFFLINE_SUFFIX is loading.
     */
    private static final int OFFLINE_COLOR = Color.parseColor("#76d1c9");

    private final Bridge bridge;
    /**
     * Last URL that launched successfully and its elapsedRealtime stamp; failed launches leave
     * both unchanged, so no quiet window starts.
     */
    private String lastExternal = "";
    private long lastExternalAt = 0;

    /**
     * Defaults until showError first runs; each later showError overwrites all three.
     */
    private String errorKind = "network";
    private String errorCode = "";
    private String errorFrom = "";

    public AliaWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String scheme = url.getScheme() != null ? url.getScheme().toLowerCase() : "";
        boolean web = scheme.equals("http") || scheme.equals("https");

        // Subframe web navigations render in the WebView; own main-frame pages
        // are routed through the bridge.
        if (!request.isForMainFrame() && web) {
            return false;
        }
        if (web && isOwn(url)) {
            return bridge.launchIntent(url);
        }

        long now = SystemClock.elapsedRealtime();
        // Two windows, e.g. last launch at t=10000: the same URL is dropped until t=15000, and any
        // URL until t=12000. Returning true means the WebView does not load it either.
        if (url.toString().equals(lastExternal) && now - lastExternalAt < 5000) {
            return true; // swallow the duplicate dispatch for the same URL
        }
        if (now - lastExternalAt < 2000) {
            return true; // another launch right after the last one — suppress
        }

        boolean launched = bridge.launchIntent(url);
        if (launched) {
            lastExternal = url.toString();
            lastExternalAt = now;
        }
        return launched;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) {
            super.onReceivedError(view, request, error);
            return;
        }
        // Aborted loads are not shown as errors.
        if (String.valueOf(error.getDescription()).contains("ERR_ABORTED")) return;
        showError(view, request.getUrl(), "network", String.valueOf(error.getDescription()));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (!request.isForMainFrame()) {
            super.onReceivedHttpError(view, request, errorResponse);
            return;
        }
        // 4xx responses are left to render as the server sent them.
        if (errorResponse.getStatusCode() >= 500) {
            showError(view, request.getUrl(), "server", "HTTP " + errorResponse.getStatusCode());
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        String path = url == null ? null : Uri.parse(url).getPath();
        boolean offline = path != null && path.endsWith(OFFLINE_SUFFIX);
        if (bridge.getActivity() instanceof MainActivity) {
            ((MainActivity) bridge.getActivity()).setTopColor(offline ? OFFLINE_COLOR : Color.WHITE, false);
        }
    }

    private void showError(WebView view, Uri url, String kind, String detail) {
        String errorUrl = bridge.getErrorUrl();
        // Skipping loads of the error page itself stops a failure there from reloading it
        // endlessly.
        if (errorUrl == null || url.toString().startsWith(errorUrl)) return;
        errorKind = kind;
        errorCode = detail;
        // Only own https pages are recorded as the origin; any other URL sends an empty string.
        errorFrom = isOwn(url) && "https".equals(url.getScheme()) ? url.toString() : "";
        view.loadUrl(errorUrl);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The offline page reads how it was reached back from here.
        if (url != null && url.equals(bridge.getErrorUrl())) {
            // JSONObject.quote turns each value into a quoted, escaped JS string literal, so a
            // description containing quotes cannot break the call.
            view.evaluateJavascript(
                "window.aliaError&&window.aliaError(" + JSONObject.quote(errorKind)
                    + "," + JSONObject.quote(errorFrom)
                    + "," + JSONObject.quote(errorCode) + ")",
                null
            );
        }
    }

    private static boolean isOwn(Uri url) {
        String host = url.getHost() != null ? url.getHost().toLowerCase() : "";
        return host.equals("belvaza.ru") || host.equals("localhost");
    }
}
