/*
 * Robolectric tests of the web reader side of UclassPlugin. A shelved book's pages are fetched
 * through the web view client's shouldInterceptRequest as bookpage/<id>/<page> images, and
 * getPageText reads the text inside a rectangle given as fractions of the page. A second test
 * covers copying to the clipboard, cookie replacement with its copy in PrefereStore, and the
 * reported screen size. Each test gets a new AppHost, which is stopped afterwards.
 */
package com.midero.uclass.webviewclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import com.midero.uclass.AppHost;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.util.Books;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web reader: page images through the app's web view client, page text, clipboard, cookies, pixels. */
@RunWith(RobolectricTestRunner.class)
public class WebReaderTest {
	private AppHost app;

	@Before
	public void start() throws Exception {
		app = new AppHost();
	}

	@After
	public void stop() {
		app.stop();
	}

	/**
	 * Returns the message of the first page call, or null when the action made none.
	 */
	private String call(String action, Object... args) throws Exception {
		List<String> calls = app.exec("UclassPlugin", action, args);
		return calls.isEmpty() ? null : Books.message(calls.get(0));
	}

	/**
	 * Builds the getPageText argument for page 1 of w1; the points are fractions of the page size
	 * sent as strings inside JSON text, e.g. x 0.05 is 5% across.
	 */
	private static String points(float x1, float y1, float x2, float y2) throws Exception {
		return new JSONObject().put("bookId", "w1").put("pageNumber", 1)
				.put("startPoint", new JSONObject().put("x", "" + x1).put("y", "" + y1).toString())
				.put("endPoint", new JSONObject().put("x", "" + x2).put("y", "" + y2).toString()).toString();
	}

	@Test
	public void bookpageAnswersThePageImageAndItsText() throws Exception {
		Books.shelve(app, Books.book("w1", "Reader", "first page", ""));
		call("getAllBookInfo");
		File pdf = new File(UclassUtils.getBookById("w1").getFilePath()), away = new File(pdf.getPath() + ".away");
		// Renaming the file away makes the first request find no PDF, which must give empty data
		// rather than throw; the second request, after the rename back, must render.
		assertTrue(pdf.renameTo(away)); // asked for while its file is not there, then again once it is
		assertEquals(null, app.shadow().getWebViewClient().shouldInterceptRequest(app.appView, "bookpage/w1/1").getData());
		assertTrue(away.renameTo(pdf));
		WebResourceResponse page = app.shadow().getWebViewClient().shouldInterceptRequest(app.appView, "bookpage/w1/1");
		Bitmap bmp = BitmapFactory.decodeStream(page.getData());
		// Pages render 1280 wide in the page's aspect ratio: a 612 x 792 point page gives 1280 *
		// 792 / 612 = 1656 pixels under integer division.
		assertEquals(1280, bmp.getWidth());
		assertEquals(1280 * 792 / 612, bmp.getHeight());
		// Counts sampled pixels with a dark blue channel in the top quarter and left half, where
		// text at 72, 700 points lands; more than 50 shows the text was drawn.
		int dark = 0;
		for (int y = 0; y < bmp.getHeight() / 4; y += 2) {
			for (int x = 0; x < bmp.getWidth() / 2; x += 2) {
				dark += (bmp.getPixel(x, y) & 0xff) < 100 ? 1 : 0;
			}
		}
		assertTrue(dark > 50);

		assertEquals("first page", call("getPageText", points(0.05f, 0.05f, 0.95f, 0.2f)));
		// A flat rectangle from 5% to 20% across at 12% down catches only the start of the line:
		// "fi" and a little more, under ten characters.
		String part = call("getPageText", points(0.05f, 0.12f, 0.2f, 0.12f));
		assertTrue(part, part.startsWith("fi") && part.length() < 10);
		// Page 2 holds an empty string, so once it is loaded the same rectangle yields the failure
		// message.
		app.shadow().getWebViewClient().shouldInterceptRequest(app.appView, "bookpage/w1/2");
		assertEquals("Get text faild!", call("getPageText", points(0.05f, 0.05f, 0.95f, 0.2f).replace("\"pageNumber\":1", "\"pageNumber\":2")));
	}

	@Test
	public void copyCookiesAndPixels() throws Exception {
		call("copyTextString", "copied words");
		ClipboardManager clip = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied words", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// A cookie is set first to show that setWebviewCookie replaces the old cookies rather than
		// adding to them.
		CookieManager.getInstance().setCookie("http://127.0.0.1/app", "old=0");
		// The success flag appears as ", true," in the raw page call.
		assertTrue(app.exec("UclassPlugin", "setWebviewCookie", "http://127.0.0.1/app", "a=1; b=2").get(0).contains(", true,"));
		String cookies = CookieManager.getInstance().getCookie("http://127.0.0.1/app");
		assertTrue(cookies, cookies.contains("a=1") && cookies.contains("b=2") && !cookies.contains("old"));
		// The cookie string is also kept, exactly as given, for the current account.
		assertEquals("a=1; b=2", new PrefereStore(app.activity).getCurrentAccountCookies());

		DisplayMetrics dm = app.activity.getResources().getDisplayMetrics();
		// Reported as width*height from the display metrics, e.g. 1080 wide and 1920 high give
		// 1080*1920.
		assertEquals(dm.widthPixels + "*" + dm.heightPixels, call("getDevicePixels"));
	}
}
