// Stands in for the sign-in SDK's EpointAuth: shows the authorize page in a dialog's WebView and
// hands the code of the redirect to redirectUri to the listener.
package com.quaralia.auth.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EpointAuth {
	private final Context mContext;
	private final String mClientId;
	private final String mRedirectUri;
	private final String mAuthorizeUrl;

	public EpointAuth(Context context, String clientId, String redirectUri, String scope, String authorizeUrl) {
		mContext = context;
		mClientId = clientId;
		mRedirectUri = redirectUri;
		mAuthorizeUrl = authorizeUrl;
	}

	/** The redirect's "code" (null if it has none) goes to onComplete; a dialog closed before the redirect to onCancel. */
	public void authorize(final EpointAuthListener listener, int type) {
		final Dialog dialog = new Dialog(mContext);
		WebView webView = new WebView(mContext);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(mRedirectUri)) {
					return false;
				}
				Bundle values = new Bundle();
				values.putString("code", Uri.parse(url).getQueryParameter("code"));
				dialog.setOnDismissListener(null);
				dialog.dismiss();
				listener.onComplete(values);
				return true;
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				listener.onCancel();
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		webView.loadUrl(mAuthorizeUrl + "?client_id=" + Uri.encode(mClientId) + "&redirect_uri=" + Uri.encode(mRedirectUri)
				+ "&response_type=code");
	}
}
