/*
 * Shared integer codes for download transport modes and device types. The 0 to 5 codes mark a
 * resource as unfinished, downloading, paused, waiting, finished or class-share finished.
 */
package com.midero.uclass.util;

public class Constant {

	public static int FTP_DOWNLOAD_MODE = 100;
	public static int OSS_DOWNLOAD_MODE = 101;
	public static int HTTP_DOWNLOAD_MODE = 102;

	public static int OSS_DEVICE_TYPE = 3;
	public static int ZJ_DEVICE_TYPE = 4;

	public static int DOWNlOAD_RES_UNFINISHED = 0;
	public static int DOWNLOADED_RES_FINISHED = 4;
	public static int CLASS_SHARE_DOWNLOADED_FINISHED = 5;

	public static int DOWNLOADING_RES = 1;
	public static int DOWNLOADED_RES_PAUSE = 2;
	public static int DOWNLOADED_RES_WAIT = 3;
}
