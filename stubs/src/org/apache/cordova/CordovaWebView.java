// Stand-in for Cordova 2.x's org.apache.cordova.CordovaWebView: the web view with the plug-in registry.
// It reads res/xml/config.xml (<plugins><plugin name="Service" value="class"/></plugins> and
// <access origin="..."/>), creates a plug-in on its first use and hands it `cordova` and `webView`.
// The page reaches the plug-ins through ONE JavaScript interface, named "_cordovaNative", whose
// exec(service, action, callbackId, argsJson) runs plugin.execute(action, args, callbackContext);
// stubs/www/cordova.js is its page-side half. getPlugin(service) looks a plug-in up.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class CordovaWebView extends WebView {
    private final CordovaInterface cordova;
    private final Map<String, String> pluginClasses = new HashMap<String, String>();
    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    /** context is the activity, which must be a CordovaInterface. */
    public CordovaWebView(Context context) {
        super(context);
        cordova = (CordovaInterface) context;
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeBridge(), "_cordovaNative");
        int id = getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            return;
        }
        XmlResourceParser xml = getResources().getXml(id);
        try {
            for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
                    pluginClasses.put(xml.getAttributeValue(null, "name"),
                            xml.getAttributeValue(null, "value"));
                } else if (e == XmlPullParser.START_TAG && "access".equals(xml.getName())) {
                    Config.addWhiteListEntry(xml.getAttributeValue(null, "origin"));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot read res/xml/config.xml", e);
        } finally {
            xml.close();
        }
    }

    /** The plug-in registered under service, created on first use; null if none is registered. */
    public synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        String className = pluginClasses.get(service);
        if (plugin == null && className != null) {
            try {
                plugin = (CordovaPlugin) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new RuntimeException("cannot create plug-in " + className, e);
            }
            // The fields are set directly and no initialize call is made, unlike Cordova, which
            // calls initialize(cordova, webView) on a newly created plug-in.
            plugin.cordova = cordova;
            plugin.webView = this;
            plugins.put(service, plugin);
        }
        return plugin;
    }

    /** The object the page sees as _cordovaNative. */
    public class NativeBridge {
        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String argsJson) {
            CallbackContext callbackContext = new CallbackContext(callbackId, CordovaWebView.this);
            CordovaPlugin plugin = getPlugin(service);
            // An unknown service, a false return and a JSON error all reach the page as plain
            // ERROR results with a text message, where Cordova reports CLASS_NOT_FOUND_EXCEPTION,
            // INVALID_ACTION or JSON_EXCEPTION statuses.
            if (plugin == null) {
                callbackContext.error("Class not found: " + service);
                return;
            }
            try {
                if (!plugin.execute(action, new CordovaArgs(new JSONArray(argsJson)), callbackContext)) {
                    callbackContext.error("Invalid action: " + action);
                }
            } catch (JSONException e) {
                callbackContext.error("JSON error: " + e.getMessage());
            }
        }
    }
}
