// Stand-in for Cordova 2.x's org.apache.cordova.api.CordovaPlugin: the base of a native plug-in.
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

public class CordovaPlugin {
    /** Set by CordovaWebView when it creates the plug-in. */
    public CordovaInterface cordova;
    public CordovaWebView webView;

    /** Returns false for an action the plug-in does not know. */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
            throws JSONException {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
