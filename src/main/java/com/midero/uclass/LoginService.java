/*
 * Polls the server on a timer to check that the stored login is still valid, and ends the session
 * when it is not. refreshLoginStatus replaces any running timer with a new one that sends the
 * saved account and CAS cookies to the heartbeat call. A result of "0" notifies the handler, logs
 * out, clears cookies, stops the homework timer, returns the WebView to its first history entry
 * and cancels polling. The timer is static, and each refreshLoginStatus call cancels the previous
 * loop before starting its own.
 */
package com.midero.uclass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebBackForwardList;

import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.homework.HomeworkService;
import com.midero.uclass.network.NetworkService;
import com.midero.uclass.util.UclassUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class LoginService {

	private static Timer mTimer;

	@SuppressLint("HandlerLeak")
	public static void refreshLoginStatus(final CordovaWebView webview,
			final Context context, final Handler handler) {

		// Cancelling first keeps repeated calls from stacking loops; after this mTimer is null, so
		// a fresh Timer is always made.
		stopRefreshData();
		if (mTimer == null) {
			mTimer = new Timer();
		}

		final PrefereStore ps = new PrefereStore(context);
		// The first check fires one period after scheduling, then once per period.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				
				Map<Object, Object> paramMap = new HashMap<Object, Object>();
				paramMap.put("account", ps.getUserAccount());
				paramMap.put("CASTGC", ps.getCasTgc());
				paramMap.put("CASPRIVACY", ps.getCasPrivacy());
				try {
					NetworkService ns = new NetworkService(context);
					String data = ns.AuthHeart(paramMap);
					
					// The reply nests JSON inside string fields, so body and then content are each
					// read as text and parsed again before result is read; a missing field throws
					// and skips this run.
					JSONObject jsonObj = new JSONObject(data);
					JSONObject body = new JSONObject(jsonObj.getString("body"));
					JSONObject content = new JSONObject(body.getString("content"));
					String result = content.getString("result");
					
					if (UclassUtils.IS_DEBUG)
						Log.i("LoginService", "LoginService  result <<<>>>>>  " + result);

					if(result.equals("1")) {
						
					}
					else if(result.equals("0")){
						handler.sendEmptyMessage(0);
						
						new NetworkService(context).logout(paramMap);
						
						// 清空cookie
						UclassActivity.removeAllCookie(webview);
						// 停止获取作业数据的定时器
						HomeworkService.stopRefreshData();
						
						// WebView methods must run on the UI thread, not on this timer's.
						webview.post(new Runnable() {
							public void run() {
								WebBackForwardList wbflist = webview
										.copyBackForwardList();
								int index = wbflist.getCurrentIndex();
								
								// Stepping by minus the current index lands on history entry 0; at
								// index 3, for example, it steps back 3 pages.
								webview.goBackOrForward(-index);
							}
						});
						// Cancelling from inside the task is allowed: this run finishes and no
						// further runs start.
						LoginService.stopRefreshData();
					}
					
				} catch (Exception e) {
					// A network or parsing failure only skips this run, and the timer keeps
					// polling.
					if (UclassUtils.IS_DEBUG)
						e.printStackTrace();
				}

			}
		}, UclassConfig.GET_LOGINSTATUS_FREQUENCY,
				UclassConfig.GET_LOGINSTATUS_FREQUENCY);
	}

	public static void stopRefreshData() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

}
