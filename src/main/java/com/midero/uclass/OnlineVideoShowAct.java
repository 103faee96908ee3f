/*
 * Shows an online video page in a full-screen WebView. onCreate inflates the layout, configures
 * the WebView and loads the URL chosen from the launching intent. When the page closes its window,
 * the caller's WebView is reloaded through UclassUtils and this screen finishes. Back with no
 * WebView history also reloads the caller's WebView.
 */
package com.midero.uclass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.midero.uclass.util.UclassUtils;

/**
 * 视频播放界面
 */
public class OnlineVideoShowAct extends Activity {

	private WebView mWebvView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_show);
		mWebvView = (WebView) findViewById(R.id.video_webview);
		initWebView();
		openVideo();
	}

	private void openVideo() {
		String url = "";
		// The provider extra picks which extra holds the URL: "shangxuetang" reads bookUrl,
		// "woxue" reads videoUrl, and any other value leaves the empty string to load.
		String videoProvider = getIntent().getStringExtra("videoProvider");
		if ("shangxuetang".equals(videoProvider)) {
			url = getIntent().getStringExtra("bookUrl");
		} else if ("woxue".equals(videoProvider)) {
			url = getIntent().getStringExtra("videoUrl");
		}
		mWebvView.loadUrl(url);
	}

	private void initWebView() {
		WebViewClient wbc = new WebViewClient();
		mWebvView.setWebViewClient(wbc);

		mWebvView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {// 当视频界面调用js的onCloseWindow函数后关闭此界面
				// The calling page is reloaded before this screen finishes, so it is fresh when it
				// shows again.
				UclassUtils uclassUtils = new UclassUtils();
				uclassUtils.reloadWebview(OnlineVideoShowAct.this);
				finish();
				super.onCloseWindow(window);
			}
		});

		WebSettings webSetting = mWebvView.getSettings();
		webSetting.setJavaScriptEnabled(true);// 支持javascript
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setPluginState(WebSettings.PluginState.ON);
		webSetting.setDomStorageEnabled(true);
		webSetting.setSupportZoom(false);
		mWebvView.setId(6);
		mWebvView.getSettings().setLoadWithOverviewMode(true);
		mWebvView.requestFocus();
		mWebvView.requestFocusFromTouch();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the WebView has history, Back only steps back within it. Otherwise Back reloads the
		// caller's page, and default key handling runs for every key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebvView.canGoBack()) {
			mWebvView.goBack(); // goBack()表示返回WebView的上一页面
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UclassUtils uclassUtils = new UclassUtils();
			uclassUtils.reloadWebview(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The null check and the nulling of the field keep the destroyed view from being touched
		// again.
		if (mWebvView != null) {
			mWebvView.destroy();
			mWebvView = null;
		}
		super.onDestroy();
	}

}
