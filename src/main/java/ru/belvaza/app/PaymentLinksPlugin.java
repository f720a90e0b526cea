package ru.belvaza.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URISyntaxException;

/**
 * Hands off URLs the WebView would otherwise try to render: payment links
 * (NSPK), intent URIs and non-web schemes.
 */
@CapacitorPlugin(name = "PaymentLinks")
public class PaymentLinksPlugin extends Plugin {

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String scheme = url.getScheme() != null ? url.getScheme().toLowerCase() : "";
        String host = url.getHost() != null ? url.getHost().toLowerCase() : "";

        // Intent URIs are always handled externally.
        if (scheme.equals("intent")) {
            // Checked before the web schemes; intent URIs never reach the WebView.
            return openIntentUri(url.toString());
        }

        // Web pages stay in the WebView, except NSPK payment links.
        if (scheme.equals("http") || scheme.equals("https")) {
            if (host.equals("qr.nspk.ru") || host.equals("sub.nspk.ru")) {
                return openExternal(url);
            }
            // Null leaves the decision to the default handling.
            return null;
        }

        // Data/blob/about/javascript/file are left to the default handling.
        if (scheme.equals("data") || scheme.equals("blob") || scheme.equals("about")
                || scheme.equals("javascript") || scheme.equals("file")) {
            return null;
        }

        // Everything else (tel:, mailto:, custom app schemes):
        // hand off to Android, refuse to render through the WebView.
        return openExternal(url);
    }

    /** Hands the URL to Android's own URI resolution; shows a toast if nothing handles it. */
    private boolean openExternal(Uri url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            notFound();
        }
        // Always true, even when nothing handled the URL, so the WebView never tries to render it.
        return true;
    }

    /**
     * Opens an {@code intent://} URI the way a browser does: launch it, then
     * the web fallback, then the store page of its package. The component and
     * selector are cleared and URI grant flags dropped first.
     */
    private boolean openIntentUri(String raw) {
        Intent intent;
        try {
            intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            notFound();
            return true;
        }
        // It can only reach browsable activities, and it cannot name a component or selector or
        // carry this app's URI grants.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            getActivity().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
        }

        String fallback = intent.getStringExtra("browser_fallback_url");
        // Only an https fallback is followed.
        if (fallback != null && fallback.startsWith("https://")) {
            return openExternal(Uri.parse(fallback));
        }
        String pkg = intent.getPackage();
        // Restricts the characters before building a store URI, e.g. "com.example.bank".
        if (pkg != null && pkg.matches("[A-Za-z0-9_.]+")) {
            return openExternal(Uri.parse("market://details?id=" + pkg));
        }
        notFound();
        return true;
    }

    private void notFound() {
        // Toasts must be shown on the UI thread.
        getActivity().runOnUiThread(() ->
            Toast.makeText(
                getContext(),
                "Не нашли приложение банка. Выберите другой банк или способ оплаты.",
                Toast.LENGTH_LONG
            ).show()
        );
    }
}
