/*
 * Appends one timestamped line per call to a log file, opening and closing the file each time. The
 * method is static synchronized, so calls from several threads write whole lines one after
 * another.
 */
package com.midero.uclass.util;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把日志写入文件：每次调用在 log 文件夹下的 uclass.log 末尾追加一行，行首是时间。
 * 只写 logcat 的是 LogUtil。
 */
public class LogUtils {
	/* log 文件名 */
	public static final String LOG_FILE_NAME = "uclass.log";

	public static synchronized void writeLogToFile(String content) {
		// Local time in 24-hour form with seconds. Locale.US keeps the digits ASCII whatever the
		// device language.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		FileWriter writer = null;
		try {
			// true opens the file in append mode, so earlier lines stay. A missing file is
			// created, but a missing folder raises an IOException that is only printed.
			writer = new FileWriter(LocalFileUtils.getLogDir() + "/" + LOG_FILE_NAME, true);
			writer.write(time + " " + content + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// writer stays null when the constructor failed, and then there is nothing to close.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
