package ru.belvaza.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Layer 0 fills the whole background; layer 1 is the band behind the status bar.
     */
    private final LayerDrawable topBar = topBarDrawable();
    private int topColor = Color.WHITE;
    private boolean topDark = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(PaymentLinksPlugin.class);
        registerPlugin(SystemBarsPlugin.class);
        super.onCreate(savedInstanceState);
        // Needs the bridge, so it must come after super.onCreate.
        getBridge().setWebViewClient(new AliaWebViewClient(getBridge()));
        fitSystemBars();
        minimizeFromHome();
    }

    /** A back press at the app's root with no history moves the task to the
     *  background instead of passing the back press on. */
    private void minimizeFromHome() {
        OnBackPressedCallback back = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView web = getBridge().getWebView();
                // Close the topmost open dialog first; the script returns 'none'
                // when nothing is open, which falls through to normal back.
                web.evaluateJavascript(CLOSE_OVERLAY, r -> {
                    // evaluateJavascript delivers a JSON-encoded result, so the string arrives
                    // wrapped in quotes.
                    if ("\"closed\"".equals(r)) return;
                    String u = web.getUrl() == null ? "" : web.getUrl();
                    // Root = the app shell page or the offline page.
                    boolean atRoot = u.matches("https://belvaza\\.ru/app/?([?#].*)?") || u.endsWith("/offline.html");
                    if (atRoot && !web.canGoBack()) {
                        moveTaskToBack(true);
                    } else {
                        // Re-dispatch to the next handler with this callback disabled.
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    }
                });
            }
        };
        getOnBackPressedDispatcher().addCallback(this, back);
    }

    /**
     * Only visible dialogs count. The one holding focus is preferred, else the last in document
     * order. It returns 'closed' once Escape is dispatched, whether or not a handler reacted.
     */
    private static final String CLOSE_OVERLAY =
        "(()=>{const d=[...document.querySelectorAll('[role=dialog],[aria-modal=true]')]" +
        ".filter(e=>e.offsetParent!==null||getComputedStyle(e).position==='fixed');" +
        "if(!d.length)return 'none';" +
        "const t=document.activeElement&&d.some(x=>x.contains(document.activeElement))?document.activeElement:d[d.length-1];" +
        "t.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',code:'Escape',keyCode:27,bubbles:true,cancelable:true}));" +
        "return 'closed'})()";

    /**
     * Runs from onCreate and again from every onStart; setting the insets listener again replaces
     * the earlier one.
     */
    private void fitSystemBars() {
        // The WebView's parent is padded around the system bars and cutouts.
        final View webParent = (View) getBridge().getWebView().getParent();

        // Draw edge-to-edge behind transparent system bars; the top band is
        // painted by a drawable behind the status bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        webParent.setBackground(topBar);
        applyTopColor();
        // Keep the navigation bar icons dark.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
            .setAppearanceLightNavigationBars(true);
        ViewCompat.setOnApplyWindowInsetsListener(webParent, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Bottom padding also lifts the content above the keyboard.
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The keyboard inset wins when it is larger. For example, a bottom bar of 48 with a
            // keyboard of 900 gives 900.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // The band is exactly as tall as the top inset, so it shows only through the top
            // padding.
            topBar.setLayerHeight(1, bars.top);
            // Consumed here so the WebView does not apply the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private static LayerDrawable topBarDrawable() {
        LayerDrawable d = new LayerDrawable(
            new Drawable[] { new ColorDrawable(Color.WHITE), new ColorDrawable(Color.WHITE) });
        d.setLayerGravity(1, Gravity.FILL_HORIZONTAL | Gravity.TOP);
        // Zero height until the first insets arrive.
        d.setLayerHeight(1, 0);
        return d;
    }

    /** Recolors the top band behind the status bar. */
    void setTopColor(int color, boolean dark) {
        topColor = color;
        topDark = dark;
        // May be called off the UI thread, so the fields are stored first and drawn on the UI
        // thread.
        runOnUiThread(this::applyTopColor);
    }

    private void applyTopColor() {
        ((ColorDrawable) topBar.getDrawable(1)).setColor(topColor);
        topBar.invalidateSelf();
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
            .setAppearanceLightStatusBars(!topDark);
    }

    @Override
    public void onStart() {
        super.onStart();
        fitSystemBars();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persist pending cookie writes.
        CookieManager.getInstance().flush();
    }
}
