// Stands in for edtFTPj 2.x's com.enterprisedt.util.debug.Logger: a named logger, written
// through android.util.Log with the name as tag.
package com.enterprisedt.util.debug;

import android.util.Log;

public class Logger {

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	/**
	 * Messages always go to Android's Log here; edtFTPj's own Logger passes them on only at or
	 * above the level set by Logger.setLevel.
	 */
	public void info(String message) {
		Log.i(tag, message);
	}

	public void error(String message, Throwable t) {
		Log.e(tag, message, t);
	}
}
