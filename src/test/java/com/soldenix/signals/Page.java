package com.soldenix.signals;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as Android does and calls the plugin as the page's JavaScript does: a Capacitor
 * message to the bridge's "androidBridge" interface, and the reply that the bridge evaluates in the WebView.
 */
final class Page {
    final MainActivity activity;
    private int callbackId;

    private Page(MainActivity activity) {
        this.activity = activity;
    }

    static Page launch() {
        // The device's part: the installed WebView that Capacitor checks.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Returns the reply that the bridge hands to window.Capacitor.fromNative. */
    JSONObject call(String method, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", String.valueOf(++callbackId))
            .put("pluginId", "ElchSignalService")
            .put("methodName", method)
            .put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plugin runs on Capacitor's plugin thread and posts its reply to the main looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
