/*
 * Holds string properties that page scripts set and read through a WebView JavaScript bridge; the
 * accessors are synchronized because bridge calls arrive on a WebView background thread.
 */
package com.midero.uclass;

import android.webkit.JavascriptInterface;

import java.util.HashMap;

public class Interop {

    private HashMap<String, String> props = new HashMap<String, String>();

    @JavascriptInterface
    public synchronized void setPropertySync(String property, String value) {
        props.put(property, value);
    }

    @JavascriptInterface
    public synchronized String getPropertySync(String property) {
        return props.get(property);
    }

    @JavascriptInterface
    public synchronized void postWebPageMessage(String message) {
    }
}
