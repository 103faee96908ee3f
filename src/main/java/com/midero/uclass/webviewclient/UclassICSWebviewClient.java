/*
 * Serves book pages to the web view as images. Requests whose URL starts with "bookpage" are
 * answered with a rendered PDF page. Every other request, and the page-load, navigation and error
 * callbacks, goes to the Cordova parent after optional debug logging. shouldInterceptRequest picks
 * the branch, and getPdfPageInputStream parses the book id and page number, looks up the book and
 * asks the shared PdfUtils for the page bitmap as a stream.
 */
package com.midero.uclass.webviewclient;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.midero.uclass.pdf.BookInfo;
import com.midero.uclass.pdf.PdfUtils;
import com.midero.uclass.util.UclassUtils;

import java.io.InputStream;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;

public class UclassICSWebviewClient extends IceCreamCordovaWebViewClient {
	
	/**
	 * Kept so page rendering can reach the activity; mWebview is set only by the two-argument
	 * constructor.
	 */
	private CordovaInterface mCordova;
	private CordovaWebView mWebview;

	public UclassICSWebviewClient(CordovaInterface cordova,
			CordovaWebView view) {
		super(cordova, view);
		mCordova = cordova;
		mWebview = view;
		// Turns on plugin content in this web view's settings.
		view.getSettings().setPluginState(WebSettings.PluginState.ON);
		
	}

	public UclassICSWebviewClient(CordovaInterface cordova) {
		super(cordova);
		mCordova = cordova;
	}
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view,
			String url) {
		if(UclassUtils.IS_DEBUG){
			Log.i(UclassUtils.LOGTAG, "UclassICSWebviewClient shouldInterceptRequest url == "+url);
		}
		WebResourceResponse response = null;
        // A "bookpage" request is never passed to super, so its response is built here entirely
        // from the rendered page.
        if (url.startsWith("bookpage")) {
        	// Frees memory before each page is rendered.
        	UclassUtils.releaseMemory(mCordova.getActivity(), mWebview);
            // The mime type is left null and the encoding is given as UTF-8.
            response = new WebResourceResponse(null, "UTF-8",
                    getPdfPageInputStream(url));
        } else {
            response = super.shouldInterceptRequest(view, url);
        }
        return response;
	}

    // url form: bookpage.../<bookId>/<pageNumber>
    private InputStream getPdfPageInputStream(String url) {
    	Log.i(UclassUtils.LOGTAG, "url: "+url);
        PdfUtils pdf = PdfUtils.getPdfUtilsInstance(mCordova.getActivity());
        Bitmap bitm = null;
        // Any failure (too few path parts, a non-numeric page or an unknown book) is logged and
        // leaves bitm null, for which convertBitmapToInputstream gives no stream.
        try {
	        String[] component = url.split("/");
	        // Page numbers in the URL start at 1 while the renderer counts from 0; for
	        // "bookpage/abc/3", splitting on "/" gives ["bookpage","abc","3"], so the book is
	        // "abc" and the position is 2.
	        int pagePosition = Integer.parseInt(component[2]) - 1;
	        BookInfo book = UclassUtils.getBookById(component[1]);
	        bitm = pdf.getPageBitmap(book.getBookId(), book.getFilePath(),
	                pagePosition, book.getBookId());
        } catch (Exception e) {
        	Log.e(UclassUtils.LOGTAG, "no page for " + url + ": " + e);
        }
        return pdf.convertBitmapToInputstream(bitm);
    }

    @Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(UclassUtils.IS_DEBUG){
			Log.i(UclassUtils.LOGTAG, "UclassICSWebviewClient shouldOverrideUrlLoading url == "+url);
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if(UclassUtils.IS_DEBUG){
			Log.i(UclassUtils.LOGTAG, "UclassICSWebviewClient onPageStarted url == "+url);
		}
		super.onPageStarted(view, url, favicon);
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		if(UclassUtils.IS_DEBUG){
			Log.i(UclassUtils.LOGTAG, "UclassICSWebviewClient onPageFinished url == "+url);
		}
		super.onPageFinished(view, url);
	}
	@Override
	public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
		if(UclassUtils.IS_DEBUG){
			Log.i(UclassUtils.LOGTAG, "UclassICSWebviewClient  onReceivedError error =="+errorCode+ ";"+description+ " ; "+failingUrl);
		}
		super.onReceivedError(webview, errorCode, description, failingUrl);
	}
	
	
}
