// Stand-in for Cordova 2.x's org.apache.cordova.CordovaWebViewClient: the web view's client; a page
// load error goes to DroidGap.onReceivedError.
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

/**
 * Only load errors are handled here; Cordova's client also overrides URL loading and page-load
 * events.
 */
public class CordovaWebViewClient extends WebViewClient {
    private final CordovaInterface cordova;
    private CordovaWebView appView;

    public CordovaWebViewClient(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    public void setWebView(CordovaWebView view) {
        this.appView = view;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (cordova instanceof DroidGap) {
            ((DroidGap) cordova).onReceivedError(errorCode, description, failingUrl);
        }
    }
}
