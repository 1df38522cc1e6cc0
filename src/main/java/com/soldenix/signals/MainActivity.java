/*
 * Capacitor bridge activity; the plugin is registered before super.onCreate so the bridge loads
 * it.
 */
package com.soldenix.signals;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ElchSignalServicePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
