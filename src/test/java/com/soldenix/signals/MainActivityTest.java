/*
 * Launches MainActivity through Page and checks three things: the bridge registered the
 * ElchSignalService plugin, the WebView last loaded the bridge's app URL, and public/index.html is
 * present in the app's assets.
 */
package com.soldenix.signals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchOpensThePageWithThePluginRegistered() throws Exception {
        MainActivity activity = Page.launch().activity;
        Bridge bridge = activity.getBridge();

        assertNotNull(bridge.getPlugin("ElchSignalService"));
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("public/index.html")) {
            assertNotNull(page);
        }
    }
}
