/*
 * Checks the sign-in lifecycle through UclassPlugin actions. It covers the heartbeat keeping or
 * dropping a session, logout and exit stopping the HomeworkService and LoginService timers, and
 * the zhenjiang edition's start, which opens a sign-in dialog and turns an authorization code into
 * a token and a uid. Each test gets a fresh AppHost. The heartbeat period is cut before the host
 * starts and restored afterwards, together with the edition mode, because both are static settings
 * shared with later tests. The timers are read by reflection from the services' static mTimer
 * fields, and waits poll with short sleeps because the timers appear and vanish asynchronously.
 */
package com.midero.uclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.midero.uclass.homework.HomeworkService;
import com.midero.uclass.network.NetworkService;
import com.midero.uclass.statistics.StatisticUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Login state, the heartbeat, logout, exit and the zhenjiang edition's start and sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginStateTest {
	private AppHost app;

	@Before
	public void start() throws Exception {
		// Set before AppHost is built, so the LoginService started at login beats every 200 and
		// the test sees several beats within a second.
		UclassConfig.GET_LOGINSTATUS_FREQUENCY = 200;
		app = new AppHost();
	}

	@After
	public void stop() {
		// Restores the shared static settings, so neither the short beat nor the zhenjiang mode
		// leaks into later tests.
		UclassConfig.GET_LOGINSTATUS_FREQUENCY = 300000;
		UclassConfig.EDITION_MODE = "";
		app.stop();
	}

	/** The timer a service keeps while it runs (null once stopped). */
	private static Object timer(Class<?> service) throws Exception {
		// mTimer is static, so get(null) reads it without an instance. If the field is renamed,
		// this throws NoSuchFieldException.
		Field f = service.getDeclaredField("mTimer");
		f.setAccessible(true);
		return f.get(null);
	}

	/** Signs in online as stud1 with ticket tgc, and waits until the homework and heartbeat timers run. */
	private void login(String tgc) throws Exception {
		// The final false asks for an online sign-in, the case that starts both timers. exec
		// returns at once, so the loop below waits for them.
		app.exec("UclassPlugin", "storeUserId", "u1", "stud1", tgc, "PRIV1", "org1", false);
		// Polls up to 250 times at 20 ms each, about 5 s, until both timers exist.
		for (int i = 0; i < 250 && (timer(HomeworkService.class) == null || timer(LoginService.class) == null); i++) {
			Thread.sleep(20);
		}
		assertNotNull(timer(HomeworkService.class));
		assertNotNull(timer(LoginService.class));
	}

	/** The app server's auth_logined result for tgc, through getLoginStatus. */
	private String loginStatus(String tgc) {
		List<String> calls = app.exec("UclassPlugin", "getLoginStatus", tgc);
		assertEquals(1, calls.size());
		// Strips the JSON escaping so that "result":" can be found as plain text.
		String call = calls.get(0).replace("\\", "");
		// ', true, marks a success callback. The whole call is the failure message, so a failed
		// check shows it.
		assertTrue(call, call.contains("', true, "));
		// Takes the single character after "result":", which is 10 characters long. For example,
		// ..."result":"1"... gives 1.
		return call.substring(call.indexOf("\"result\":\"") + 10).substring(0, 1);
	}

	@Test
	public void heartbeatKeepsTheSessionUntilTheAccountSignsInElsewhere() throws Exception {
		// Before any sign-in, the server reports 0 for TGC1.
		assertEquals("0", loginStatus("TGC1"));
		// The cookie is set now so that its removal by the later sign-out can be checked.
		app.exec("UclassPlugin", "setWebviewCookie", "http://127.0.0.1/", "JSESSIONID=s1");
		// Three history entries put the back-forward list at index 2, and the sign-out must bring
		// it back to 0.
		for (String page : new String[] {"login.html", "index.html", "bookshelf.html"}) {
			app.shadow().pushEntryToHistory("file:///android_asset/www/" + page);
		}
		login("TGC1");
		// Polls up to 100 times at 50 ms each until the heartbeat has made TGC1 current.
		for (int i = 0; i < 100 && !"1".equals(loginStatus("TGC1")); i++) {
			Thread.sleep(50); // the first beats make the session current, and "1" keeps it
		}
		Thread.sleep(500); // more "1" beats leave the session as it is
		assertEquals("1", loginStatus("TGC1"));
		assertNotNull(timer(LoginService.class));
		assertNotNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
		assertEquals(2, app.appView.copyBackForwardList().getCurrentIndex());

		// Sends a second sign-in of stud1 with another ticket through the heartbeat call. The test
		// expects this to end the TGC1 session.
		Map<Object, Object> elsewhere = new HashMap<Object, Object>();
		elsewhere.put("account", "stud1");
		elsewhere.put("CASTGC", "TGC2");
		new NetworkService(app.activity).AuthHeart(elsewhere);
		// Waits up to about 5 s for LoginService to drop its timer on a later beat.
		for (int i = 0; i < 250 && timer(LoginService.class) != null; i++) {
			Thread.sleep(20);
		}
		assertEquals(2, app.appView.copyBackForwardList().getCurrentIndex()); // the timer leaves the WebView to the UI thread
		// The toast, the cookie removal and the jump back in history appear only after the queued
		// main-thread tasks run, as the asserts below check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("帐号已在其它地方登录,现取消登录!", ShadowToast.getTextOfLatestToast());
		assertNull(timer(LoginService.class));
		assertNull(timer(HomeworkService.class));
		assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
		// Index 0 is login.html, the first page pushed.
		assertEquals(0, app.appView.copyBackForwardList().getCurrentIndex());
		// The server no longer reports TGC1 as current.
		assertEquals("0", loginStatus("TGC1"));
	}

	/** The sign-in dialog's page of a zhenjiang start. */
	private static WebView signInPage() {
		// The zhenjiang start must show its sign-in as the newest dialog, with a WebView as the
		// first child of its content.
		Dialog signIn = ShadowDialog.getLatestDialog();
		assertTrue(signIn.isShowing());
		return (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The activity's page once the sign-in was answered by a page load or a toast (10 s at most). */
	private static String pageAfterSignIn(UclassActivity activity) throws Exception {
		ShadowWebView page = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Up to 500 rounds of 20 ms, about 10 s, while the activity's page is still a data: URL
		// and no toast has appeared. The looper is idled each round so that posted results land.
		for (int i = 0; i < 500 && page.getLastLoadedUrl().startsWith("data:") && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return page.getLastLoadedUrl();
	}

	@Test
	public void zhenjiangLogoutRestartsIntoTheSignInWhoseUidReachesTheLoginPage() throws Exception {
		login("TGC1");
		// Switched after login, so the online sign-in above runs outside the zhenjiang flow and
		// only the logout sees the zhenjiang mode.
		UclassConfig.EDITION_MODE = "zhenjiang";
		app.exec("UclassPlugin", "logout");
		// Logout empties the recorded statistics actions. Exit instead leaves UserLogout in them,
		// as exitRecordsTheLogoutStopsHomeworkAndFinishes checks.
		assertTrue(StatisticUtils.actionItemList.isEmpty());
		assertNull(timer(HomeworkService.class));
		assertNull(timer(LoginService.class));
		assertTrue(app.activity.isFinishing());
		// Robolectric records the relaunch intent rather than starting it, so the test reads it
		// here.
		Intent restart = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(UclassActivity.class.getName(), restart.getComponent().getClassName());

		// Builds the new activity from that same intent, so any extras it carries reach the new
		// start.
		ActivityController<UclassActivity> zhenjiang = Robolectric.buildActivity(UclassActivity.class, restart).setup();
		try {
			WebView page = signInPage();
			// the sign-in page's part: the stand-in's redirect with its code, handed to the dialog
			HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
			// Redirects are not followed, so the Location header can be handed on to the dialog's
			// client.
			authorize.setInstanceFollowRedirects(false);
			assertEquals(302, authorize.getResponseCode());
			// true means the client took over the redirect instead of letting the page load it.
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorize.getHeaderField("Location")));
			assertEquals("file:///android_asset/www/login-zhenjiang.html", pageAfterSignIn(zhenjiang.get()));
			// guid must hold the uid the server returned for that code.
			assertEquals("u1", zhenjiang.get().getInterop().getPropertySync("guid"));
		} finally {
			// Destroyed in finally, so a failed assert still leaves no second activity running.
			zhenjiang.pause().stop().destroy();
		}
	}

	/** The toast of a zhenjiang start whose sign-in redirect brings code, where the page stays black. */
	private String zhenjiangSignInToast(String code) throws Exception {
		UclassConfig.EDITION_MODE = "zhenjiang";
		// Reset so that the toast read later comes from this start and not from an earlier one.
		ShadowToast.reset();
		ActivityController<UclassActivity> zhenjiang = Robolectric.buildActivity(UclassActivity.class).setup();
		try {
			WebView page = signInPage();
			// Hands the dialog a redirect to the auth server's default.html carrying the given
			// code, as the sign-in page would.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, UclassConfig.EPOINT_AUTH_SERVER_URL + "default.html?code=" + code);
			// The activity's page staying on data: shows the sign-in stopped before any real page
			// loaded.
			assertTrue(pageAfterSignIn(zhenjiang.get()).startsWith("data:"));
			return ShadowToast.getTextOfLatestToast();
		} finally {
			zhenjiang.pause().stop().destroy();
		}
	}

	@Test
	public void zhenjiangSignInWithACodeNeverIssuedFailsAtTheToken() throws Exception {
		// forged was never issued, so the token request fails.
		assertEquals("获取 Token 失败", zhenjiangSignInToast("forged"));
	}

	@Test
	public void zhenjiangSignInAnswersWithoutATokenOrAUidShowTheirError() throws Exception {
		// A folder the update server serves files from.
		File update = new File(app.servers.dataDir, "update");
		// Points auth requests at the update server, so the files written below act as its
		// oauth/Token and Data/GetUid answers.
		UclassConfig.EPOINT_AUTH_SERVER_URL = app.servers.updateUrl();
		// An empty object carries no access_token, so the first step fails.
		FileUtils.write(new File(update, "oauth/Token"), "{}", "UTF-8");
		assertEquals("获取 Token 失败", zhenjiangSignInToast("c1"));
		FileUtils.write(new File(update, "oauth/Token"), "{\"access_token\":\"t1\"}", "UTF-8");
		// A token now exists, but the GetUid answer has no uid, so the second step fails.
		FileUtils.write(new File(update, "Data/GetUid"), "{}", "UTF-8");
		assertEquals("获取 Guid失败", zhenjiangSignInToast("c2"));
	}

	@Test
	public void exitRecordsTheLogoutStopsHomeworkAndFinishes() throws Exception {
		// An online sign-in first, so exit has running timers to stop.
		login("TGC1");
		app.exec("UclassPlugin", "exitApplication");
		assertTrue(StatisticUtils.actionItemList.containsKey("UserLogout"));
		assertNull(timer(HomeworkService.class));
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void exitBeforeAnySignInFinishes() {
		// No sign-in happened, so there are no timers, yet exit must still finish the activity.
		app.exec("UclassPlugin", "exitApplication");
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void exitAfterAnOfflineSignInFinishes() throws Exception {
		// true is the offline flag. The user id is stored, but no service timers are expected, so
		// the test does not wait.
		app.exec("UclassPlugin", "storeUserId", "u1", "stud1", "TGC1", "PRIV1", "org1", true);
		app.exec("UclassPlugin", "exitApplication");
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void offlineTheLoginStatusErrsAndTheZhenjiangStartShowsTheNetworkError() throws Exception {
		// A null active network makes the connectivity check report offline.
		shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Checked with endsWith, so only the failure flag, the error text and the last flag
		// matter, not the callback id.
		assertTrue(app.exec("UclassPlugin", "getLoginStatus", "TGC1").get(0).endsWith("', false, \"network has been crashed!\", false)"));
		UclassConfig.EDITION_MODE = "zhenjiang";
		ActivityController<UclassActivity> zhenjiang = Robolectric.buildActivity(UclassActivity.class).setup();
		try {
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("无法连接到网络，请检查网络连接配置！", shadowOf(error).getMessage().toString());
			// Pressing the positive button on the network error, then idling the looper, finishes
			// the new activity.
			error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(zhenjiang.get().isFinishing());
		} finally {
			zhenjiang.pause().stop().destroy();
		}
	}
}
