/*
 * String download states, kept apart from the integer codes in Constant.
 */
package com.midero.uclass.util;

public class DownloadStatus {
	public static String UNDOWNLOAD = "100";
	public static String DOWNLOADING = "101";
	public static String DOWNLOAD_COMPLETE = "102";
}
