/*
 * Wraps a single static FTP client shared by every method. connectToServer must run first to
 * configure and open the connection; upload, download, existence checks and directory creation
 * then use it, and disconnectFtpServer closes it. Remote file paths are built as
 * server.downloadUrl plus "/" plus the local file's base name, so local and remote names match.
 * All callers share one connection state.
 */
package com.midero.uclass.topics;

import android.util.Log;

import com.enterprisedt.net.ftp.AdvancedFTPSettings;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.enterprisedt.net.ftp.WriteMode;
import com.midero.uclass.util.ServerInfo;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

class TopicFtpUtil {
	/**
	 * One client for the whole process, so a second connectToServer reconfigures the same
	 * instance.
	 */
	private final static FileTransferClient ftpClient = new FileTransferClient();

	/**
	 * 连接ftp服务器
	 * 
	 * @param server
	 *            ftp服务器信息（地址、端口、用户名、密码）
	 * @throws IOException
	 * @throws FTPException
	 */
	public static void connectToServer(ServerInfo server)
			throws FTPException, IOException {

		ftpClient.setRemoteHost(server.ftpHost);
		ftpClient.setRemotePort(server.serverPort);
		ftpClient.setUserName(server.ftpUser);
		ftpClient.setPassword(server.ftpPWD);
		AdvancedFTPSettings setting = ftpClient.getAdvancedFTPSettings();
		// Passive mode has the client open the data connection.
		setting.setConnectMode(FTPConnectMode.PASV);
		ftpClient.getAdvancedSettings().setTransferBufferSize(1000);
		ftpClient.getAdvancedSettings().setTransferNotifyInterval(5000);
		// The timeout is in milliseconds, so 10 * 1000 means ten seconds.
		ftpClient.setTimeout(10 * 1000);
		ftpClient.connect();
	}

	/**
	 * 断开与远程服务器的连接
	 */
	public static void disconnectFtpServer() {
		// Errors from disconnect are printed and swallowed, so callers never see them.
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				ftpClient.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 从远程拷贝文件到本地
	 * @param server
	 * @param desFile 目的地文件
	 */
	public static void downLoadFile(ServerInfo server, String desFile)
			throws FTPException, IOException {
		// Writes the remote server.downloadUrl/<name> to the local path desFile; failures are
		// logged in debug builds and rethrown.
		try {
			String fileName = getFileName(desFile);
			// The local path comes first and the remote path second.
			ftpClient.downloadFile(desFile, server.downloadUrl + "/" + fileName);
		} catch (Exception e) {
			if (UclassUtils.IS_DEBUG) {
				Log.e("TopicFtpUtil", "upload file: " + e);
			}
			throw e;
		}
	}

	/**
	 * 上传文件
	 * 
	 * @param server
	 * @param sourceFile
	 */
	public static void uploadFile(ServerInfo server, String sourceFile)
			throws FTPException, IOException {
		try {
			File sFile = new File(sourceFile);
			// A missing source file does nothing and throws nothing.
			if (sFile.exists()) {
				String fileName = getFileName(sourceFile);
				// OVERWRITE replaces any remote file of the same name.
				String result = ftpClient.uploadFile(sourceFile, server.downloadUrl + "/" + fileName, WriteMode.OVERWRITE);
				if (UclassUtils.IS_DEBUG) {
					Log.i("TopicFtpUtil", "upload file: " + result);
				}
			}
		} catch (Exception e) {
			if (UclassUtils.IS_DEBUG) {
				Log.e("TopicFtpUtil", "upload file: " + e);
			}
			throw e;
		}
	}

	/**
	 * 创建远程目录
	 * 
	 * @param remoteDir
	 * @throws FTPException
	 * @throws IOException
	 */
	public static void createRemoteDir(String remoteDir) throws FTPException,
			IOException {
		// The walk is skipped when the full path already exists.
		if (!ftpClient.exists(remoteDir)) {
			String splitStr = "/";
			StringTokenizer tokenizer = new StringTokenizer(remoteDir, splitStr);
			String remotePath = "";
			while (tokenizer.hasMoreElements()) {
				// StringTokenizer drops empty tokens, and each prefix gets a leading slash, so
				// "a//b/" checks "/a" then "/a/b" and becomes rooted even if relative.
				remotePath = remotePath + "/" + tokenizer.nextElement();
				if (!ftpClient.exists(remotePath)) {
					ftpClient.createDirectory(remotePath);
				}
			}
		}
	}

	/**
	 * 获得文件名称
	 * 
	 * @param filePath
	 */
	private static String getFileName(String filePath) {
		// With no slash, lastIndexOf gives -1 and the whole string is returned; "/sd/t.zip" yields
		// "t.zip".
		int fileNameIndex = filePath.lastIndexOf("/");
		return filePath.substring(fileNameIndex + 1);
	}

	public static boolean fileExist(ServerInfo server, String filePath) {
		boolean result = false;
		try {
			// filePath is appended as given, not reduced to its base name.
			result = ftpClient.exists(server.downloadUrl + "/" + filePath);
		} catch (Exception e) {

		} catch (Throwable e) {

		}
		// Any error leaves the result false, so false means either absent or failed to check.
		return result;
	}
}
