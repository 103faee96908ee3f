/*
 * Synchronises a chapter's shared attachments with a server in both directions, each run on its
 * own background thread that reports progress to the handler with PDFReaderAct message codes. An
 * upload writes an XML description of each attachment and copies its file into a staging
 * directory. It then zips and encrypts that directory, asks the server for storage details sized
 * by the total attachment size, sends the file to OSS in one request or in 5 MiB parts, and
 * reports the file key back. A download gets a server list and lets SyncResDownloader fetch the
 * package. It then decrypts and unzips it, records each attachment in the database and copies the
 * resource files into the shared attachment folder. The static flags stop a new sync from starting
 * through these entry points while either kind is running.
 */
package com.radaee.reader;

import android.content.Context;
import android.os.Handler;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.model.Part;
import com.aliyun.oss.FileMultipartUploadCompleteTask;
import com.aliyun.oss.FileMultipartUploadInitTask;
import com.aliyun.oss.FileUploadPartTask;
import com.aliyun.oss.FileUploadTask;
import com.midero.uclass.R;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.homework.AttDeviceInfo;
import com.midero.uclass.pdf.BookInfo;
import com.midero.uclass.shareatt.AttUtils;
import com.midero.uclass.shareatt.AttXmlUtils;
import com.midero.uclass.shareatt.BookEncryptUtil;
import com.midero.uclass.shareatt.HttpUtils;
import com.midero.uclass.shareatt.JsonParser;
import com.midero.uclass.shareatt.ResSyncTreeAdapter;
import com.midero.uclass.shareatt.SharedAttachment;
import com.midero.uclass.util.Constant;
import com.midero.uclass.util.DecryptFile;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.ServerInfo;
import com.midero.uclass.util.UclassUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SyncResUtils {
	/**
	 * Set to the first attachment's chapter id while prepareUploadFile builds the package, and set
	 * back to null when it returns.
	 */
	public static String preparingUploadChapterId;
	/**
	 * Static, so every instance sees them; each is set on the calling thread before its worker
	 * starts and cleared by that worker when it finishes.
	 */
	public static boolean isSyncUploading = false;
	public static boolean isSyncDownloading = false;
	private Context context;
	private ResSyncTreeAdapter resSyncTreeAdapter;
	private BookInfo bookInfo;
	private HttpUtils httpUtils;
	private JsonParser jsonParser;
	private DbHelper dbHelper;
	private AttUtils attUtil;
	/**
	 * Sum of getDownloadSize over the upload list, computed in createUploadFile; it is sent both
	 * when asking for device info and when reporting the result.
	 */
	private long attSize;
	/**
	 * 32 hex characters from a UUID with the dashes removed; it names this upload's .zip and .res
	 * files.
	 */
	private String randomId;
	/**
	 * Assigned from SyncResDownloader after a successful download; every download path helper
	 * derives from it, so they can only run after that.
	 */
	private File downloadTargetFile;
	/**
	 * Filled by saveDownloadResInfo and scanned by afterDownload for "dbb" entries; it is never
	 * cleared, so entries from earlier downloads on the same instance stay in it.
	 */
	private List<SharedAttachment> shareAttList;
	private Handler handler;
	private PrefereStore prefereStore;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes; larger encrypted files go through multipart upload, and
	 * every part but the last is this size.
	 */
	private static final int minUploadPartSize = 5 * 1024 * 1024;// 分次上传最小文件大小
	/**
	 * Set by getServerList when the download response is null or empty, so a network failure can
	 * be told apart from an empty server list.
	 */
	private boolean isNetError = false;

	public SyncResUtils(Context context,
			ResSyncTreeAdapter resSyncTreeAdapter, BookInfo bookInfo,
			Handler handler) {
		this.context = context;
		this.resSyncTreeAdapter = resSyncTreeAdapter;
		this.bookInfo = bookInfo;
		httpUtils = new HttpUtils(context);
		attUtil = new AttUtils(context);
		jsonParser = new JsonParser();
		dbHelper = new DbHelper(context);
		this.handler = handler;
		prefereStore = new PrefereStore(context);
		shareAttList = new ArrayList<SharedAttachment>();
	}

	/**
	 * The checks run in order: nothing to upload, upload running, download running; each shows a
	 * toast and returns before the flag is set.
	 */
	public void syncResUpload() {
		final List<SharedAttachment> shareAttList = getUploadList();
		if (shareAttList == null || shareAttList.isEmpty()) {
			UclassUtils.showToastMsgShort(context, context.getResources()
					.getString(R.string.no_sync_res));
			return;
		}

		if (isSyncUploading) {
			UclassUtils.showToastMsgShort(context, "正在同步上传中，请稍后再试！");
			return;
		} else {
			if (isSyncDownloading) {
				UclassUtils.showToastMsgShort(context, "正在同步下载中，请稍后再试！");
				return;
			}else {
				UclassUtils.showToastMsgShort(context, context.getResources()
						.getString(R.string.sync_upload_start));
			}
		}
		// Set on the calling thread before the worker starts, so a second tap made before the
		// worker runs is turned away.
		isSyncUploading = true;
		startSyncUploadTread(shareAttList);
	}

	/**
	 * There is no empty check here; an empty server list is only found on the worker thread.
	 */
	public void syncResDownload() {
		if (isSyncDownloading) {
			UclassUtils.showToastMsgShort(context, "正在同步下载中，请稍后再试！");
			return;
		}else {
			if (isSyncUploading) {
				UclassUtils.showToastMsgShort(context, "正在同步上传中，请稍后再试！");
				return;
			}
		}
		isSyncDownloading = true;
		startSyncDownloadTread();
	}

	private void startSyncUploadTread(final List<SharedAttachment> shareAttList) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// If preparation fails, no message is sent here; copyUploadFile has already sent
				// FILE_NO_EXIST when a source file was missing.
				if (prepareUploadFile(shareAttList)) {
					// The device info request carries attSize, which exists only after
					// prepareUploadFile has run.
					AttDeviceInfo attDeviceInfo = getAttDeviceInfo();
					if (attDeviceInfo != null) {
						final String fileKey = getFileKey(attDeviceInfo);
						if (uploadFile(attDeviceInfo, fileKey)) {
							// FINISHED is sent after any successful upload, whatever the report
							// call returns.
							reportUploadResult(attDeviceInfo, fileKey);
							deleteTempFile(getUploadUnifyPath());
							handler.sendEmptyMessage(PDFReaderAct.SYNC_RES_UPLOAD_FINISHED);
						} else {
							deleteTempFile(getUploadUnifyPath());
							handler.sendEmptyMessage(PDFReaderAct.NET_ERROR);
						}
					} else {
						deleteTempFile(getUploadUnifyPath());
						handler.sendEmptyMessage(PDFReaderAct.NET_ERROR);
					}

				}
				// Reached on every return path of run, so a later upload can start after any
				// outcome.
				isSyncUploading = false;
			}
		}).start();
	}

	private void startSyncDownloadTread() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<ServerInfo> severList = getServerList();
				if (severList == null || severList.isEmpty()) {
					// A null or empty response sets isNetError, which reports NET_ERROR. An empty
					// server list reports NO_SYNC_RES. The flag is reset so the next run starts clear.
					if (isNetError) {
						isNetError = false;
						handler.sendEmptyMessage(PDFReaderAct.NET_ERROR);
					}else {
						handler.sendEmptyMessage(PDFReaderAct.NO_SYNC_RES);
					}
					isSyncDownloading = false;
					return;
				}
				handler.sendEmptyMessage(PDFReaderAct.SYNC_RES_DOWNLOAD_START);
				SyncResDownloader syncResDownloader = new SyncResDownloader(
						context);
				// Returns whether the connection succeeded; only then does the downloader hold a
				// target file for afterDownload.
				boolean isConnectSuccess = syncResDownloader.syncResDownload(severList);
				if (isConnectSuccess) {
					downloadTargetFile = syncResDownloader
							.getDownloadTargetFile();
					afterDownload();
				}else {
					handler.sendEmptyMessage(PDFReaderAct.NET_ERROR);
				}
				isSyncDownloading = false;
			}
		}).start();
	}

	/**
	 * Decrypts the download to <base>.zip and unzips it into <base>, where base is the target path
	 * without its extension, e.g. /x/abc.res gives /x/abc.zip and the directory /x/abc. Decryption
	 * errors are only printed, so a failed decrypt shows up as a failed unzip.
	 */
	private void afterDownload() {
		decryptDownloadFile();
		boolean isUnzipSuccess = unzipDownloadFile();
		if (isUnzipSuccess) {
			saveDownloadResInfo();
			copyDownloadFiles(getDownloadResPath());
		}
		// Runs whether or not the unzip worked, removing the unzipped directory, the decrypted
		// .zip and any .res with the same base name.
		deleteTempFile(getDownloadResUnifyPath());
		
		// Runs after copyDownloadFiles, because each saved path points into SHARED_ATT, where the
		// copies have just been placed.
		for (int i = 0; i < shareAttList.size(); i++) {
			if (shareAttList.get(i).getFormat_name().equals("dbb")) {
				unZipBlackBord(shareAttList.get(i));
			}
		}
		
		if (!isUnzipSuccess) {
			handler.sendEmptyMessage(PDFReaderAct.FILE_ANALISIS_FAILE);
			return;
		}
		handler.sendEmptyMessage(PDFReaderAct.SYNC_RES_DOWNLOAD_FINISHED);
	}
	
	/**
	 * 解压缩电子黑板
	 * @param attInfo
	 */
	private void unZipBlackBord(SharedAttachment attInfo){
		String sourcePath = attInfo.getSavedPath();//源文件
		// The target directory is the source path without its last extension, e.g. .../board.dbb
		// unzips into .../board.
		String desPath = sourcePath.substring(0, sourcePath.lastIndexOf('.'));//目标目录
		try {
			LocalFileUtils.unzipFile(sourcePath, desPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getSyncResDownloadJson() {
		String groupId = getChapterId();
		return httpUtils.getSyncDownloadUrlResult(groupId, prefereStore);
	}

	/**
	 * Returns null when the response is null or empty, setting isNetError; otherwise it returns
	 * whatever the parser produced.
	 */
	private List<ServerInfo> getServerList() {
		String jsonString = getSyncResDownloadJson();
		List<ServerInfo> severList = null;
		if (jsonString != null && !jsonString.isEmpty()) {
			severList = attUtil.getAttInfoFromJson(jsonString);
		} else {
			isNetError = true;
		}
		return severList;
	}

	/**
	 * Returns null when there is no adapter; syncResUpload treats this the same as an empty list.
	 */
	private List<SharedAttachment> getUploadList() {
		List<SharedAttachment> shareAttList = null;
		if (resSyncTreeAdapter != null) {
			shareAttList = resSyncTreeAdapter.getDownloadedAttInfoList();
		}
		return shareAttList;
	}

	private void initRandomId() {
		randomId = UUID.randomUUID().toString().replaceAll("-", "");
	}

	private File createXmlFile(SharedAttachment shareAtt) {
		String pathString = LocalFileUtils.uploadFileResPath;
		String fileName = createXmlFileName(shareAtt);
		File xmlFile = new File(pathString, fileName);
		return xmlFile;
	}

	/**
	 * Replaces the last extension of the name taken from the URL with .xml, e.g. notes.pdf becomes
	 * notes.xml.
	 */
	private String createXmlFileName(SharedAttachment shareAtt) {
		String resFileName = createFileName(shareAtt);
		int endIndex = resFileName.lastIndexOf('.');
		String xmlFileName = resFileName.substring(0, endIndex) + ".xml";
		return xmlFileName;
	}

	private String createFileName(SharedAttachment shareAtt) {
		String urlString = shareAtt.remoteUrl;
		return LocalFileUtils.getFileNameByUrl(urlString);
	}

	private String getChapterName() {
		return resSyncTreeAdapter.getSyncResDownloadChapterName();
	}

	private String getChapterId() {
		return resSyncTreeAdapter.getSyncResDownloadChapterId();
	}

	private void writeIntoXml(SharedAttachment shareAtt) {
		String chapterName = getChapterName();
		FileOutputStream out = createOutputStream(shareAtt);
		AttXmlUtils.save(context, shareAtt, bookInfo, chapterName, out);
	}

	/**
	 * Returns null when the file cannot be opened; the exception is only printed.
	 */
	private FileOutputStream createOutputStream(SharedAttachment shareAtt) {
		File xmlFile = createXmlFile(shareAtt);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(xmlFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * For each XML under database/res, parses one attachment, marks it downloaded and saves it to
	 * the database, closing the helper after each save.
	 */
	private void saveDownloadResInfo() {
		File[] xmlFiles = LocalFileUtils.getFileList(getDownloadXmlPath());
		for (int i = 0; i < xmlFiles.length; i++) {
			FileInputStream inputStream = createInputStream(xmlFiles[i]);
			SharedAttachment shareAtt = AttXmlUtils.getAttFromXml(inputStream);
			// Points into SHARED_ATT, the same folder copyDownloadFiles writes the resource files
			// to, using the name from the remote URL.
			shareAtt.setSavedPath(LocalFileUtils.SHARED_ATT + "/" + createFileName(shareAtt));
			shareAttList.add(shareAtt);
			shareAtt.setDownLoadState(Constant.DOWNLOADED_RES_FINISHED);
			dbHelper.saveAttInfo(shareAtt);
			dbHelper.close();
		}
	}

	private FileInputStream createInputStream(File xmlFile) {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(xmlFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * A missing source file returns false, which makes createUploadFile stop at that attachment.
	 */
	private boolean copyUploadFile(SharedAttachment shareAtt) {
		String fileName = createFileName(shareAtt);
		String resPath = shareAtt.getSavedPath();
		String targetString = LocalFileUtils.uploadFileResourcePath + "/"
				+ fileName;
		if (!LocalFileUtils.testFileExist(resPath)) {
			handler.sendEmptyMessage(PDFReaderAct.FILE_NO_EXIST);
			return false;
		}
		System.out.println("正在复制");
		LocalFileUtils.copyFile(resPath, targetString);
		System.out.println("复制完成");
		return true;
	}

	private void createUploadFileDir() {
		initRandomId();
		LocalFileUtils.createUploadFileDirectory(randomId);
	}

	/**
	 * Returns the fixed uploadFilePath; randomId only decides whether it is null, which it is
	 * before the first upload is prepared.
	 */
	private String getUploadUnifyPath() {
		String unifyPath = null;
		if (randomId != null) {
			unifyPath = LocalFileUtils.uploadFilePath;
		}
		return unifyPath;
	}

	/**
	 * attSize starts at 0 and is summed, e.g. sizes 100 and 250 give 350. Each size is added and
	 * its XML written before the copy is checked, so when it stops early the total still includes
	 * the failed attachment.
	 */
	private boolean createUploadFile(List<SharedAttachment> shareAttList) {
		boolean isCreateSuccess = true;
		attSize = 0;
		for (int i = 0; i < shareAttList.size(); i++) {
			SharedAttachment shareAtt = shareAttList.get(i);
			long attDownloadSize = shareAtt.getDownloadSize();
			attSize = attSize + attDownloadSize;
			writeIntoXml(shareAtt);
			isCreateSuccess = copyUploadFile(shareAtt);
			if (!isCreateSuccess) {
				break;
			}
		}
		return isCreateSuccess;
	}

	/**
	 * Zips the whole staging directory into SHARED_ATT/<randomId>.zip; only the name of the file
	 * from createZipFile is used. Errors are only printed, so the encryption step decides the
	 * result.
	 */
	private void zipUploadFile() {
		File zipFile = createZipFile();
		String srcDirPath = LocalFileUtils.uploadFilePath;
		String desZipFilePath = getZipDesFilePath(zipFile);
		try {
			LocalFileUtils.zipFile(srcDirPath, desZipFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when unzipFile throws nothing.
	 */
	private boolean unzipDownloadFile() {
		boolean isUnzipSuccess = false;
		String srcPath = createDecryptFilePath();
		String desPath = srcPath.substring(0, srcPath.lastIndexOf('.'));
		try {
			LocalFileUtils.unzipFile(srcPath, desPath);
			isUnzipSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUnzipSuccess;
	}

	/**
	 * Cuts the downloaded path at its last dot, e.g. /x/abc.res gives /x/abc.
	 */
	private String getDownloadResUnifyPath() {
		String path = downloadTargetFile.getAbsolutePath();
		int endIndex = path.lastIndexOf('.');
		path = path.substring(0, endIndex);
		return path;
	}

	private String getDownloadResPath() {
		return getDownloadResUnifyPath() + "/resource";
	}

	private String getDownloadXmlPath() {
		return getDownloadResUnifyPath() + "/database/res";
	}

	private File createZipFile() {
		String dirPath = LocalFileUtils.uploadFilePath;
		String fileName = randomId + ".zip";
		File zipFile = new File(dirPath, fileName);
		return zipFile;
	}

	private String getZipDesFilePath(File zipFile) {
		return LocalFileUtils.SHARED_ATT + "/" + zipFile.getName();
	}

	/**
	 * Encrypts SHARED_ATT/<randomId>.zip into SHARED_ATT/<randomId>.res with the chapter id as
	 * guid; its boolean becomes the result of the whole preparation.
	 */
	private boolean encryptZipUploadFile(File zipFile) {
		String guid = getChapterId();
		String filePath = getZipDesFilePath(zipFile);
		String encryptFilePath = createEncryptFilePath();
		return BookEncryptUtil.encrypt(filePath, guid, "application/epub+zip",
				zipFile.getName(), encryptFilePath, 1);
	}

	public void decryptDownloadFile() {
		String srcFilePath = downloadTargetFile.getAbsolutePath();
		String desFilePath = createDecryptFilePath();
		DecryptFile decryptFile = new DecryptFile();
		try {
			decryptFile.decryptFile(srcFilePath, desFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String createEncryptFilePath() {
		return LocalFileUtils.SHARED_ATT + "/" + randomId + ".res";
	}

	private String createDecryptFilePath() {
		return getDownloadResUnifyPath() + ".zip";
	}

	private AttDeviceInfo getAttDeviceInfo() {
		String jsonString = getDeviceInfoJson();
		return jsonParser.getAttDeviceInfo(jsonString);
	}

	private String getDeviceInfoJson() {
		String groupId = getChapterId();
		return httpUtils.getAttDeviceInfoJson(attSize, groupId, prefereStore);
	}

	private boolean prepareUploadFile(List<SharedAttachment> shareAttList) {
		// get(0) needs a non-empty list, which syncResUpload has already checked.
		preparingUploadChapterId = shareAttList.get(0).getChapter_id();
		// A new randomId for each upload gives each one its own zip and res names.
		createUploadFileDir();
		boolean isPrepareSuccess = false;
		if (createUploadFile(shareAttList)) {
			File zipFile = createZipFile();
			zipUploadFile();
			isPrepareSuccess = encryptZipUploadFile(zipFile);
		}
		preparingUploadChapterId = null;
		return isPrepareSuccess;
	}

	private String getFileKey(AttDeviceInfo attDeciceInfo) {
		// Drops the first character, e.g. "/a/b.res" becomes the object key "a/b.res".
		return attDeciceInfo.relativeURL.substring(1);
	}

	private boolean uploadFile(AttDeviceInfo attDeciceInfo, String fileKey) {
		boolean isUploadSuccess = false;
		String filePath = createEncryptFilePath();
		File file = new File(filePath);
		List<Part> partList = new ArrayList<Part>();
		// A file of exactly 5 MiB or less is sent in one request.
		if (file.length() > minUploadPartSize ) {
			FileMultipartUploadInitTask fmpUploadInitTask = new FileMultipartUploadInitTask(
					attDeciceInfo.bucketName, fileKey,
					attDeciceInfo.accessId, attDeciceInfo.accessKey,
					attDeciceInfo.host);
			String uploadId = fmpUploadInitTask.getUploadId();
			try {
				InputStream in = new FileInputStream(filePath);
				byte[] b = new byte[1024];
				int n;
				// The part count is the file length divided by 5 MiB, rounded up. A 12 MiB file
				// gives 3 parts of 5, 5 and 2 MiB; a 10 MiB file gives 2.
				for (int i = 0; i < (file.length() + minUploadPartSize - 1) / minUploadPartSize; i++) {
					System.out.println(i);
					ByteArrayOutputStream baos = new ByteArrayOutputStream(minUploadPartSize);
					// Reads up to 5120 blocks of 1024 bytes, so a part holds at most 5 MiB, and
					// the last part ends where the file does.
					for (int j = 0; j < minUploadPartSize / 1024; j++) {
						n = in.read(b);
						if (n == -1) {
							break;
						}
						baos.write(b, 0, n);
					}

					byte[] data = baos.toByteArray();
					baos.reset();
					baos.close();

					// Part numbers start at 1.
					Part part = new Part(i + 1);
					part.setData(data);

					FileUploadPartTask fileUploadTask = new FileUploadPartTask(
							attDeciceInfo.bucketName, fileKey, uploadId, part,
							attDeciceInfo.accessId, attDeciceInfo.accessKey,
							attDeciceInfo.host);
					isUploadSuccess = fileUploadTask.uploadFile();
					if (!isUploadSuccess) {
						in.close();
						return isUploadSuccess;
					}
					// Clearing the data after the upload keeps only one part's bytes in memory,
					// while partList keeps what the complete call needs.
					part.setData(null);
					partList.add(fileUploadTask.getPart());
				}
				in.close();
			} catch (IOException e) {
				// A read error fails the upload, so the upload thread reaches its own cleanup.
				e.printStackTrace();
				return false;
			}
			FileMultipartUploadCompleteTask fmpUploadCompleteTask = new FileMultipartUploadCompleteTask(
					attDeciceInfo.bucketName, fileKey, uploadId, partList,
					attDeciceInfo.accessId, attDeciceInfo.accessKey,
					attDeciceInfo.host);
			try {
				// Completion counts as success only when the result is non-null; an OSSException
				// counts as failure.
				isUploadSuccess = fmpUploadCompleteTask.getResult() != null;
			} catch (OSSException e) {
				isUploadSuccess = false;
			}
		} else {
			// Smaller files are sent whole from the encrypted .res path.
			FileUploadTask fileUploadTask = new FileUploadTask(
					attDeciceInfo.bucketName, fileKey,
					FileUploadTask.ZIP_CONTENT_TYPE, createEncryptFilePath(),
					attDeciceInfo.accessId, attDeciceInfo.accessKey,
					attDeciceInfo.host);
			isUploadSuccess = fileUploadTask.uploadFile();
		}
		return isUploadSuccess;
	}

	private void reportUploadResult(AttDeviceInfo attDeciceInfo, String fileKey) {
		String chapterName = getChapterName();
		String groupId = getChapterId();
		httpUtils.getSyncUploadResult(fileKey, groupId, attSize,
				attDeciceInfo, prefereStore, chapterName);
	}

	/**
	 * Removes the path itself plus its .zip and .res siblings.
	 */
	private void deleteTempFile(String uploadUnifyPath) {
		LocalFileUtils.deleteFiles(new File(uploadUnifyPath));
		LocalFileUtils
				.deleteFiles(new File(uploadUnifyPath + ".zip"));
		LocalFileUtils
				.deleteFiles(new File(uploadUnifyPath + ".res"));
	}

	/**
	 * An existing file of the same name in SHARED_ATT is deleted first so the downloaded copy
	 * replaces it.
	 */
	private void copyDownloadFiles(String resDir) {
		
		File[] resFiles = LocalFileUtils.getFileList(resDir);
		for (int i = 0; i < resFiles.length; i++) {
			String desPath = LocalFileUtils.SHARED_ATT + "/"
					+ resFiles[i].getName();
			File desFile = new File(desPath);
			if (desFile.exists()) {
				LocalFileUtils.deleteFiles(desFile);
			}
			LocalFileUtils.copyFile(resFiles[i].getAbsolutePath(), desPath);
		}
	}
}
