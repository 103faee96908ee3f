/*
 * Downloads a homework package by one of three transports, chosen from deviceType: OSS, HTTP
 * through an attachment-server URL, or FTP. For .zip files, or when the edition is "zhenjiang", it
 * then decrypts the package, unzips it into homework/<homeworkId>, and deletes both intermediate
 * files. connectToServer must run first, because it builds the transport object in a static field
 * and sets hmEntity.downloadMode, which download then switches on. All clients live in static
 * fields shared by every call. The finally block disconnects FTP and releases the OSS client after
 * each download.
 */
package com.midero.uclass.homework;

import android.util.Log;

import com.aliyun.oss.FileDownloadTask;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.enterprisedt.net.ftp.WriteMode;
import com.quaralia.auth.sdk.openapi.OpenAPI;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.httputil.HttpFileDownloadTask;
import com.midero.uclass.util.Constant;
import com.midero.uclass.util.DecryptFile;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.LogUtils;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.io.IOException;

/**
 * 下载作业<br>
 * 支持OSS、HTTP和ftp方式下载
 */
class DownloadPackage {

	/**
	 * One decryptor instance serves every download.
	 */
	private final static DecryptFile deFile = new DecryptFile();// 解密
	private static FileDownloadTask task;
	private static HttpFileDownloadTask httptask;
	private static FileTransferClient ftpClient = new FileTransferClient();// ftp客户端
	/**
	 * The HTTP URL is built in connectToServer and read later by download.
	 */
	private static String httpUrl;

	/**
	 * 连接ftp、OSS或HTTP server
	 * 
	 * @param hmEntity
	 */
	private static void connectToServer(HomeworkEntity hmEntity) {
		if (hmEntity.deviceType == Constant.OSS_DEVICE_TYPE) {
			String fileObjKey = hmEntity.filePath;
			// OSS object keys carry no leading slash, so "/a/b.zip" becomes "a/b.zip".
			if (fileObjKey != null && fileObjKey.startsWith("/")) {// 去掉开头的"/"作为OSS对象key
				fileObjKey = fileObjKey.substring(1);
			}
			task = new FileDownloadTask(hmEntity.OSSBucket, fileObjKey,
					hmEntity.ftpUser, hmEntity.ftpPwd);
			if (hmEntity.ftpServer != null) {
				String[] host = hmEntity.ftpServer.split("//");
				FileDownloadTask.OSS_PROTOCOL = host[0] + "//";
				FileDownloadTask.OSS_HOST = host[1];
			}
			hmEntity.downloadMode = Constant.OSS_DOWNLOAD_MODE;
			String logContent = "Download: homework; mode: AliyunOss; host: "
					+ hmEntity.ftpServer + "; url: " + hmEntity.filePath;
			LogUtils.writeLogToFile(logContent);
		} else if (hmEntity.deviceType == Constant.ZJ_DEVICE_TYPE) {// 浙江的特殊处理
			httpUrl = OpenAPI.getDownLoadFileUrl(
					UclassConfig.EPOINT_ATTACH_SERVER_URL,
					hmEntity.filePath);
			hmEntity.downloadMode = Constant.HTTP_DOWNLOAD_MODE;
			httptask = new HttpFileDownloadTask();
		} else {
			try {
				// The finally block in download sets ftpClient to null after each transfer, so a
				// fresh client is created here.
				if(ftpClient ==  null){
					ftpClient = new FileTransferClient();// ftp客户端
				}
				ftpClient.setRemoteHost(hmEntity.ftpServer);
				ftpClient.setRemotePort(hmEntity.ftpPort);
				ftpClient.setUserName(hmEntity.ftpUser);
				ftpClient.setPassword(hmEntity.ftpPwd);
				ftpClient.getAdvancedFTPSettings().setConnectMode(
						FTPConnectMode.PASV);

				// Transfer buffer of 1000, notify interval of 5000, and a 10,000 ms timeout.
				ftpClient.getAdvancedSettings().setTransferBufferSize(1000);
				ftpClient.getAdvancedSettings().setTransferNotifyInterval(5000);
				ftpClient.setTimeout(1000 * 10);// 10秒
				// 连接ftp server
				ftpClient.connect();
				hmEntity.downloadMode = Constant.FTP_DOWNLOAD_MODE;
				String logContent = "Download: homework; mode: FTP; host: "
						+ hmEntity.ftpServer + "; url: " + hmEntity.filePath;
				LogUtils.writeLogToFile(logContent);
			} catch (Exception e) {
				Log.e(UclassUtils.LOGTAG, "connect server error!");
			}
		}
	}

	/**
	 * 下载作业<br>
	 * 
	 * @param hmEntity
	 *            保存作业的URL、编号、时间等；下载完成后，把储存路径回填到该类
	 */
	public static void download(HomeworkEntity hmEntity) throws Exception {
		connectToServer(hmEntity);// 连接服务器
		String fileName = LocalFileUtils.getFileNameByUrl(hmEntity.filePath);
		// The package unzips into a directory named after the homework id. The raw download goes
		// to a "temp_"-prefixed name, so the decrypted copy can use the plain file name.
		hmEntity.localHomeworkFilePath = LocalFileUtils.HOMEWORK + "/"
				+ hmEntity.homeworkId;// 以作业id为目录
		hmEntity.localStoragePath = LocalFileUtils.HOMEWORK_RESOURCE + "/"
				+ "temp_" + fileName;
		try {
			// 下载文件
			if (hmEntity.downloadMode == Constant.OSS_DOWNLOAD_MODE) {
				task.downloadFile(null, new File(hmEntity.localStoragePath));
			} else if (hmEntity.downloadMode == Constant.FTP_DOWNLOAD_MODE) {
				ftpClient.downloadFile(hmEntity.localStoragePath,
						hmEntity.filePath, WriteMode.OVERWRITE);
			} else if (hmEntity.downloadMode == Constant.HTTP_DOWNLOAD_MODE) {
				httptask.download(httpUrl, hmEntity.localStoragePath);
			}

			// zip文件或浙江版本需要解密并解压
			if (hmEntity.localStoragePath.endsWith(".zip")
					|| UclassConfig.EDITION_MODE.equals("zhenjiang")) {
				String tempFile = LocalFileUtils.HOMEWORK_RESOURCE + "/"
						+ fileName;
				// 解密作业文件
				deFile.decryptFile(hmEntity.localStoragePath, tempFile);

				// 解压下载好的作业
				LocalFileUtils.unzipFile(tempFile, hmEntity.localHomeworkFilePath);

				File sourceFile = new File(hmEntity.localStoragePath);
				if (sourceFile != null && sourceFile.exists()) {
					sourceFile.delete();// 删除temp下载文件
				}

				File tmpFile = new File(tempFile);
				if (tmpFile != null && tmpFile.exists()) {
					tmpFile.delete();// 删除解密后的临时文件
				}
				// Scans homework/<id>/data for .json files; if there are several, the last one in
				// listing order becomes jsonPath.
				String dataPath = hmEntity.localHomeworkFilePath + "/data";
				File dataPathFile = new File(dataPath);
				if (dataPathFile.exists()) {
					File[] files = dataPathFile.listFiles();
					for (File file : files) {
						if (file.getAbsolutePath().endsWith(".json")) {
							hmEntity.jsonPath = file.getAbsolutePath();
						}
					}
				}
			}
		} catch (Exception e) {
			// The error is logged and rethrown, and the finally block still releases the clients.
			Log.e(UclassUtils.LOGTAG, "download homework error: " + e);
			throw e;
		} finally {
			try {
				// Setting ftpClient to null forces connectToServer to build a new client on the
				// next FTP download.
				if(ftpClient != null){
					ftpClient.disconnect(true);
					ftpClient = null;
				}
				if (task != null) {
					task.releaseHttpClient();
				}
			} catch (FTPException e) {
				if (UclassUtils.IS_DEBUG) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				if (UclassUtils.IS_DEBUG) {
					e.printStackTrace();
				}
			}
		}
	}
}
