/*
 * Mutable record for one resource download: server connection details, book and user identifiers,
 * remote and local paths, extraction state and progress. totalSize and downloadSize are byte
 * counts kept apart from the integer downloadPercent. downloadMode and downloadComplete are plain
 * int codes that nothing here restricts.
 */
package com.midero.uclass.util;

import java.util.List;

public class DownloadInfo {
	public List<ServerInfo> serverList;// 服务器连接信息
	public String serverHost;
	public int serverPort;
	public String serverUserName;
	public String serverPWD;

	public String urlInfoJson;
	public String resourceName;
	public String bookName;
	public String bookId;
	public String userId;
	public String remotePath;
	public String fileName;
	/**
	 * resource download record entity type
	 */
	public String entityType;
	/**
	 * resource download record entity type name
	 */
	public String entityTypeName;
	public boolean isDownloading;
	public boolean isEctracting;
	public String localStoragePath;
	/**
	 * resource file total size
	 */
	public long totalSize;
	/**
	 * resource file download size
	 */
	public long downloadSize;
	public int downloadComplete;
	/**
	 * resource download begin time
	 */
	public long beginDownloadTime;
	public int downloadPercent;
	public int downloadMode;
	/**
	 * the extract zip file path
	 */
	public String extractPath;
}
