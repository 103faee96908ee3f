/*
 * Wraps android.util.Log with a debug switch, falls back to LOG_TAG when the tag is null, and
 * swallows any exception thrown while logging. IS_DEBUG is true and nothing in the class changes
 * it, so every call logs.
 */
package com.midero.uclass.util;

import android.util.Log;

/**
 * Log 打印输出类
 */
public class LogUtil {
	/* 设置log TAG */
	public static String LOG_TAG = "Midero_UClass";
	/* 标志是否debug */
	private static boolean IS_DEBUG = true;

	public static void e(String tag, String msg) {
		try {
			if (IS_DEBUG) {
				Log.e(tag == null ? LOG_TAG : tag, msg);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A null object is logged as a fixed notice; any other object is logged through toString.
	 */
	public static void e(String tag, Object msg) {
		try {
			if (IS_DEBUG) {
				Log.e(tag == null ? LOG_TAG : tag, msg == null ? "This object is null !!" : msg.toString());
			}
		} catch (Exception e) {
		}
	}

	public static void i(String tag, String msg) {
		try {
			if (IS_DEBUG) {
				Log.i(tag == null ? LOG_TAG : tag, msg);
			}
		} catch (Exception e) {
		}
	}

	public static void w(String tag, String msg) {
		try {
			if (IS_DEBUG) {
				Log.w(tag == null ? LOG_TAG : tag, msg);
			}
		} catch (Exception e) {
		}
	}

	public static void d(String tag, String msg) {
		try {
			if (IS_DEBUG) {
				Log.d(tag == null ? LOG_TAG : tag, msg);
			}
		} catch (Exception e) {
		}
	}
}
