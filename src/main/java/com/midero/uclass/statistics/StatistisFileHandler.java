/*
 * Uploads every report file in the local statistics folder by FTP. For each report it makes an
 * empty marker file of the same name in the local task folder and uploads the report into a dated
 * remote folder. Once that upload returns a result, it deletes the local report and uploads the
 * marker into a second dated folder. The marker is deleted only when both uploads returned a
 * result. Calls run in a fixed order: connect, per-file uploads, then disconnect.
 */
package com.midero.uclass.statistics;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.midero.uclass.util.LocalFileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * 本类用于上传统计文件，上传到的服务器路径为
 * /stat/Task/Student_Android/<日期>/ 和 /stat/Name/Student_Android/<日期>/
 */
public class StatistisFileHandler {

	private StatisticServerInfo serverInfo = new StatisticServerInfo();
	private FTPClient ftpClient = new FTPClient();

	/**
	 * Formats the dated remote folder names; the date is taken again for each file.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	
	/**
	 * Connects and logs in, then sets passive mode, buffer size, monitor interval and timeout. Any
	 * failure is printed and not rethrown, so the upload loop still runs with whatever state the
	 * client reached.
	 */
	private void connectToSever() {
		try {
			ftpClient.setRemoteHost(StatisticServerInfo.ftpHost);
			ftpClient.setRemotePort(StatisticServerInfo.serverPort);
			ftpClient.connect();
			ftpClient.login(serverInfo.ftpUser, serverInfo.ftpPWD);

			ftpClient.setConnectMode(FTPConnectMode.PASV);// set passive file transfer
			ftpClient.setTransferBufferSize(1000);// set buffer size
			ftpClient.setMonitorInterval(5000);// monitor the file transferor per 5 seconds
			ftpClient.setTimeout(10 * 1000);// set timeout 10 seconds

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the put result, or null when the upload throws; the caller treats non-null as
	 * success.
	 */
	private String uploadFile(String sourceFile, String remoteFile) {
		String result = null;
		try {
			result = ftpClient.put(sourceFile, remoteFile, false);
		} catch (FTPException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			return result;
		}
	}

	public void uploadStatisticToServer() throws IOException, FTPException {

		connectToSever();
		// 文件夹路径
		File statDir = new File(LocalFileUtils.STATISTICS_PATH);
		File taskFileDir = new File(LocalFileUtils.STATISTICS_TASK_PATH);

		File[] statisticFiles = statDir.listFiles();
		
		if (statisticFiles != null) {
			for (File file : statisticFiles) {
				if (file.isFile()) {
					String fileName = file.getName();

					// 同名的标识文件
					File nameFile = new File(taskFileDir.getAbsoluteFile() + "/"
							+ fileName);
					// A marker left over from an earlier run is reused rather than created again.
					if (!nameFile.exists()) {
						// 创建文件
						nameFile.createNewFile();
					}
					
					String dateTime = mDateFormat.format(new Date());
					String remoteTaskDir = serverInfo.taskFileUrl + dateTime;
					createRemoteDir(remoteTaskDir);
					String taskFileResult = uploadFile(file.getAbsolutePath(), remoteTaskDir + "/" + fileName);
					
					String nameFileResult = null;
					// The marker is uploaded only after its report upload returned a result, so a
					// marker on the server follows its report.
					if(taskFileResult != null){
						file.delete();
						String remoteNameDir = serverInfo.nameFileUrl + dateTime;
						createRemoteDir(remoteNameDir);
						nameFileResult = uploadFile(nameFile.getAbsolutePath(), remoteNameDir + "/" + fileName);
					}
						
					if(nameFileResult != null && taskFileResult != null){
						nameFile.delete();
					}
				}
			}
		}

		disConnectedServer();
	}

	// 创建服务器上面的文件夹目录
	public void createRemoteDir(String remoteDir) throws FTPException,
			IOException {
		// Builds the path one segment at a time from the root and creates each missing level, so a
		// new day folder under taskFileUrl can take up to four mkdir calls. Nothing is done when
		// the full path already exists.
		if (ftpClient.existsDirectory(remoteDir) == false) {
			StringTokenizer st = new StringTokenizer(remoteDir, "/");
			String remotePath = "";
			while (st.hasMoreElements()) {
				remotePath = remotePath + "/" + st.nextElement();
				if (ftpClient.existsDirectory(remotePath) == false) {
					ftpClient.mkdir(remotePath);
				}
			}
		}
	}

	/**
	 * Quits without waiting for the server's reply; the finally block sets the client field to
	 * null even when quitting fails.
	 */
	private void disConnectedServer() {
		if (ftpClient != null)
			try {
				ftpClient.quitImmediately();
			} catch (FTPException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				ftpClient = null;
			}
	}

}
