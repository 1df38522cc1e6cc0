/*
 * Exposes start, stop and status to the Capacitor web layer for the signal service. start rejects
 * a blank token, saves token, install id and API base into the service's preferences, then starts
 * the service; if starting throws, the token is removed again. stop removes the token before
 * sending STOP, and status reports only whether a token is saved, not whether the service is
 * actually running.
 */
package com.soldenix.signals;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ElchSignalService")
public class ElchSignalServicePlugin extends Plugin {
    @PluginMethod
    public void start(PluginCall call) {
        String token = call.getString("token", "");
        String installId = call.getString("installId", "");
        String apiBase = call.getString("apiBase", "https://api-host.example");
        // A whitespace-only token is rejected, but an accepted token is saved untrimmed.
        if (token == null || token.trim().isEmpty()) {
            call.reject("Missing signal token");
            return;
        }

        Context ctx = getContext();
        ctx.getSharedPreferences(ElchSignalService.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(ElchSignalService.PREF_TOKEN, token)
            .putString(ElchSignalService.PREF_INSTALL_ID, installId)
            .putString(ElchSignalService.PREF_API_BASE, apiBase)
            .apply();

        Intent intent = new Intent(ctx, ElchSignalService.class);
        intent.setAction(ElchSignalService.ACTION_START);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Exception err) {
            // Removing the token keeps status from reporting running after a failed start.
            ctx.getSharedPreferences(ElchSignalService.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(ElchSignalService.PREF_TOKEN)
                .apply();
            call.reject("Native signal listener could not start: " + err.getMessage());
            return;
        }

        JSObject result = new JSObject();
        result.put("running", true);
        call.resolve(result);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        ctx.getSharedPreferences(ElchSignalService.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(ElchSignalService.PREF_TOKEN)
            .apply();
        Intent intent = new Intent(ctx, ElchSignalService.class);
        intent.setAction(ElchSignalService.ACTION_STOP);
        try {
            ctx.startService(intent);
        } catch (Exception ignored) {}

        JSObject result = new JSObject();
        result.put("running", false);
        call.resolve(result);
    }

    @PluginMethod
    public void status(PluginCall call) {
        String token = getContext()
            .getSharedPreferences(ElchSignalService.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(ElchSignalService.PREF_TOKEN, "");
        JSObject result = new JSObject();
        result.put("running", token != null && !token.isEmpty());
        call.resolve(result);
    }
}
