/*
 * Robolectric tests drive the WebViewClient that MainActivity installs by calling its callbacks
 * directly with hand-built requests, errors and responses. They read the outcome from the shadow
 * WebView and activity. Each test instance builds its own Started, so the launch throttle and any
 * pending error report begin fresh. The error tests load about:blank before every callback. The
 * last loaded URL therefore equals the offline page only when the client itself replaced the page,
 * and a later onPageFinished on that page shows the JavaScript that reports how it was reached.
 */
package ru.belvaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AliaWebViewClientTest {
    /**
     * The client loads this offline page in place of a failed main frame; tests compare the last
     * loaded URL against it and also feed it to onPageStarted and onPageFinished.
     */
    private static final String ERROR_URL = "https://localhost/offline.html";
    private final Started app = new Started();
    /**
     * Taken from the shadow after setup has run, so this is the instance the activity installed
     * rather than a new client.
     */
    private final WebViewClient client = shadowOf(app.web).getWebViewClient();

    @Test
    public void pageStartPaintsTheBandWhiteOrOfflineColour() {
        // Red with dark icons is set first, so the assertions prove a page start overrides both
        // the colour and the icon shade.
        app.activity.setTopColor(Color.RED, true);
        client.onPageStarted(app.web, "https://belvaza.ru/app/cart", null);
        assertEquals(Color.WHITE, app.band());
        assertTrue(WindowCompat.getInsetsController(app.activity.getWindow(), app.web).isAppearanceLightStatusBars());
        // A query string is added to show the offline page is still recognised when parameters
        // follow its path.
        client.onPageStarted(app.web, ERROR_URL + "?from=1", null);
        assertEquals(0xff76d1c9, app.band());
    }

    @Test
    public void routesSubframesOwnPagesAndExternalLinksWithThrottle() {
        // Subframes and the app's own pages return false, so the WebView loads them itself and no
        // activity starts.
        assertFalse(route("https://example.com/frame", false));
        assertFalse(route("https://belvaza.ru/app/cart", true));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // Advances the Robolectric clock so the first external launch below falls outside any
        // earlier throttle window.
        SystemClock.sleep(3000);
        // A launch that fails leaves the load to the WebView and the throttle alone.
        assertFalse(route("data:text/plain,x", true));
        assertTrue(route("https://example.com/a", true));
        assertEquals("https://example.com/a", shadowOf(app.activity).getNextStartedActivity().getDataString());
        // A different link one second after a launch is still swallowed (true) but starts nothing.
        // Four seconds after the first launch, the same link "a" is swallowed again without
        // starting anything, while "b" does launch. The null check covers both silent calls.
        SystemClock.sleep(1000);
        assertTrue(route("https://example.com/b", true));
        SystemClock.sleep(3000);
        assertTrue(route("https://example.com/a", true));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertTrue(route("https://example.com/b", true));
        assertEquals("https://example.com/b", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    /**
     * True means the client took the load away from the WebView.
     */
    private boolean route(String url, boolean mainFrame) {
        return client.shouldOverrideUrlLoading(app.web, request(url, mainFrame));
    }

    @Test
    public void mainFrameErrorLoadsTheErrorPageWhichIsToldHowItWasReached() {
        // A network failure of the main frame swaps in the offline page. Once that page finishes,
        // aliaError gets the kind "network", the failed URL as a JSON string with slashes escaped
        // as \/, and the error description.
        assertTrue(error("https://belvaza.ru/app/cart", true, "net::ERR_INTERNET_DISCONNECTED"));
        client.onPageFinished(app.web, ERROR_URL);
        assertEquals("window.aliaError&&window.aliaError(\"network\",\"https:\\/\\/belvaza.ru\\/app\\/cart\","
            + "\"net::ERR_INTERNET_DISCONNECTED\")", shadowOf(app.web).getLastEvaluatedJavascript());
    }

    @Test
    public void onlyMainFrameFailuresAndServerErrorsReplaceThePage() {
        // ERR_ABORTED, subframe failures, a failure of the offline page itself and a 404 all leave
        // the page alone. A 503, even over http, replaces it.
        assertFalse(error("https://belvaza.ru/app/cart", true, "net::ERR_ABORTED"));
        assertFalse(error("https://belvaza.ru/app/cart", false, "net::ERR_FAILED"));
        assertFalse(error(ERROR_URL, true, "net::ERR_FAILED"));
        assertFalse(answer("https://belvaza.ru/app/cart", 404));
        assertTrue(answer("http://belvaza.ru/app", 503));
        client.onPageFinished(app.web, ERROR_URL);
        // For server errors the URL argument is empty and the detail is "HTTP " followed by the
        // status code.
        assertEquals("window.aliaError&&window.aliaError(\"server\",\"\",\"HTTP 503\")",
            shadowOf(app.web).getLastEvaluatedJavascript());
        // A failure on a foreign host still shows the offline page, but it passes an empty URL
        // instead of the foreign one.
        assertTrue(error("https://example.com/", true, "net::ERR_NAME_NOT_RESOLVED"));
        client.onPageFinished(app.web, ERROR_URL);
        assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().contains("(\"network\",\"\","));
    }

    /**
     * The error code is always ERROR_UNKNOWN, so the outcome depends only on the frame, the URL
     * and the description text.
     */
    private boolean error(String url, boolean mainFrame, String description) {
        app.web.loadUrl("about:blank");
        client.onReceivedError(app.web, request(url, mainFrame), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_UNKNOWN;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        });
        return ERROR_URL.equals(shadowOf(app.web).getLastLoadedUrl());
    }

    /**
     * Same reset-then-compare scheme as error, but through onReceivedHttpError with a main-frame
     * request and the given status.
     */
    private boolean answer(String url, int status) {
        app.web.loadUrl("about:blank");
        client.onReceivedHttpError(app.web, request(url, true),
            new WebResourceResponse("text/html", "utf-8", status, "Error", null, null));
        return ERROR_URL.equals(shadowOf(app.web).getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; every request is a GET with a user gesture,
        // no redirect and no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
