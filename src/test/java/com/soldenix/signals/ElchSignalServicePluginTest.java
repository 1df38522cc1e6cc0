/*
 * Tests the plugin's start, stop and status calls, made through Page as the page's JavaScript
 * makes them. Results are checked in three places: the settings stored in the service's shared
 * preferences, the service intents the app started, and the running flag in each reply. Each test
 * launches its own activity before it runs.
 */
package com.soldenix.signals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElchSignalServicePluginTest {
    private Application app;
    private Page page;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        page = Page.launch();
    }

    @Test
    public void startStoresTheSettingsAndStartsTheService() throws Exception {
        // The helper fixes installId and apiBase, so only the token differs between tests.
        JSONObject reply = start("tok-1");

        assertTrue(reply.getBoolean("success"));
        assertTrue(reply.getJSONObject("data").getBoolean("running"));
        SharedPreferences prefs = prefs();
        assertEquals("tok-1", prefs.getString(ElchSignalService.PREF_TOKEN, null));
        assertEquals("install-1", prefs.getString(ElchSignalService.PREF_INSTALL_ID, null));
        assertEquals("http://127.0.0.1:8080", prefs.getString(ElchSignalService.PREF_API_BASE, null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ElchSignalService.class.getName(), started.getComponent().getClassName());
        assertEquals(ElchSignalService.ACTION_START, started.getAction());
        assertTrue(status());
    }

    @Test
    public void startWithABlankTokenIsRejected() throws Exception {
        // A token of only spaces counts as missing: the call fails with an error message, stores
        // no token and starts no service.
        JSONObject reply = start("  ");

        assertFalse(reply.getBoolean("success"));
        assertEquals("Missing signal token", reply.getJSONObject("error").getString("message"));
        assertFalse(prefs().contains(ElchSignalService.PREF_TOKEN));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(status());
    }

    @Test
    public void stopRemovesTheTokenAndStopsTheService() throws Exception {
        start("tok-1");
        // Clearing the intent that start queued makes the next getNextStartedService return the
        // one that stop sends.
        shadowOf(app).clearStartedServices();

        JSONObject reply = page.call("stop", new JSONObject());

        assertFalse(reply.getJSONObject("data").getBoolean("running"));
        // Stop deletes the token from preferences and sends ACTION_STOP to the service, and status
        // then reports not running.
        assertFalse(prefs().contains(ElchSignalService.PREF_TOKEN));
        assertEquals(ElchSignalService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertFalse(status());
    }

    private JSONObject start(String token) throws Exception {
        return page.call("start", new JSONObject()
            .put("token", token)
            .put("installId", "install-1")
            .put("apiBase", "http://127.0.0.1:8080"));
    }

    /**
     * Reads data.running from the status reply.
     */
    private boolean status() throws Exception {
        return page.call("status", new JSONObject()).getJSONObject("data").getBoolean("running");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(ElchSignalService.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
