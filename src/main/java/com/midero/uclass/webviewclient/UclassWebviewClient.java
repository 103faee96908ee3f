/*
 * Cordova web view client that adds only debug logging: each overridden callback logs its URL or
 * error when UclassUtils.IS_DEBUG is set, then hands the call unchanged to CordovaWebViewClient.
 */
package com.midero.uclass.webviewclient;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.midero.uclass.util.UclassUtils;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;

public class UclassWebviewClient extends CordovaWebViewClient {

	public UclassWebviewClient(CordovaInterface cordova, CordovaWebView view) {
		super(cordova, view);
		// Only the two-argument constructor enables plugins, as the single-argument one has no
		// view to configure.
		view.getSettings().setPluginState(WebSettings.PluginState.ON);
	}

	public UclassWebviewClient(CordovaInterface cordova) {
		super(cordova);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view,
			String url) {
		if(UclassUtils.IS_DEBUG){
			Log.i(UclassUtils.LOGTAG, "UclassWebviewClient shouldInterceptRequest url == "+url);
		}
		// Returns the parent's response, so no request is answered here, unlike the book-page
		// handling in the ICS client.
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webview, String url) {
		if(UclassUtils.IS_DEBUG){
			Log.i(UclassUtils.LOGTAG, "UclassWebviewClient shouldOverrideUrlLoading url == "+url);
		}
		// The navigation decision stays with Cordova; the log only shows which URL was asked
		// about.
		return super.shouldOverrideUrlLoading(webview, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if(UclassUtils.IS_DEBUG){
			Log.i(UclassUtils.LOGTAG, "UclassWebviewClient onPageStarted url == "+url);
		}
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if(UclassUtils.IS_DEBUG){
			Log.i(UclassUtils.LOGTAG, "UclassWebviewClient onPageFinished arg1 == "+url);
		}
		super.onPageFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
		if(UclassUtils.IS_DEBUG){
			Log.i(UclassUtils.LOGTAG, "UclassWebviewClient onReceivedError error =="+errorCode+ ";"+description+ " ; "+failingUrl);
		}
		// The error details are logged before the parent's own error handling runs.
		super.onReceivedError(webview, errorCode, description, failingUrl);
	}

}
