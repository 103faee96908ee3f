/*
 * Runs a repeating background refresh of the homework list on one static Timer. On each tick, if
 * the network is up, it holds homeworkSynchronizedFlag, clears the complete-id cache, and requests
 * homework for the stored user. The request window runs from GET_GOMEWORK_FREQUENCY days before
 * today to tomorrow. stopRefreshData cancels the timer, and refreshHomeworkListData calls it first
 * so that only one timer runs.
 */
package com.midero.uclass.homework;

import android.content.Context;
import android.util.Log;

import com.midero.uclass.UclassConfig;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.network.NetworkStatus;
import com.midero.uclass.util.UclassUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 作业服务类
 */
public class HomeworkService {
	private static Timer mTimer;

	public static void refreshHomeworkListData(final Context context) {
		// A cancelled Timer cannot be scheduled again, so the old one is dropped and a new one is
		// created.
		stopRefreshData();
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// The first run starts immediately (delay 0) and then repeats every
		// REFRESH_HOMEWORKLIST_FREQUENCY milliseconds.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (UclassUtils.IS_DEBUG) {
					Log.i(UclassUtils.LOGTAG, "refresh HomeworkList Data!");
				}
				if (NetworkStatus.getInstance(context).isNetWorkEnable()) {
					// 网络可用时获取作业列表
					synchronized (UclassConfig.homeworkSynchronizedFlag) {
						Log.e("homework", "getHomeworkList");
						UclassUtils.clearConpleteIdCache();
						SimpleDateFormat mDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd", Locale.CHINA);
						Date beginDate = new Date();
						// Date normalises out-of-range days. With a window of 7 on the 3rd, day -4
						// rolls back into the previous month.
						beginDate.setDate(beginDate.getDate()
								- UclassConfig.GET_GOMEWORK_FREQUENCY);
						Date endDate = new Date();
						endDate.setDate(endDate.getDate() + 1);

						Map<Object, Object> paramMap = new HashMap<Object, Object>();
						paramMap.put("beginDate",
								mDateFormat.format(beginDate));
						paramMap.put("endDate", mDateFormat.format(endDate));
						PrefereStore pref = new PrefereStore(context);
						paramMap.put("userID", pref.getUserId());
						new HomeworkUtil(context).getHomeworkList(paramMap);
					}
				}
			}
		}, 0, UclassConfig.REFRESH_HOMEWORKLIST_FREQUENCY);
	}

	public static void stopRefreshData() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
}
