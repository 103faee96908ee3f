// Stand-in for Cordova 2.x's org.apache.cordova.DroidGap: the activity that hosts the CordovaWebView.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class DroidGap extends Activity implements CordovaInterface {
    protected CordovaWebView appView;
    private CordovaPlugin activityResultCallback;

    /** Makes appView with the default clients and shows it. */
    public void init() {
        appView = new CordovaWebView(this);
        if (Build.VERSION.SDK_INT < 11) {
            appView.setWebViewClient(new CordovaWebViewClient(this, appView));
        } else {
            appView.setWebViewClient(new IceCreamCordovaWebViewClient(this, appView));
        }
        appView.setWebChromeClient(new CordovaChromeClient(this, appView));
        setContentView(appView);
    }

    public void loadUrl(String url) {
        // Calling this before init() throws a NullPointerException here; Cordova's DroidGap calls
        // init() itself when appView is null.
        appView.loadUrl(url);
    }

    /** A string extra of the starting intent, or defaultValue. */
    public String getStringProperty(String name, String defaultValue) {
        Bundle extras = getIntent().getExtras();
        String value = extras == null ? null : extras.getString(name);
        return value == null ? defaultValue : value;
    }

    /** No spinner is ever shown here, so there is nothing to stop. */
    public void spinnerStop() {
    }

    /** Called by CordovaWebViewClient when a page fails to load; the app overrides it. */
    public void onReceivedError(int errorCode, String description, String failingUrl) {
    }

    public Activity getActivity() {
        return this;
    }

    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
