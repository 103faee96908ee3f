/*
 * Runs a one-at-a-time download queue for shared attachments. addDownloadTask appends to
 * downloadList and starts CheckDownloadThread, which every 500 ms posts DOWNLOAD_NEXT while
 * nothing is downloading; the handler then calls startDownload, which runs downloadAtt on a new
 * thread for the head of the list. downloadAtt walks the attachment's servers through
 * connectToServer, which fixes downloadMode (OSS, HTTP or FTP) and keeps the open connection in
 * the shared task, httpURLConnection or ftpClient field; selectDownloadMode then writes the file
 * to disk. Progress goes to the database through DbHelper, the static flags are shared with other
 * classes, and mHandler receives PDFReaderAct result codes.
 */
package com.midero.uclass.shareatt;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.aliyun.oss.FileDownloadTask;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.enterprisedt.net.ftp.WriteMode;
import com.quaralia.auth.sdk.openapi.OpenAPI;
import com.midero.uclass.R;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.util.Constant;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.LogUtil;
import com.midero.uclass.util.LogUtils;
import com.midero.uclass.util.ServerInfo;
import com.midero.uclass.util.UclassUtils;
import com.radaee.reader.PDFReaderAct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

public class AttDownloader {
	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static AttDownloader instance;
	private List<SharedAttachment> downloadList;
	private CheckDownloadThread checkThread;
	private FileTransferClient ftpClient;
	private FileDownloadTask task;
	private Context mContext;
	/**
	 * True while connectToServer is trying servers; every connect helper and downloadAtt's
	 * exception path clear it again.
	 */
	public static boolean isConnectting = false;
	private HttpURLConnection httpURLConnection;
	/**
	 * Set before the worker thread starts so the check thread does not post a second
	 * DOWNLOAD_NEXT; cleared when a download ends, fails or lacks space.
	 */
	public static boolean isDownloading = false;
	/**
	 * True only while onCancelDownlaod is closing connections; the check thread schedules nothing
	 * while it is set.
	 */
	public static boolean isServerClosing = false;
	private Handler mHandler;

	/**
	 * Raised after any list or state change; this class only ever sets it.
	 */
	public static boolean isNeedFresh = false;

	static final public int DOWNLOAD_NEXT = 1;

	/**
	 * A Handler built without a Looper argument binds to the constructing thread, so the first
	 * getInstance call must come from a thread with a Looper; DOWNLOAD_NEXT and the space toast
	 * run there. Rechecking isDownloading drops messages queued before a download began.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {

			if (message.what == DOWNLOAD_NEXT && !isDownloading) {

				LogUtil.d(LogUtil.LOG_TAG, "download next");

				startDownload(mContext);
			}
		}
	};

	public static AttDownloader getInstance() {
		if (instance == null) {
			instance = new AttDownloader();
		}

		return instance;
	}

	// show download task list state
	public void showList() {

		if (null == downloadList) {
			return;
		}
		for (int i = 0; i < downloadList.size(); i++) {
			LogUtil.d(LogUtil.LOG_TAG, i + ":" + downloadList.get(i).getAttTitle());
		}
		LogUtil.d(LogUtil.LOG_TAG, "show resList in AttDownloader.");
	}

	/**
	 * Marks the attachment DOWNLOADING_RES, then tries servers in list order. A failed OSS or HTTP
	 * server falls through to the next one. An FTP server that cannot connect or lacks the file is
	 * skipped, but the first one that passes decides the result. Returns false once the list is
	 * exhausted; exceptions from opening an HTTP connection reach downloadAtt.
	 */
	private boolean connectToServer(SharedAttachment attInfo) throws Exception {
		isConnectting = true;
		LogUtil.d(LogUtil.LOG_TAG, "connect server start.");
		// mark the attachment as downloading.
		updateAttDownloadState(attInfo, mContext, Constant.DOWNLOADING_RES);

		boolean connected = false;

		for (ServerInfo server : attInfo.serverList) {
			if (server.deviceType == Constant.OSS_DEVICE_TYPE) {
				String fileObjKey = initFileObjKey(server);
				initOssTask(server, fileObjKey);
				isConnectting = false;
				connected = afterOssTaskResponse(server, attInfo);
				if (!connected) {
					continue;
				}

				return true;
			} else if (server.deviceType == Constant.ZJ_DEVICE_TYPE) {
				// Asking for an uncompressed body keeps getContentLength, used later as the size,
				// equal to the bytes actually written.
				String httpUrl = OpenAPI.getDownLoadFileUrl(UclassConfig.EPOINT_ATTACH_SERVER_URL,
						server.downloadUrl);
				Log.e("httpurl", httpUrl);
				URL url = new URL(httpUrl);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
				httpURLConnection.connect();

				connected = afterConnHttp(server, attInfo);
				if (!connected) {
					continue;
				}
				return true;
			} else {
				// ftp
				if (ftpClient == null) {
					ftpClient = new FileTransferClient();
				}
				try {
					initFtpClient(server);
					if (!ftpClient.isConnected()) {
						continue;
					}

					if (!ftpClient.exists(server.downloadUrl)) {
						continue;
					}

				} catch (Exception e) {
					if (null != ftpClient) {
						ftpClient.disconnect(true);
						ftpClient = null;
					}
					continue;
				}
				isConnectting = false;
				connected = afterConnFtp(server, attInfo);
				return connected;
			}
		}

		isConnectting = false;
		return false;
	}

	/**
	 * Strips one leading slash to form the object key, e.g. "/docs/a.pdf" becomes "docs/a.pdf";
	 * null stays null.
	 */
	private String initFileObjKey(ServerInfo server) {
		String fileObjKey = server.downloadUrl;
		if (null != fileObjKey && fileObjKey.startsWith("/")) {
			fileObjKey = fileObjKey.substring(1);
		}
		return fileObjKey;
	}

	/**
	 * Besides building the task, this overwrites static protocol and host fields on
	 * FileDownloadTask, so it affects every task. ftpHost must contain "//", or host[1] throws;
	 * the part before it plus "//" becomes the protocol and the rest the host.
	 */
	private void initOssTask(ServerInfo server, String fileObjKey) {
		task = new FileDownloadTask(server.httpUrl, fileObjKey, server.ftpUser, server.ftpPWD);
		if (null != server.ftpHost) {
			String[] host = server.ftpHost.split("//");
			FileDownloadTask.OSS_PROTOCOL = host[0] + "//";
			FileDownloadTask.OSS_HOST = host[1];
		}
	}

	/**
	 * A non-null response counts as success; the mode and remote URL are then kept on attInfo and
	 * the remote URL saved to the database.
	 */
	private boolean afterOssTaskResponse(ServerInfo server, SharedAttachment attInfo) {
		if (null != task.getResponse()) {

			attInfo.downloadMode = Constant.OSS_DOWNLOAD_MODE;
			attInfo.remoteUrl = server.downloadUrl;
			saveAttRemoteUrl(attInfo, mContext);

			String logContent = "Download: att; mode: AliyunOss; host: " + server.ftpHost + "; url: "
					+ server.downloadUrl;
			LogUtils.writeLogToFile(logContent);

			isConnectting = false;
			return true;
		}

		isConnectting = false;
		return false;
	}

	/**
	 * Only status 200 counts. Other codes disconnect and null the connection, so the next server
	 * opens its own and cancleHttpDownload finds nothing stale.
	 */
	private boolean afterConnHttp(ServerInfo server, SharedAttachment attInfo) throws HttpException, IOException {

		if (httpURLConnection.getResponseCode() == 200) {

			attInfo.remoteUrl = server.downloadUrl;
			saveAttRemoteUrl(attInfo, mContext);
			attInfo.downloadMode = Constant.HTTP_DOWNLOAD_MODE;

			String logContent = "Download: att; mode: Http; host: " + server.ftpHost + "; url: " + server.downloadUrl;
			LogUtils.writeLogToFile(logContent);

			isConnectting = false;
			return true;
		} else {
			httpURLConnection.disconnect();
			httpURLConnection = null;
			isConnectting = false;
			return false;
		}
	}

	/**
	 * Passive mode with a 10 s timeout; turning off delete-on-failure keeps a partial file, which
	 * isDownloadeFileExist later resumes.
	 */
	private void initFtpClient(ServerInfo server) throws Exception {
		ftpClient.getAdvancedSettings().setTransferBufferSize(1000);
		ftpClient.getAdvancedSettings().setTransferNotifyInterval(5000);
		ftpClient.getAdvancedSettings().setDeleteOnFailure(false);
		ftpClient.setTimeout(10000);
		ftpClient.setRemoteHost(server.ftpHost);
		ftpClient.setRemotePort(server.serverPort);
		ftpClient.setUserName(server.ftpUser);
		ftpClient.setPassword(server.ftpPWD);
		ftpClient.getAdvancedFTPSettings().setConnectMode(FTPConnectMode.PASV);
		ftpClient.connect();
	}

	/**
	 * Rechecks the connection and the remote file; on failure the client is dropped so a later
	 * attempt builds a new one.
	 */
	private boolean afterConnFtp(ServerInfo server, SharedAttachment attInfo) throws FTPException, IOException {
		if (ftpClient.isConnected() && ftpClient.exists(server.downloadUrl)) {

			attInfo.remoteUrl = server.downloadUrl;
			saveAttRemoteUrl(attInfo, mContext);
			attInfo.downloadMode = Constant.FTP_DOWNLOAD_MODE;

			String logContent = "Download: att; mode: FTP; host: " + server.ftpHost + "; url: " + server.downloadUrl;
			LogUtils.writeLogToFile(logContent);
			isConnectting = false;
			return true;
		} else {
			ftpClient.disconnect(true);
			ftpClient = null;

			isConnectting = false;
			return false;
		}
	}

	/**
	 * Runs on the worker thread from startDownload. A null attInfo means the queue is empty, so
	 * the flags are cleared and the check thread can try again. Connection failures remove the
	 * task and notify mHandler; transfer failures go through downloadException; success finishes
	 * through doDownloadEnd and reports "1".
	 */
	public void downloadAtt(SharedAttachment attInfo, Context mContext) {
		boolean isConnectSuccess;
		try {
			isDownloading = true;
			// if there is no task to download, return.
			if (attInfo == null) {
				isDownloading = false;
				isNeedFresh = true;
				return;
			}

			isConnectSuccess = connectToServer(attInfo);
			// The list head is read again after connecting, because the list can be emptied or
			// changed while connecting. In that case the attachment goes back to unfinished but
			// stays queued (needRemove false).
			SharedAttachment taskInfo = getFirstDownloadTask();

			if (taskInfo == null) {
				LogUtil.d(LogUtil.LOG_TAG, "connect finished, there is not task in download list.");
				updateStateToUnfinished(attInfo, false);
				return;
			}
			if (!attInfo.getAttId().equals(taskInfo.getAttId())) {
				LogUtil.d(LogUtil.LOG_TAG, "connect finished, but this task is not current task.");
				updateStateToUnfinished(attInfo, false);
				return;
			}

			LogUtil.d(LogUtil.LOG_TAG, "connect finished, and this task is current task.");
			updateAttDownloadState(attInfo, this.mContext, Constant.DOWNLOADING_RES);
			isNeedFresh = true;

			LogUtil.d(LogUtil.LOG_TAG, "connect success.");
		} catch (Exception e) {
			e.printStackTrace();
			isConnectting = false;
			// Removing the task here and in the connect-failure branch stops the check thread from
			// retrying the same attachment at once.
			updateStateToUnfinished(attInfo, true);
			if (mHandler != null) {
				mHandler.sendEmptyMessage(PDFReaderAct.CONNECT_SERVER_EXCEPTION);
			}
			return;
		}

		if (!isConnectSuccess) {
			updateStateToUnfinished(attInfo, true);
			if (mHandler != null) {
				mHandler.sendEmptyMessage(PDFReaderAct.CONNECT_SERVER_FAILE);
			}
		} else {
			// The save path is worked out once per attachment and then reused, so a retry writes
			// to the same file.
			String savePath = getSavePath(attInfo, mContext);
			File localFile = new File(savePath);
			isDownloading = true;
			LogUtil.d(LogUtil.LOG_TAG, "download start.");
			boolean downloadresult = false;
			try {
				downloadresult = selectDownloadMode(attInfo, localFile, mContext, savePath);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				downloadException(attInfo, mContext);
				System.out.println("IllegalStateException");
				return;
			} catch (FTPException e) {
				e.printStackTrace();
				downloadException(attInfo, mContext);
				System.out.println("FTPException");
				return;
			} catch (HttpException e) {
				e.printStackTrace();
				downloadException(attInfo, mContext);
				System.out.println("HttpException");
				return;
			} catch (IOException e) {
				e.printStackTrace();
				downloadException(attInfo, mContext);
				System.out.println("IOException");
				return;
			} catch (java.text.ParseException e) {
				e.printStackTrace();
				downloadException(attInfo, mContext);
				System.out.println("ParseException");
				return;
			}
			if (!downloadresult) {
				downloadException(attInfo, mContext);
			} else {
				// getFromClassShare holds the text "true" for class-share items, which get their
				// own finished state; only DOWNLOADED_RES_FINISHED leads to the dbb unzip in
				// doDownloadEnd.
				if (attInfo.getFromClassShare().equals("true")) {
					doDownloadEnd(attInfo, mContext, Constant.CLASS_SHARE_DOWNLOADED_FINISHED);
				} else {
					doDownloadEnd(attInfo, mContext, Constant.DOWNLOADED_RES_FINISHED);
				}
				if (mHandler != null) {
					mHandler.sendEmptyMessage(PDFReaderAct.RES_DOWNLOAD_FINISHED);
				}
				downloadBack(attInfo, "1");
			}
		}
	}

	/**
	 * Marks the task unfinished, removes it and reports "2"; NET_ERROR goes out only when no
	 * network is active, so the caller can tell a lost network from a server fault.
	 */
	private void downloadException(SharedAttachment attInfo, Context mContext) {
		doDownloadEnd(attInfo, mContext, Constant.DOWNlOAD_RES_UNFINISHED);
		downloadBack(attInfo, "2");
		if (!isNetworkConnected(mContext) && mHandler != null) {
			mHandler.sendEmptyMessage(PDFReaderAct.NET_ERROR);
		}
	}

	private void downloadBack(SharedAttachment attInfo, String downloadBackState) {
		HttpUtils httpUtils = new HttpUtils(mContext);
		httpUtils.getDownloadBackJson(attInfo.getAttId(), new PrefereStore(mContext), attInfo.getRes_type(),
				downloadBackState);
	}

	/**
	 * With needRemove false the attachment stays in the list and is picked again on a later
	 * check-thread pass.
	 */
	private void updateStateToUnfinished(SharedAttachment attInfo, boolean needRemove) {
		updateAttDownloadState(attInfo, mContext, Constant.DOWNlOAD_RES_UNFINISHED);
		if (needRemove) {
			removeTask(attInfo.getAttId());
		}
		isDownloading = false;
		isNeedFresh = true;
	}

	/**
	 * Removes the task, stores endState, then closes every connection, and only after that clears
	 * isDownloading, so the next task starts on closed connections. The dbb unzip runs after the
	 * flags are cleared, so the next download can begin during it.
	 */
	private void doDownloadEnd(SharedAttachment attInfo, Context mContext, int endState) {
		removeTask(attInfo.getAttId());

		showList();
		updateAttDownloadState(attInfo, mContext, endState);
		onCancelDownlaod();
		isDownloading = false;
		isNeedFresh = true;
		if (endState == Constant.DOWNLOADED_RES_FINISHED && attInfo.getFormat_name() != null && attInfo.getFormat_name().equals("dbb")) {
			unZipBlackBord(attInfo);
		}
		LogUtil.d(LogUtil.LOG_TAG, "download finished.");
	}

	/**
	 * Extracts next to the archive, e.g. "x/lesson.dbb" into "x/lesson". Unzip errors are only
	 * printed, but a saved path without '.' makes substring throw outside the try.
	 */
	private void unZipBlackBord(SharedAttachment attInfo) {
		String sourcePath = attInfo.getSavedPath();
		String desPath = sourcePath.substring(0, sourcePath.lastIndexOf('.'));
		try {
			LocalFileUtils.unzipFile(sourcePath, desPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes entries whose id matches; isNeedFresh is set even when nothing matched.
	 */
	public void removeTask(String attId) {
		if (downloadList != null && !downloadList.isEmpty()) {
			for (int i = 0; i < downloadList.size(); i++) {
				if (attId.equals(downloadList.get(i).getAttId())) {
					downloadList.remove(i);
				}
			}
		}
		LogUtil.d(LogUtil.LOG_TAG, "remove download task from download list.");
		isNeedFresh = true;
		showList();
	}

	public boolean isTaskExist(String attId) {
		if (!downloadList.isEmpty()) {
			for (int i = 0; i < downloadList.size(); i++) {
				if (attId.equals(downloadList.get(i).getAttId())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * True only for a partial file: with size 1000, a 300-byte file resumes, while a 0-byte or
	 * 1000-byte file is overwritten.
	 */
	private boolean isDownloadeFileExist(File localFile, SharedAttachment attInfo) {
		if (localFile.exists() && localFile.length() < attInfo.getAttSize() && localFile.length() > 0) {
			return true;
		}

		return false;
	}

	// The downloads run on their own thread; the toast is shown on the handler's.
	private void showSdNotEnough() {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(AttDownloader.this.mContext, R.string.sd_not_enough_to_save_draft, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The server's size is checked against free SD bytes; too little space returns false, which
	 * downloadAtt treats as a failed download. The size is stored before transfer.
	 */
	private boolean startFtpDownload(SharedAttachment attInfo, Context mContext, String savePath, WriteMode writeMode)
			throws FTPException, IOException {
		long attSize = ftpClient.getSize(attInfo.remoteUrl);

		if (LocalFileUtils.getSdFreeByteSize() < attSize) {
			isDownloading = false;
			showSdNotEnough();
			return false;
		} else {
			attInfo.setAttSize(attSize);
			saveAttSize(attInfo, mContext);
			if (ftpClient != null && ftpClient.isConnected()) {
				ftpClient.downloadFile(savePath, attInfo.remoteUrl, writeMode);
			}
		}
		return true;
	}

	/**
	 * The remote size is 0 when there is no task. Too little space leaves the result false;
	 * otherwise the task's downloadFile result is returned.
	 */
	private boolean startOSSDownload(SharedAttachment attInfo, Context mContext, File localFile)
			throws java.text.ParseException, IllegalStateException, IOException {
		boolean downloadresult = false;
		long attSize = 0L;

		if (null != task) {
			attSize = task.getRemoteFileSize();
		}

		if (LocalFileUtils.getSdFreeByteSize() < attSize) {
			isDownloading = false;
			showSdNotEnough();
		} else {
			attInfo.setAttSize(attSize);
			saveAttSize(attInfo, mContext);

			if (null != task) {
				downloadresult = task.downloadFile(null, localFile);
			}
		}
		return downloadresult;
	}

	/**
	 * Uses the response's content length as the size, then copies the body in 4 KB chunks until
	 * read returns -1.
	 */
	private boolean startHttpDownload(SharedAttachment attInfo, Context mContext, String savePath) throws HttpException,
			IOException {
		long attSize = httpURLConnection.getContentLength();

		if (LocalFileUtils.getSdFreeByteSize() < attSize) {
			isDownloading = false;
			showSdNotEnough();
			return false;
		} else {
			attInfo.setAttSize(attSize);
			saveAttSize(attInfo, mContext);

			InputStream input = httpURLConnection.getInputStream();
			OutputStream output = new FileOutputStream(savePath);
			byte[] buffer = new byte[4 * 1024];
			int len = 0;

			while (true) {
				len = input.read(buffer);
				if (len == -1) {
					break;
				}
				output.write(buffer, 0, len);
			}
			output.flush();
			output.close();
			input.close();
		}
		return true;
	}

	/**
	 * Only runs the lookup when attInfo has no saved path yet. The MIME type comes from the remote
	 * file name; in one edition mode the title's extension is appended, e.g. remote name "abc" and
	 * title "Notes.pdf" give "abc.pdf".
	 */
	private String getSavePath(SharedAttachment attInfo, Context mContext) {
		AttUtils attUtils = new AttUtils(mContext);
		String savedPath = attInfo.getSavedPath();

		if (savedPath == null) {
			savedPath = attUtils.getSavedPath(attInfo);
			attInfo.setSavedPath(savedPath);

			String fileNmae = LocalFileUtils.getFileNameByUrl(attInfo.remoteUrl);
			if (UclassConfig.EDITION_MODE.equals("zhenjiang") && attInfo.getAttTitle().lastIndexOf(".") != -1) {
				fileNmae = fileNmae + attInfo.getAttTitle().substring(attInfo.getAttTitle().lastIndexOf("."));
			}
			String mimeType = attUtils.getMimeTypeByExtension(fileNmae);
			updateAttInfo(attInfo, mContext, savedPath, mimeType);
		}

		return savedPath;
	}

	/**
	 * Each branch calls onCancelDownlaod after its transfer, so the connections opened by
	 * connectToServer are closed before the next task connects.
	 */
	private boolean selectDownloadMode(SharedAttachment attInfo, File localFile, Context mContext, String savePath)
			throws FTPException, HttpException, IOException, IllegalStateException, java.text.ParseException {
		boolean downloadresult = true;
		isNeedFresh = true;

		if (attInfo.downloadMode == Constant.FTP_DOWNLOAD_MODE) {
			if (isDownloadeFileExist(localFile, attInfo)) {
				downloadresult = startFtpDownload(attInfo, mContext, savePath, WriteMode.RESUME);

			} else {
				downloadresult = startFtpDownload(attInfo, mContext, savePath, WriteMode.OVERWRITE);

			}
			onCancelDownlaod();
		} else if (attInfo.downloadMode == Constant.OSS_DOWNLOAD_MODE) {

			downloadresult = startOSSDownload(attInfo, mContext, localFile);

			onCancelDownlaod();

		} else if (attInfo.downloadMode == Constant.HTTP_DOWNLOAD_MODE) {
			downloadresult = startHttpDownload(attInfo, mContext, savePath);
			onCancelDownlaod();
		}

		return downloadresult;
	}

	/**
	 * isDownloading is set on the calling thread before the worker starts, which closes the gap in
	 * which the check thread could post DOWNLOAD_NEXT again.
	 */
	public void startDownload(Context context) {
		isDownloading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				mContext = context;
				downloadAtt(getFirstDownloadTask(), context);
			}
		}).start();
		startCheckThread();
	}

	/**
	 * A duplicate id is ignored. The list is created here first, so isTaskExist never sees it null
	 * when reached from this method.
	 */
	public void addDownloadTask(SharedAttachment attInfo) {
		if (downloadList == null) {
			downloadList = new ArrayList<SharedAttachment>();
		}
		if (!isTaskExist(attInfo.getAttId())) {
			downloadList.add(attInfo);
		}
		startCheckThread();
		showList();
	}

	public SharedAttachment getFirstDownloadTask() {
		if (downloadList != null && !downloadList.isEmpty()) {
			return downloadList.get(0);
		}
		return null;
	}

	/**
	 * A new thread is started only if none exists or the old one has ended, which happens only
	 * when it is interrupted.
	 */
	private void startCheckThread() {
		if (checkThread == null || !checkThread.isAlive()) {
			checkThread = new CheckDownloadThread();
			checkThread.start();
		}
	}

	public boolean isCheckThreadAlive() {
		return checkThread != null ? checkThread.isAlive() : false;
	}

	private boolean haveDownloadTask() {
		return !(downloadList == null || downloadList.isEmpty());
	}

	/**
	 * Polls every 500 ms and asks the handler for the next download only when nothing is
	 * downloading or closing and the list has a task; an interrupt ends the loop.
	 */
	class CheckDownloadThread extends Thread {
		public void run() {

			while (true) {

				try {
					if (!isDownloading && !isServerClosing) {
						if (haveDownloadTask()) {
							handler.sendEmptyMessage(DOWNLOAD_NEXT);
						}
					}

					Thread.sleep(500);

				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

	/**
	 * Like the other database helpers below, this opens its own DbHelper, updates one column set
	 * for the attachment's id and closes it.
	 */
	private void saveAttSize(SharedAttachment attInfo, Context mContext) {
		DbHelper db = new DbHelper(mContext);
		ContentValues cv = new ContentValues();
		cv.put("size", attInfo.getAttSize());
		db.updateAttInfo(attInfo.getAttId(), cv);
		db.close();
		isNeedFresh = true;
	}

	private void saveAttRemoteUrl(SharedAttachment attInfo, Context mContext) {
		DbHelper db = new DbHelper(mContext);
		ContentValues cv = new ContentValues();
		cv.put("remoteUrl", attInfo.remoteUrl);
		db.updateAttInfo(attInfo.getAttId(), cv);
		db.close();
	}

	public void updateAttDownloadState(SharedAttachment attInfo, Context mContext, int state) {
		DbHelper db = new DbHelper(mContext);
		ContentValues downloadState = new ContentValues();
		downloadState.put("downloadState", state);
		db.updateAttInfo(attInfo.getAttId(), downloadState);
		db.close();
	}

	private void updateAttInfo(SharedAttachment attInfo, Context mContext, String savePath, String mimeType) {
		DbHelper db = new DbHelper(mContext);
		ContentValues cv = new ContentValues();
		cv.put("savedPath", savePath);
		cv.put("mimeType", mimeType);
		db.updateAttInfo(attInfo.getAttId(), cv);
		db.close();
	}

	/**
	 * Synchronized, so two teardowns cannot overlap. isServerClosing stays set throughout so the
	 * check thread starts nothing while FTP, OSS and HTTP connections are all closed, whatever the
	 * mode.
	 */
	public synchronized void onCancelDownlaod() {
		LogUtil.d(LogUtil.LOG_TAG, "close connect start." + isServerClosing);
		isServerClosing = true;
		LogUtil.d(LogUtil.LOG_TAG, "close connecting." + isServerClosing);
		cancleFtpDownload();
		cancleOssDownload();
		cancleHttpDownload();
		isServerClosing = false;
		LogUtil.d(LogUtil.LOG_TAG, "close connect finished." + isServerClosing);
	}

	private void cancleFtpDownload() {
		if (ftpClient != null) {
			ftpClient.cancelAllTransfers();
			disConnFtpServer();
		}
	}

	private void cancleOssDownload() {
		if (task != null) {
			// Pausing and then dropping the task makes the next OSS connect build a fresh one.
			task.pauseDownload();
			task = null;
		}
	}

	private void cancleHttpDownload() {
		if (httpURLConnection != null) {
			try {
				httpURLConnection.disconnect();
				httpURLConnection = null;
			} catch (Exception ex) {
				Log.e(UclassUtils.LOGTAG, "Disconnected httpclient faild: " + ex);
			}
		}
	}

	private void disConnFtpServer() {
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				ftpClient.disconnect();
				ftpClient = null;
			} catch (Exception ex) {
				Log.e(UclassUtils.LOGTAG, "Disconnected ftpclient faild: " + ex);
			}
		}
	}

	/**
	 * Many helpers read mContext for database and toast work; startDownload also sets it on its
	 * worker thread.
	 */
	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Optional; every send first checks it for null.
	 */
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * False for a null context or when there is no active network.
	 */
	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
}
