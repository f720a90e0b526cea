/*
 * Page-callable method that sets the top band color and status bar icon style.
 */
package ru.belvaza.app;

import android.graphics.Color;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the page set the top band color and the status bar icon style.
 */
@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {
    @PluginMethod
    public void setTopColor(PluginCall call) {
        int color;
        try {
            // A missing color defaults to white. An unparsable one rejects the call and leaves the
            // band unchanged.
            color = Color.parseColor(call.getString("color", "#ffffff"));
        } catch (IllegalArgumentException e) {
            call.reject("bad_color");
            return;
        }
        // A null value counts as false.
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTopColor(color, dark);
        }
        // Resolves even when the activity is not MainActivity and nothing was recolored.
        call.resolve();
    }
}
