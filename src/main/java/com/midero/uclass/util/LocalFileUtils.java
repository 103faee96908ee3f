/*
 * Builds a per-user folder layout under external storage, stores every path in public static
 * fields, and offers file helpers: unzip with an entry-path check, zip, recursive delete, copy and
 * a free-space query. createFileDirectory must run first, because the path fields start empty and
 * getLogDir, createUploadFileDirectory and zjzipFile build on sdcardDir, SHARED_ATT and
 * HOMEWORK_UPLOAD_FILE. USER_ID is read from preferences only while it is empty, so later calls
 * reuse the first id found. Directory creation goes through testFileExist and mkdirs, and a failed
 * mkdirs is not reported.
 */
package com.midero.uclass.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.midero.uclass.db.PrefereStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.cordova.DirectoryManager;

public class LocalFileUtils extends DirectoryManager {
	/**
	 * Top folder under external storage; every path built here starts from it.
	 */
	public static String ROOT_PATH = "Uclass";
	/* 保存书籍资源的文件夹 */
	public static String CATEGORY_BOOK = "";
	/* 保存作业资源的文件夹 */
	public static String CATEGORY_TASS = "";
	/* 保存自己创建的作业资源 */
	public static String CATEGORY_EXECR = "";
	/* 默认路径 存放在未登录的情况下资源 */
	public static String DEFAULT_PATH = "Default";
	/* 存放所有的内容资源文件夹 */
	public static String RESOURCE = "";
	/* 保存作业资源的文件 */
	public static String HOMEWORK = "";
	/* 保存作业的试题 */
	public static String HOMEWORK_RESOURCE = "";
	/* 保存批注信息文件夹 */
	public static String ANNOTATION = "annotation";
	/* 存放图书、课件的路径 */
	public static String APP_DIR = "";
	/* 统计数据保存的路径 */
	public static String STATISTICS_PATH = "";
	/* 统计作业数据保存的路径 */
	public static String STATISTICS_TASK_PATH = "";
	/* 分享附件的目录 */
	public static String SHARED_ATT = "";
	/* 当前用户的根目录 */
	public static String sdcardDir = "";
	/* 用户的id */
	public static String USER_ID = "";
	/* 上传文件路径 */
	public static String uploadFilePath = "";
	/* 上传文件数据库路径 */
	public static String uploadFileDataBasePath = "";
	/* 上传文件res路径 */
	public static String uploadFileResPath = "";
	/* 上传文件资源路径 */
	public static String uploadFileResourcePath = "";
	/* 拍照图片路径 */
	public static String CAMERA_IMAGE = "";
	/* 错题本文件 */
	public static String ERROR_TOPICS_PATH = "";

	/* 作业文件目录 */
	public static String HOMEWORK_FILE = "";

	/**
	 * Folder that zjzipFile writes its archives into; set by createFileDirectory.
	 */
	public static String HOMEWORK_UPLOAD_FILE = "";

	private String mUserId = null;

	public LocalFileUtils(Context context) {
	}

	/**
	 * 创建App的 文件夹 存放图书app和课件app
	 * @param context
	 */
	public static void createAppStoragePath(Context context) {
		// Points APP_DIR at a shared folder directly under the root, not at the user folder;
		// createFileDirectory later overwrites it with the per-user app folder, so the value
		// depends on which method ran last.
		APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ROOT_PATH + "/app";
		// mkdirs also creates missing parents, and its boolean result is ignored.
		if (!testFileExist(APP_DIR)) {
			File file = new File(APP_DIR);
			file.mkdirs();
		}

	}

	/**
	 * 初始化应用所需的文件夹，如果不存在就创建
	 * 
	 * @param context
	 */
	public static void createFileDirectory(Context context) {
		// Rebuilt from the root on each call, so repeated calls do not append the user id twice.
		sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ROOT_PATH;
		// Preferences are read only while USER_ID is empty, and a missing stored id falls back to
		// DEFAULT_PATH; once set, the id stays until something reassigns the public field.
		if (TextUtils.isEmpty(USER_ID)) {
			USER_ID = new PrefereStore(context).getUserId();
			if (TextUtils.isEmpty(USER_ID)) {
				USER_ID = DEFAULT_PATH;
			}
		}
		// For example, a user id of 42 gives <external storage>/Uclass/42, and a missing id gives
		// <external storage>/Uclass/Default.
		sdcardDir += "/" + USER_ID;
		if (!testFileExist(sdcardDir)) {
			File file = new File(sdcardDir);
			file.mkdirs();
		}
		List<String> pathList = new ArrayList<String>();
		CATEGORY_BOOK = sdcardDir + "/" + "book";
		CATEGORY_TASS = sdcardDir + "/" + "tass";
		CATEGORY_EXECR = sdcardDir + "/" + "execr";
		RESOURCE = sdcardDir + "/" + "resource";
		HOMEWORK = sdcardDir + "/" + "homework";
		// Nested under RESOURCE; RESOURCE is added to the list before it, though mkdirs would
		// create the parent anyway.
		HOMEWORK_RESOURCE = RESOURCE + "/homework";
		APP_DIR = sdcardDir + "/" + "app";
		ERROR_TOPICS_PATH = sdcardDir + "/errortopics";
		STATISTICS_PATH = sdcardDir + "/statistics";
		STATISTICS_TASK_PATH = STATISTICS_PATH + "/task";
		SHARED_ATT = sdcardDir+"/sharedAtt";
		CAMERA_IMAGE = sdcardDir+"/camera";
		HOMEWORK_FILE = sdcardDir+"/homeworkfile";
		HOMEWORK_UPLOAD_FILE=sdcardDir+"/homeworkuploadfile";
		
		pathList.add(CATEGORY_BOOK);
		pathList.add(CATEGORY_TASS);
		pathList.add(CATEGORY_EXECR);
		pathList.add(RESOURCE);
		pathList.add(HOMEWORK);
		pathList.add(HOMEWORK_RESOURCE);
		pathList.add(APP_DIR);
		pathList.add(ERROR_TOPICS_PATH);
		pathList.add(STATISTICS_PATH);
		pathList.add(STATISTICS_TASK_PATH);
		pathList.add(SHARED_ATT);
		pathList.add(CAMERA_IMAGE);
		pathList.add(HOMEWORK_UPLOAD_FILE);
		// Creates each listed folder that is not already present.
		createDir(pathList);
	}

	/**
	 * Skips paths already reported as existing and calls mkdirs for the others; failures are
	 * silent.
	 */
	private static void createDir(List<String> pathList) {
		for (String path : pathList) {
			if (!testFileExist(path)) {
				File file = new File(path);
				file.mkdirs();
			}
		}
	}

	/**
	 * 创建 存放log的文件夹
	 * 
	 * @return
	 */
	public static String getLogDir() {
		// Expects createFileDirectory to have set sdcardDir; while it is still empty the path is
		// "/Log".
		File logDir = new File(sdcardDir + "/Log");
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
		return logDir.getAbsolutePath();
	}

	/**
	 * 测试文件是否存在
	 * 
	 * @param path
	 *            文件路径
	 * @return
	 */

	public static boolean testFileExist(String path) {
		// Delegates to the testFileExists check inherited from Cordova's DirectoryManager.
		return testFileExists(path);
	}

	/**
	 * 解压缩 资源文件夹
	 * 
	 * @param sourFile
	 *            源文件目录
	 * @param desDirectory
	 *            解压的目标目录
	 */
	public static void unzipFile(String sourFile, String desDirectory) throws Exception {
		// A missing archive throws FileNotFoundException, while a missing destination is created.
		if (!testFileExist(sourFile)) {
			throw new FileNotFoundException("Can not find the zip file: " + sourFile);
		}
		if (!testFileExist(desDirectory)) {
			File desFile = new File(desDirectory);
			desFile.mkdirs();
		}

		File zipFileName = new File(sourFile);
		ZipFile zipFile = new ZipFile(zipFileName);
		// Entry names are decoded with the GBK charset before the path check and extraction.
		zipFile.setFileNameCharset("GBK");
		if (!zipFile.isValidZipFile()) {
			throw new ZipException("This file is not valid!");
		}
		File desDir = new File(desDirectory);
		// Canonical form resolves ".." and links, so the containment check compares real paths.
		String desPath = desDir.getCanonicalPath();
		List<?> headers = zipFile.getFileHeaders();
		if (headers != null) {
			// Every entry is checked before extractAll runs, so one bad name aborts the unzip and
			// no files are written.
			for (Object header : headers) {
				String entryName = ((FileHeader) header).getFileName();
				if (!isInsideDirectory(desDir, desPath, entryName)) {
					throw new ZipException("Zip entry is outside of the target directory: " + entryName);
				}
			}
		}
		zipFile.extractAll(desDirectory);
	}

	/**
	 * A null name counts as inside. Example: base /a/b and entry c/d give /a/b/c/d, which starts
	 * with "/a/b/" and passes; entry ../bc gives /a/bc and fails. The appended separator stops a
	 * sibling such as /a/bc from matching the prefix /a/b.
	 */
	private static boolean isInsideDirectory(File baseDir, String basePath, String entryName) throws java.io.IOException {
		if (entryName == null) {
			return true;
		}
		String entryPath = new File(baseDir, entryName).getCanonicalPath();
		return entryPath.equals(basePath) || entryPath.startsWith(basePath + File.separator);
	}

	/**
	 * 根据url获取文件名称
	 * 
	 * @param url
	 * @return
	 */
	public static String getFileNameByUrl(String url) {
		String fileName = "";
		if (TextUtils.isEmpty(url)) {
			fileName = "";
		} else {
			int start = url.lastIndexOf("/");
			fileName = url.substring(start + 1);
		}
		return fileName;
	}

	/**
	 * 删除文件 <br>
	 * 如果是文件夹，那么将删除所有的子目录和文件
	 * 
	 * @param file
	 */
	public static void deleteFiles(File file) {
		// Depth-first: children are deleted before their parent, because File.delete fails on a
		// folder that is not empty.
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files.length > 0) {
					for (File ff : files) {
						deleteFiles(ff);
					}
				}
			}
			// Only entries that are both readable and writable are deleted; any other entry is
			// left in place without notice, and its parent folders then stay non-empty and remain
			// too.
			if (file.canRead() && file.canWrite()) {
				file.delete();
			}

		}
	}

	/**
	 * 将文件压缩到作业上传目录，压缩包以去掉后缀的文件名命名
	 */
	public static void zjzipFile(String sourFile, String fileName) throws Exception {

		// Strips only the last extension: "essay.docx" becomes HOMEWORK_UPLOAD_FILE/essay.zip and
		// "a.b.pdf" becomes a.b.zip; a name with no dot makes substring throw.
		String desZipPath = fileName.substring(0, fileName.lastIndexOf("."));
		ZipFile zipFile = new ZipFile(HOMEWORK_UPLOAD_FILE+"/"+desZipPath+".zip");
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // 设置压缩方法
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // 设置压缩级别
		zipFile.addFile(new File(sourFile), parameters);

	}

	/**
	 * 压缩文件
	 * 
	 * @param sourFile
	 *            源文件路径 包括文件
	 * @param desFile
	 *            目标的文件压缩包 包括压缩包
	 * @throws Exception
	 */
	public static void zipFile(String sourFile, String desFile) throws Exception {

		// sourFile must be a folder; its direct children become the archive's top-level entries,
		// and subfolders are added with their contents through addFolder.
		ZipFile zipFile = new ZipFile(desFile);
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // 设置压缩方法
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // 设置压缩级别
		File[] files = new File(sourFile).listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				// 添加文件夹
				zipFile.addFolder(file.getAbsoluteFile(), parameters);
			} else {
				// 添加压缩文件
				zipFile.addFile(file, parameters);
			}
		}
	}

	/**
	 * 获取SD卡的剩余空间
	 * 
	 * @return
	 */
	public static long getSdFreeByteSize() {
		// Multiplies available blocks by block size as longs, so large cards do not overflow int;
		// for example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
		File path = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(path.getPath());
		// 获取单个数据块的大小(Byte)
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		// 返回SD卡空闲大小，单位Byte
		return freeBlocks * blockSize;
	}

	/**
	 * 新建共享的文件夹
	 * 
	 * @param uploadFileName
	 *            文件夹名称
	 */
	public static void createUploadFileDirectory(String uploadFileName) {
		// Under SHARED_ATT/<name> creates the folder itself plus database, database/res and
		// resource. It overwrites the four static upload paths, so they always describe the latest
		// folder, and it needs SHARED_ATT set by createFileDirectory.
		List<String> pathList = new ArrayList<String>();
		uploadFilePath=SHARED_ATT+"/"+uploadFileName;
		uploadFileDataBasePath=uploadFilePath+"/database";
		uploadFileResPath=uploadFileDataBasePath+"/res";
		uploadFileResourcePath=uploadFilePath+"/resource";

		pathList.add(uploadFilePath);
		pathList.add(uploadFileDataBasePath);
		pathList.add(uploadFileResPath);
		pathList.add(uploadFileResourcePath);
		createDir(pathList);

	}

	// 复制文件
	public static void copyFile(String resPath, String targetPath) {

		// Errors are printed and swallowed, so the caller cannot tell whether the copy succeeded;
		// an existing target file is overwritten.
		try {

			// 输入文件
			InputStream in = new FileInputStream(new File(resPath));

			// 输出文件
			OutputStream out = new FileOutputStream(new File(targetPath));

			// 缓冲数组

			byte[] buffer = new byte[1024];

			int len;
			// read returns -1 at end of file, and only len bytes are written because the last
			// chunk may fill part of the 1 KB buffer.
			while ((len = in.read(buffer)) != -1) {

				out.write(buffer, 0, len);

			}

			in.close();
			out.flush();

			out.close();

		}

		catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * File.listFiles returns null when the path is not a folder or cannot be read.
	 */
	public static File[] getFileList(String path) {
		return new File(path).listFiles();
	}
}
