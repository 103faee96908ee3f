/*
 * Downloads a book package from the first reachable server in its list, using either an OSS
 * download task or FTP. It then decrypts the package, unzips it, registers the book, and reports
 * progress through a Cordova callback. Connection, task, current download, database helper and the
 * isDownloading flag live in static fields, so they hold one download's state at a time.
 * connectToServer must run before getFileNameAndStoredPath because it sets remotePath. After every
 * attempt the finally block saves the record and releases connections. Unless the attempt failed,
 * it then starts the first cached DownloadInfo whose downloadComplete is 0.
 */
package com.midero.uclass.util;

import android.content.Context;
import android.util.Log;

import com.aliyun.oss.FileDownloadTask;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.enterprisedt.net.ftp.WriteMode;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.network.NetworkService;
import com.midero.uclass.pdf.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;

public class BookDownloader {
	
	/**
	 * Set true at the start of downloadBook; cleared by disconnectServer, on error, and by either
	 * pause method.
	 */
	public static boolean isDownloading = false;
	
	/**
	 * Reused across servers. It is set to null whenever a connect or file check fails, so the next
	 * server gets a fresh client.
	 */
	private static FileTransferClient ftpClient = null;
	/**
	 * Task for the most recent OSS server tried. It is kept so the transfer, both pause methods
	 * and disconnectServer can reach it.
	 */
	private static FileDownloadTask task;
	public static DownloadInfo currentDownloadInfo = null;
	/**
	 * Created from the context of the first downloadBook call and reused by later calls.
	 */
	private static DbHelper db = null;
	/**
	 * 连接到列表中第一台可用的服务器
	 */
	private static void connectToServer(DownloadInfo downloadInfo)
			throws FTPException, IOException {
		// Servers are tried in list order and the loop breaks at the first usable one. If none
		// answers, this method leaves downloadMode and remotePath unchanged.
		for (ServerInfo server : downloadInfo.serverList) {
			if( server.deviceType == Constant.OSS_DEVICE_TYPE ){
				String fileObjKey = server.downloadUrl;
				// The leading slash is dropped from the object key, so "/books/a.zip" becomes
				// "books/a.zip".
				if(fileObjKey!=null && fileObjKey.startsWith("/")) fileObjKey = fileObjKey.substring(1);
				task = new FileDownloadTask(server.httpUrl, fileObjKey, server.ftpUser, server.ftpPWD);
				if(server.ftpHost != null){
					String[] tmp = server.ftpHost.split("//");
					FileDownloadTask.OSS_PROTOCOL = tmp[0]+ "//"; 
					FileDownloadTask.OSS_HOST = tmp[1];
				}
				// When getResponse() returns null, this OSS server is skipped and the loop moves
				// to the next one.
				if(task.getResponse()==null) continue;
				downloadInfo.downloadMode = Constant.OSS_DOWNLOAD_MODE;
				downloadInfo.remotePath = server.downloadUrl;
				LogUtils.writeLogToFile("Download: book; mode: AliyunOss; host: "
						+ server.ftpHost + "; url: " + server.downloadUrl);
				break;
			}else{
				if (ftpClient == null) {
					ftpClient = new FileTransferClient();
				}
				try {
					// Partial files are kept on failure (setDeleteOnFailure false), which the
					// RESUME branch of ftpDownloadFile relies on; the timeout is 10000 ms.
					ftpClient.getAdvancedSettings().setTransferBufferSize(1000);
					ftpClient.getAdvancedSettings().setTransferNotifyInterval(5000);
					ftpClient.getAdvancedSettings().setDeleteOnFailure(false);
					ftpClient.setTimeout(10000);
					ftpClient.setRemoteHost(server.ftpHost);
					ftpClient.setRemotePort(server.serverPort);
					ftpClient.setUserName(server.ftpUser);
					ftpClient.setPassword(server.ftpPWD);
					
					ftpClient.getAdvancedFTPSettings().setConnectMode(
							FTPConnectMode.PASV);
					// connect
					ftpClient.connect();
				} catch (Exception e) {
					e.printStackTrace();
					// A failed connect is force-closed and the client dropped before the next
					// server is tried.
					ftpClient.disconnect(true);
					ftpClient = null;
					continue;
				}
				// An FTP server is accepted only if the connection holds and the file exists at
				// downloadUrl.
				if (ftpClient.isConnected() && ftpClient.exists(server.downloadUrl)) {
					downloadInfo.remotePath = server.downloadUrl;
					downloadInfo.downloadMode = Constant.FTP_DOWNLOAD_MODE;

					LogUtils.writeLogToFile("Download: book; mode: FTP; host: "
							+ server.ftpHost + "; url: " + server.downloadUrl);
					break;
				} else {
					ftpClient.disconnect(true);
					ftpClient = null;
				}
			}
		}
	}

	/**
	 * Closes FTP only when it is connected, always clears isDownloading, and releases the OSS
	 * task's HTTP client if a task exists.
	 */
	private static void disconnectServer() {
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				ftpClient.disconnect();
				ftpClient = null;
			} catch (Exception e) {
				Log.e(UclassUtils.LOGTAG, "Disconnected ftpclient faild: " + e);
			}
		}
		isDownloading = false;
		if(task!=null){
			task.releaseHttpClient();
		}
	}

	/**
	 * 下载book资源
	 */
	public static void downloadBook(DownloadInfo downloadInfo,
			final CallbackContext callbackContext,Context context) {
		// This flag becomes true only in the catch block; it stops the finally block from starting
		// the next queued download.
		boolean isDownloadInfoFinished = false;
		isDownloading = true;
		if(db==null){
			db = new DbHelper(context);
		}
		// Any exception from connecting, path checks, transfer, decryption, unzipping or parsing
		// lands in the catch below.
		try {
			// connect to server
			connectToServer(downloadInfo);
			PluginResult result = new PluginResult(PluginResult.Status.OK, "Download begin!");
			// keepCallback leaves the Cordova callback open, so the later "Download successful!"
			// result can still reach it.
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
			currentDownloadInfo = downloadInfo;
			LocalFileUtils.createFileDirectory(context);
			// Sets the local paths and resets downloadComplete to 0 before the transfer starts.
			getFileNameAndStoredPath(downloadInfo);
			File file = new File(downloadInfo.localStoragePath);
			if (downloadInfo.downloadMode == Constant.FTP_DOWNLOAD_MODE) {
				ftpDownloadFile(downloadInfo, file);
			} else if (downloadInfo.downloadMode == Constant.OSS_DOWNLOAD_MODE) {
				task.downloadFile(downloadInfo, file);
			}
			// isEctracting stays true during decryption and unzipping; finally resets it.
			downloadInfo.isEctracting = true;
			DecryptFile dfile = new DecryptFile();
			String distFile = LocalFileUtils.CATEGORY_BOOK + "/" + downloadInfo.fileName + ".zip";
			BookInfo book = db.getPdfBookById(downloadInfo.bookId);
			// Decrypt, unzip and parse run only when the database has no book with this bookId;
			// otherwise the downloaded file is just deleted.
			if(book==null||book.getBookId()==null){
				dfile.decryptFile(downloadInfo.localStoragePath, distFile);
				// unzip
				LocalFileUtils.unzipFile(distFile,
						downloadInfo.extractPath);
				BookInfo bookInfo = BookInfoParser.getInstance(context).getPdfBookFromFile(
						downloadInfo.extractPath);
				if(bookInfo.getBookId()!=null){
					bookInfo.setEntityType(downloadInfo.entityType);
					bookInfo.setEntityTypeName(downloadInfo.entityTypeName);
					// The book is cached and saved only if the cache lacks its id, so repeats add
					// no duplicate entry.
					if(UclassUtils.allBookCache.get(bookInfo.getBookId())==null){
						UclassUtils.addBookToCache(bookInfo);
						db.saveBookInfo(bookInfo);
					}
				}
			}
			// Both the encrypted download and the decrypted zip are removed, leaving only
			// extractPath.
			if (file != null && file.exists()) {
				file.delete();
			}
			File dFile = new File(distFile);
			if(dFile.exists()){
				dFile.delete();
			}
			// downloadComplete is written while holding the shared UclassConfig.synchronizedFlag
			// lock.
			synchronized (UclassConfig.synchronizedFlag) {
				downloadInfo.downloadComplete = 1;
			}
			// set plugin callback
			result = new PluginResult(PluginResult.Status.OK, "Download successful!");
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		} catch (Exception e) {
			if (UclassUtils.IS_DEBUG)
				e.printStackTrace();
			Log.e(UclassUtils.LOGTAG, "Download book error: " + e);
			// The error result is sent without keepCallback, unlike the OK results.
			PluginResult result = new PluginResult(PluginResult.Status.ERROR,
					"Download Error!");
			callbackContext.sendPluginResult(result);
			isDownloading = false;
			isDownloadInfoFinished = true;
		} finally {
			downloadInfo.isEctracting = false;
			// The record is saved whether the download succeeded or failed, and unfinished records
			// go into the download cache.
			db.saveDownloadInfo(downloadInfo);
			db.close();
			if(downloadInfo.downloadComplete!=1){
				UclassUtils.addDownloadInfoToCache(downloadInfo);
			}
			if(downloadInfo.downloadComplete==1){
				final String bookId = downloadInfo.bookId;
				// After a success, a background thread sends the user id and the book's package id
				// to the server.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Map<Object,Object> paramMap = new HashMap<Object, Object>();
						PrefereStore ps = new PrefereStore(context);
						paramMap.put("userID", ps.getUserId());
						paramMap.put("entityPackageId", ps.getBookPackageId(bookId));
						new NetworkService(context).updateDownloadInfoToServer(paramMap);
					}
				}).start();
			}
			if (UclassUtils.IS_DEBUG)
				Log.i(UclassUtils.LOGTAG,
						"downloadBook finally save downloadinfo state!");
			currentDownloadInfo = null;
			// disconnectServer also clears isDownloading; the next queued download sets it again.
			disconnectServer();
			// 继续下载缓存中第一个未完成的任务
			if(isDownloadInfoFinished)return;
			// The next queued download runs as a nested call inside this finally block, on the
			// same thread, using the same callback and context.
			for( Map.Entry<String, DownloadInfo> entry : UclassUtils.downloadInfoCache.entrySet()){
				downloadInfo = entry.getValue();
				if(downloadInfo.downloadComplete==0){
					downloadBook(downloadInfo, callbackContext, context);
					break;
				}
			}
		}

	}

	/**
	 * Resumes when a partial local file is shorter than the remote file, overwrites when the sizes
	 * differ, and skips the transfer when they match. For a 1000-byte remote file: a 400-byte
	 * local file resumes, while 0 or 1200 bytes overwrites. A missing file counts as length 0.
	 */
	public static void ftpDownloadFile(DownloadInfo downloadInfo, File file)
			throws FTPException, IOException {
		boolean complete = false;
		long size = ftpClient.getSize(downloadInfo.remotePath);
		downloadInfo.totalSize = size;
		downloadInfo.beginDownloadTime = System.currentTimeMillis();
		if (file.exists() && file.length() < size && file.length() > 0) {
			ftpClient.downloadFile(downloadInfo.localStoragePath,
					downloadInfo.remotePath, WriteMode.RESUME);
		} else if (file.length() != size && !complete) {
			ftpClient.downloadFile(downloadInfo.localStoragePath,
					downloadInfo.remotePath, WriteMode.OVERWRITE);
		}
		// downloadSize is the local file length after the transfer, whichever branch ran.
		downloadInfo.downloadSize = file.length();
	}

	/**
	 * For a remote name "abc.dat" and bookId "7": localStoragePath is RESOURCE/abc.dat, fileName
	 * "abc", and extractPath CATEGORY_BOOK/7_abc. A name without "." makes substring throw. Each
	 * path is checked against its base folder before the extract folder is created.
	 */
	public static void getFileNameAndStoredPath(DownloadInfo downloadInfo) {
		String fileName = LocalFileUtils.getFileNameByUrl(downloadInfo.remotePath);
		String localStoragePath = LocalFileUtils.RESOURCE + "/" + fileName;
		checkInsideFolder(LocalFileUtils.RESOURCE, localStoragePath);
		downloadInfo.localStoragePath = localStoragePath;
		int index = fileName.lastIndexOf(".");
		downloadInfo.fileName = fileName.substring(0, index);
		downloadInfo.extractPath = LocalFileUtils.CATEGORY_BOOK + "/"
				+ downloadInfo.bookId + "_" + downloadInfo.fileName;
		checkInsideFolder(LocalFileUtils.CATEGORY_BOOK, downloadInfo.extractPath);
		checkInsideFolder(LocalFileUtils.CATEGORY_BOOK,
				LocalFileUtils.CATEGORY_BOOK + "/" + downloadInfo.fileName + ".zip");
		new File(downloadInfo.extractPath).mkdirs();
		downloadInfo.downloadComplete = 0;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The target must start with the base
	 * plus a separator, so the base itself or a sibling such as "bookX" for base "book" is
	 * rejected. An IOException is rethrown as IllegalArgumentException.
	 */
	private static void checkInsideFolder(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
				throw new IllegalArgumentException("Invalid path: " + path);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid path: " + path, e);
		}
	}

	@SuppressWarnings("unused")
	private boolean isUnZiped(String extractPath) {
		boolean isUnzip = false;
		File file = new File(extractPath);
		if (file.exists()) {
			File[] files = file.listFiles();
			for (File f : files) {
				String path = f.getAbsolutePath();
				if (path.endsWith(".pdf") || path.endsWith(".xml")) {
					isUnzip = true;
					break;
				}
			}
			return isUnzip;
		} else
			return isUnzip;
	}

	/**
	 * Exceptions from cancelling or pausing are swallowed and printed only in debug mode; state is
	 * cleared regardless.
	 */
	public static void onPauseDownload() {
		try {
			if (ftpClient != null)
				ftpClient.cancelAllTransfers();
			if(task!=null){
				task.pauseDownload();
			}
		} catch (Exception e) {
			if (UclassUtils.IS_DEBUG)
				e.printStackTrace();
		} finally {
			isDownloading = false;
			currentDownloadInfo = null;
			disconnectServer();
		}
	}

	/**
	 * Does the same as the static pause, then reports "onPauseDownload successful!" even if
	 * cancelling threw.
	 */
	public void onPauseDownload(final CallbackContext fcallbackContext) {
		try {
			if (ftpClient != null)
				ftpClient.cancelAllTransfers();
			if(task!=null){
				task.pauseDownload();
			}
		} catch (Exception e) {
			if (UclassUtils.IS_DEBUG)
				e.printStackTrace();
		} finally {
			isDownloading = false;
			currentDownloadInfo = null;
			disconnectServer();
		}
		PluginResult result = new PluginResult(PluginResult.Status.OK,
				"onPauseDownload successful!");
		result.setKeepCallback(true);
		fcallbackContext.sendPluginResult(result);
	}
}
