/*
 * Drives the UclassPlugin video and book actions and checks what they start. started drains the
 * activities the app launched until it finds one with the wanted action, skipping any others.
 * videoPage checks that the manifest routes the intent to OnlineVideoShowAct, builds that activity
 * and returns the shadow of its WebView. The online-book test then presses the back key on that
 * page and reads the main page's reload counter.
 */
package com.midero.uclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.midero.uclass.util.Books;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Videos: the base URL, players for flv/wmv, the video page for swf and the online book, its back key. */
@RunWith(RobolectricTestRunner.class)
public class OnlineVideoTest {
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
	 * Returns null when no launched intent matches. Each call consumes the intents it looked at,
	 * so a second call sees only later launches.
	 */
	private Intent started(String action) {
		Intent intent;
		do {
			intent = shadowOf(app.activity).getNextStartedActivity();
		} while (intent != null && !action.equals(intent.getAction()));
		return intent;
	}

	/** The video page from the intent the app sent, and its web view's shadow. */
	private ShadowWebView videoPage(Intent intent, OnlineVideoShowAct[] act) {
		// Resolves through the package manager, so the test fails if the manifest's intent filter
		// stops matching.
		assertEquals(OnlineVideoShowAct.class.getName(),
				app.activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// act is a one-slot array, so the caller keeps the built activity next to the returned
		// shadow.
		act[0] = Robolectric.buildActivity(OnlineVideoShowAct.class, intent).setup().get();
		return shadowOf((WebView) act[0].findViewById(6));
	}

	@Test
	public void baseUrlForWoxueAndErrorForNoProvider() throws Exception {
		// For woxue, the result message is the configured base URL.
		assertEquals(UclassConfig.WOXUE_BASE_URL, Books.message(app.exec("UclassPlugin", "getVideoBaseUrl", "woxue").get(0)));
		// An empty provider must produce a failure callback.
		String error = app.exec("UclassPlugin", "getVideoBaseUrl", "").get(0);
		// Either spacing around the failure flag is accepted.
		assertTrue(error, error.contains("', false,") || error.contains("',false,"));
		assertEquals("videoProvider is null", Books.message(error));
	}

	@Test
	public void flvGoesToAPlayerOrTellsThereIsNone() throws Exception {
		// checkActivities(true) makes starting an activity that nothing handles throw, so the
		// app's no-player path runs.
		shadowOf(app.activity.getApplication()).checkActivities(true);
		app.exec("UclassPlugin", "showOnlineVideo", "flv", "/v/a.flv", "woxue");
		// Nothing was started for flv; a toast with the no-player text was shown instead.
		assertNull(started(Intent.ACTION_VIEW));
		// The toast uses a custom view, so its text is read from toast_msg.
		TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg);
		assertEquals(app.activity.getString(R.string.no_online_video_player), text.getText().toString());
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "org.player";
		player.activityInfo.name = "org.player.Play";
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.parse(UclassConfig.WOXUE_BASE_URL + "/v/b.wmv"), "video/*"), player);
		app.exec("UclassPlugin", "showOnlineVideo", "wmv", "/v/b.wmv", "woxue");
		Intent play = started(Intent.ACTION_VIEW);
		// The relative path is joined to the woxue base URL, and the intent carries the generic
		// video type.
		assertEquals(UclassConfig.WOXUE_BASE_URL + "/v/b.wmv", play.getDataString());
		assertEquals("video/*", play.getType());
	}

	@Test
	public void swfPlaysInTheVideoPage() throws Exception {
		app.exec("UclassPlugin", "showOnlineVideo", "swf", "v/c.swf", "woxue");
		ShadowWebView page = videoPage(started("com.midero.uclass.OnlineVideoShowAct"), new OnlineVideoShowAct[1]);
		assertEquals("file:///android_asset/www/swf.html?swfUrl=v%2Fcdotswf", page.getLastLoadedUrl());
	}

	@Test
	public void onlineBookLoadsAndBackStepsBackOrReloadsTheShelf() throws Exception {
		// signed in online: the reload receiver is registered
		app.exec("UclassPlugin", "storeUserId", "u1", "acc", "tgc", "priv", "org", false);
		// A book URL on the local HTTP server. The test checks only that it is loaded exactly as
		// given.
		String book = "http://127.0.0.1:" + app.servers.httpPort + "/book/1";
		app.exec("UclassPlugin", "openShangexuetangBook", book);
		OnlineVideoShowAct[] act = new OnlineVideoShowAct[1];
		ShadowWebView page = videoPage(started("com.midero.uclass.OnlineVideoShowAct"), act);
		assertEquals(book, page.getLastLoadedUrl());
		// Tells the shadow the page has history, so back steps back inside the book.
		page.setCanGoBack(true);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		act[0].onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, page.getGoBackInvocations());
		// Waits on an id that no call uses, only to drain the main looper so any reload the back
		// key posted has run.
		app.results("-", 0);
		// Stepping back inside the book does not reload the main page.
		assertEquals(0, app.shadow().getReloadInvocations());
		// With no history left, back no longer calls goBack. The main page reloads once, through
		// the receiver registered at sign-in.
		page.setCanGoBack(false);
		act[0].onKeyDown(KeyEvent.KEYCODE_BACK, back);
		app.results("-", 0);
		assertEquals(1, page.getGoBackInvocations());
		assertEquals(1, app.shadow().getReloadInvocations());
	}
}
