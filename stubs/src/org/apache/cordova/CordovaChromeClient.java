// Stand-in for Cordova 2.x's org.apache.cordova.CordovaChromeClient: the web view's chrome client
// (the bridge here needs nothing from it, so the platform's defaults apply).
package org.apache.cordova;

import android.webkit.WebChromeClient;

import org.apache.cordova.api.CordovaInterface;

public class CordovaChromeClient extends WebChromeClient {

    /**
     * Both arguments are ignored here; Cordova's CordovaChromeClient keeps them.
     */
    public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
    }
}
