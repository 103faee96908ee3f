// Stand-in for Cordova 2.x's org.apache.cordova.IceCreamCordovaWebViewClient: the client for API 11+,
// where shouldInterceptRequest exists; here it behaves as CordovaWebViewClient.
package org.apache.cordova;

import org.apache.cordova.api.CordovaInterface;

public class IceCreamCordovaWebViewClient extends CordovaWebViewClient {

    public IceCreamCordovaWebViewClient(CordovaInterface cordova) {
        super(cordova);
    }

    public IceCreamCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        super(cordova, view);
    }
}
