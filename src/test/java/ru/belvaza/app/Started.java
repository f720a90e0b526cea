/*
 * Builds and fully starts MainActivity with Robolectric, and exposes the controller, the activity
 * and the bridge's WebView to the tests. It also reads the top band colour from the WebView
 * parent's layered background.
 */
package ru.belvaza.app;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does, on a device with a current WebView package. */
final class Started {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    /**
     * The WebView package must be set before setup, so it is already current while the activity
     * creates its bridge.
     */
    Started() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
    }

    /** The colour of the band behind the status bar. */
    int band() {
        // The band is layer 1 of the parent's LayerDrawable background, and that layer is a
        // ColorDrawable.
        return ((ColorDrawable) ((LayerDrawable) ((View) web.getParent()).getBackground()).getDrawable(1)).getColor();
    }
}
