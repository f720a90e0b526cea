/*
 * Tests the app's two Capacitor plugins end to end. SystemBars is driven through the same
 * androidBridge message a page would post, then the loopers are drained and the reply JavaScript
 * is read. Link launching goes through Bridge.launchIntent and is checked by the intents started
 * and the toasts shown. The fallback test registers a fake browser for https and market links, so
 * one resolver decides which candidate launches.
 */
package ru.belvaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.core.view.WindowCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * The exact toast text shown when no installed app can open a payment link.
     */
    private static final String NOT_FOUND = "Не нашли приложение банка. Выберите другой банк или способ оплаты.";
    private final Started app = new Started();
    private final Bridge bridge = app.activity.getBridge();

    @Test
    public void pageSetsTheTopColourThroughTheBridge() {
        // A valid colour succeeds and paints the band, and dark:true turns the light status-bar
        // icons off.
        assertTrue(setTopColor("{\"color\":\"#112233\",\"dark\":true}").contains("\"success\":true"));
        assertEquals(0xff112233, app.band());
        assertFalse(WindowCompat.getInsetsController(app.activity.getWindow(), app.web).isAppearanceLightStatusBars());
        // An unparsable colour is rejected with bad_color and leaves the earlier colour in place.
        assertTrue(setTopColor("{\"color\":\"teal-ish\"}").contains("bad_color"));
        assertEquals(0xff112233, app.band());
        // Empty options reset the band to white with light icons.
        setTopColor("{}");
        assertEquals(0xffffffff, app.band());
        assertTrue(WindowCompat.getInsetsController(app.activity.getWindow(), app.web).isAppearanceLightStatusBars());
    }

    private String setTopColor(String options) {
        ((MessageHandler) shadowOf(app.web).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"SystemBars\",\"methodName\":\"setTopColor\",\"options\":"
                + options + "}");
        // Every looper is idled, then the main one once more. Work the call queues elsewhere and
        // posts back to the main thread has then finished before the reply is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.web).getLastEvaluatedJavascript();
    }

    @Test
    public void intentUriLaunchesOnlyBrowsableWithoutComponentSelectorOrGrants() {
        // The component, launch flags and selector in the intent URI are all dropped; only the
        // bank-scheme data and the BROWSABLE category survive.
        assertTrue(launch("intent://pay/1#Intent;scheme=bank;component=com.example.bank/.Pay;launchFlags=0x3;SEL;scheme=other;end"));
        Intent sent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("bank://pay/1", sent.getDataString());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(sent.getComponent());
        assertNull(sent.getSelector());
        assertEquals(0, sent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    @Test
    public void linksNothingTakesFallBackToWebThenStoreThenToast() {
        // With activity checking on, starting an unresolvable intent fails, which is what pushes
        // the launcher into its fallbacks.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // The fake browser handles https and market VIEW intents but not http or the bank scheme.
        web.addDataScheme("market");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);

        // The bank app is missing, so the https fallback URL opens. The http fallback has no
        // handler, so the store details page for the named package opens instead. Without a
        // package or fallback, nothing starts and the toast appears.
        assertTrue(launch("intent://pay#Intent;scheme=bank;package=com.example.bank;"
            + "S.browser_fallback_url=https%3A%2F%2Fbank.example%2Fpay;end"));
        assertEquals("https://bank.example/pay", shadowOf(app.activity).getNextStartedActivity().getDataString());
        assertTrue(launch("intent://pay#Intent;scheme=bank;package=com.example.bank;"
            + "S.browser_fallback_url=http%3A%2F%2Fbank.example%2Fpay;end"));
        assertEquals("market://details?id=com.example.bank", shadowOf(app.activity).getNextStartedActivity().getDataString());
        assertTrue(launch("intent://pay#Intent;scheme=bank;end"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertEquals(NOT_FOUND, ShadowToast.getTextOfLatestToast());

        // A plain https payment link opens as a VIEW intent in a new task.
        assertTrue(launch("https://qr.nspk.ru/AS1000"));
        Intent nspk = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nspk.getAction());
        assertEquals("https://qr.nspk.ru/AS1000", nspk.getDataString());
        assertTrue((nspk.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Toasts are cleared first so the next assertion sees a toast raised by the tel link
        // itself.
        ShadowToast.reset();
        assertTrue(launch("tel:+74950000000"));
        assertEquals(NOT_FOUND, ShadowToast.getTextOfLatestToast());

        // The app's own pages and data URIs are declined (false) and start nothing.
        assertFalse(launch("https://belvaza.ru/app/cart"));
        assertFalse(launch("data:text/plain,x"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    private boolean launch(String url) {
        return bridge.launchIntent(Uri.parse(url));
    }
}
