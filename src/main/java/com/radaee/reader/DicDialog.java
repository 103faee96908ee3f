/*
 * Dialog that shows a dictionary lookup page for a string in a web view. Build it with
 * createDicDialog, then call bindAction once to find the views and wire the close button. Then
 * call show with the text, which needs the dicWebview that bindAction sets.
 */
package com.radaee.reader;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.midero.uclass.R;
import com.midero.uclass.UclassConfig;

import java.net.URLEncoder;

public class DicDialog extends Dialog implements View.OnClickListener{
	private Context mContext;
	private WebView dicWebview;
	private Button closeBtn;
	/**
	 * Holds the most recently created dialog; bindAction looks its views up through it.
	 */
	private static DicDialog mDicDialog;
	private String contentStr;
	private DicDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	public static DicDialog createDicDialog(Context context){
		mDicDialog = new DicDialog(context, R.style.DicDialog);
		mDicDialog.setContentView(R.layout.dictionary_dialog);
		return mDicDialog;
	}
	
	public void bindAction(){
		dicWebview = (WebView) mDicDialog.findViewById(R.id.dic_webview);
		WebSettings webSetting = dicWebview.getSettings();
		// A plain WebViewClient keeps links opening inside this web view.
		WebViewClient webviewClient = new WebViewClient();
		dicWebview.setWebViewClient(webviewClient);
		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		closeBtn = (Button) mDicDialog.findViewById(R.id.dic_close);
		closeBtn.setOnClickListener(this);
	}
	
	private void loadUrl(String dicStr){
		dicWebview.clearHistory();
		dicWebview.freeMemory();
		// The text is URL-encoded and appended to DIC_URL, so "big cat" is sent as "big+cat".
		dicWebview.loadUrl(UclassConfig.DIC_URL+URLEncoder.encode(dicStr));
	}
	
	public void show(String dicStr){
		loadUrl(dicStr);
		super.show();
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.dic_close){
			dismiss();
		}
	}
}
