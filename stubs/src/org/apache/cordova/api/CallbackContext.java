// Stand-in for Cordova 2.x's org.apache.cordova.api.CallbackContext: sends a plug-in's results to the page.
// A result becomes loadUrl("javascript:cordova.callbackFromNative('<id>', <ok>, <message json>, <keep>)"),
// run on the main thread, so any thread may send. After a result without keepCallback the callback is
// closed and later results are dropped.
package org.apache.cordova.api;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

public class CallbackContext {
    private final String callbackId;
    private final WebView webView;
    private boolean finished;

    public CallbackContext(String callbackId, WebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void sendPluginResult(PluginResult result) {
        synchronized (this) {
            // A result sent after the callback is finished is dropped silently here; Cordova's
            // class logs a warning first.
            if (finished) {
                return;
            }
            finished = !result.keepCallback;
        }
        final String js = "javascript:cordova.callbackFromNative('" + callbackId + "', "
                + (result.status == PluginResult.Status.OK) + ", " + result.message + ", "
                + result.keepCallback + ")";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                webView.loadUrl(js);
            }
        });
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
