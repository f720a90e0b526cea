/*
 * Tests MainActivity as a whole: startup wiring of the bridge, client and plugins, edge-to-edge
 * inset handling, the navigation bar icon shade, the back-press protocol and cookie flushing on
 * pause. Most tests share one started activity. The back tests build a new one per case, because
 * each case needs its own URL and history and the whole exchange runs inside a single press.
 */
package ru.belvaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.webkit.RoboCookieManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Started app = new Started();

    @Test
    public void startLoadsTheServerUrlThroughAliaClientWithBothPlugins() {
        assertEquals(Lifecycle.State.RESUMED, app.activity.getLifecycle().getCurrentState());
        assertTrue(shadowOf(app.web).getWebViewClient() instanceof AliaWebViewClient);
        // The first load is the server URL, with no trailing slash.
        assertEquals("https://belvaza.ru/app", shadowOf(app.web).getLastLoadedUrl());
        assertNotNull(app.activity.getBridge().getPlugin("PaymentLinks"));
        assertNotNull(app.activity.getBridge().getPlugin("SystemBars"));
    }

    @Test
    public void edgeToEdgePadsTheParentAndSizesTheBand() {
        View parent = (View) app.web.getParent();
        apply(parent, 900);
        // Top and bottom padding come from the bars, left padding from the cutout, and bottom
        // padding takes the larger of keyboard and bar (900 over 48). The band layer is as tall as
        // the top inset.
        assertEquals(63, parent.getPaddingTop());
        assertEquals(900, parent.getPaddingBottom());
        assertEquals(7, parent.getPaddingLeft());
        assertEquals(63, ((LayerDrawable) parent.getBackground()).getLayerHeight(1));
        // A keyboard lower than the bottom bar leaves the bar's inset.
        apply(parent, 20);
        assertEquals(48, parent.getPaddingBottom());
    }

    private static void apply(View parent, int keyboard) {
        ViewCompat.dispatchApplyWindowInsets(parent, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 48))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(7, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard))
            .build());
    }

    @Test
    public void everyStartKeepsTheNavigationIconsDark() {
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(app.activity.getWindow(), app.web);
        bars.setAppearanceLightNavigationBars(false);
        // A full pause, stop, restart and start cycle must bring the dark navigation icons back
        // after they were switched off.
        app.controller.pause().stop().restart().start();
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void backClosesTheDialogFirstThenLeavesTheRootForTheBackground() {
        // The page answering "closed" keeps the app where it is. Answering "none" at the root, at
        // the root with a query, or on the offline page sends the task to the background.
        // Answering "none" elsewhere, or with back history present, leads to finishing.
        assertEquals("stays", back("https://belvaza.ru/app/cart", false, "closed"));
        assertEquals("background", back("https://belvaza.ru/app", false, "none"));
        assertEquals("background", back("https://belvaza.ru/app/?tab=1", false, "none"));
        assertEquals("background", back("https://localhost/offline.html", false, "none"));
        assertEquals("goes on", back("https://belvaza.ru/app/cart", false, "none"));
        assertEquals("goes on", back("https://belvaza.ru/app", true, "none"));
    }

    /**
     * Every press first evaluates JavaScript that dispatches an Escape key. The page's reply is
     * passed back as a JSON string, and the activity's reaction is mapped to a word: moved to
     * back, finishing, or neither.
     */
    private static String back(String url, boolean history, String answer) {
        Started app = new Started();
        app.web.loadUrl(url);
        shadowOf(app.web).setCanGoBack(history);
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().contains("key:'Escape'"));
        shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue('"' + answer + '"');
        return shadowOf(app.activity).isTaskMovedToBack() ? "background"
            : app.activity.isFinishing() ? "goes on" : "stays";
    }

    @Test
    public void pauseFlushesCookies() {
        // The counter is a one-element array so the anonymous subclass can change it.
        int[] flushes = {0};
        // Replaces the static cookie manager the shadow hands out, so every flush call the
        // activity makes is counted.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void flush() {
                flushes[0]++;
            }
        });
        app.controller.pause();
        assertEquals(1, flushes[0]);
    }
}
