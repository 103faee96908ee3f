/*
 * Exposes homework features to a Cordova web page: execute maps each action name to a private
 * handler that reads a HomeworkDb, local files or the network and answers through the given
 * CallbackContext. Picker, gallery and camera uploads are two-step: the action launches an
 * activity and stores its callback in a field, and onActivityResult routes the result by request
 * code to a handler that zips or uploads the file and then answers that stored callback.
 * Object-file downloads run on a background thread and report back through MyHandler. Commits and
 * homework-info refreshes also run on plain threads that share mDb with the calling thread.
 */
package com.midero.uclass.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quaralia.auth.sdk.openapi.OpenAPI;
import com.midero.uclass.R;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.draft.DraftUtils;
import com.midero.uclass.homework.HomeworkDb;
import com.midero.uclass.homework.HomeworkDoParamEntity;
import com.midero.uclass.homework.HomeworkEntity;
import com.midero.uclass.homework.HomeworkTopicEntity;
import com.midero.uclass.homework.HomeworkUtil;
import com.midero.uclass.homework.HomeworkViewModel;
import com.midero.uclass.httputil.HttpFileDownloadTask;
import com.midero.uclass.network.NetworkStatus;
import com.midero.uclass.topics.ErrorTopicsHandler;
import com.midero.uclass.upload.FileUploader;
import com.midero.uclass.upload.FileUploaderCallback;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.LogUtil;
import com.midero.uclass.util.UclassUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业自定义Plugin
 */
@SuppressLint("HandlerLeak")
public class HomeworkPlugin extends CordovaPlugin {

	private final String TAG = HomeworkPlugin.class.getSimpleName();
	/**
	 * Set by getSubjectStatus and read right after it in execute to decide whether a background
	 * homework-info refresh is started.
	 */
	private boolean isNewSubject;
	/**
	 * Created lazily on the first execute call and then reused by every handler, including the
	 * background commit thread.
	 */
	private HomeworkDb mDb;
	private MyHandler myHandler;
	/**
	 * Timestamp base name of the current camera shot; written when the camera is launched and read
	 * back in dealCameraResult, so a second launch before the first result replaces it.
	 */
	private String camera_image_name;
	private ProgressDialog pd;
	/**
	 * Distinct request codes let onActivityResult tell the file picker, gallery and camera results
	 * apart.
	 */
	private final int FILE_SELECT_CODE = 0x110;
	private final int GALLERY_CODE = 0x111;
	private final int CAMERA_CODE = 0x112;

	/**
	 * These contexts are kept in fields because their replies are sent later, from
	 * onActivityResult, upload callbacks or MyHandler, not from execute itself.
	 */
	private CallbackContext FileCallbackContext;
	private CallbackContext GalleryCallbackContext;
	private CallbackContext CameraCallbackContext;
	private CallbackContext ObjectImageCallbackContext;

	public HomeworkPlugin() {
		mDb = null;
		isNewSubject = false;
	}

	@Override
	public boolean execute(final String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		// The activity from cordova is needed to build the database, so it is opened here rather
		// than in the constructor.
		if (mDb == null) {
			mDb = new HomeworkDb(this.cordova.getActivity());
		}
		if (UclassUtils.IS_DEBUG)
			Log.i(UclassUtils.LOGTAG, "HomeworkPlugin : >>>>>   " + action);

		if ("getSubjectStatus".equals(action)) {
			// getSubjectStatus must run first because it sets isNewSubject, which the next check
			// reads.
			getSubjectStatus(args, callbackContext);
			if (isNewSubject)
				updateHomeworkInfo();
		} else if ("getHomeworkList".equals(action)) {
			getHomeworkList(args, callbackContext);
		} else if ("getHomeworkContent".equals(action)) {
			getHomeworkContent(args, callbackContext);
		} else if ("commitHomeworkResult".equals(action)) {
			commitResultToserver(args, callbackContext);
		} else if ("getNewHomeworkStatus".equals(action)) {
			getNewHomeworkStatus(args, callbackContext);
		} else if ("appendErrorTopics".equals(action)) {
			storeErrorTopicsToLocal(args, callbackContext);
		} else if ("getErrorTopicsPath".equals(action)) {
			getErrorTopicsPath(args, callbackContext);
		} else if ("showTopicDraft".equals(action)) {
			showTopicDraft(args);
		} else if ("uploadTopicFile".equals(action)) {
			FileCallbackContext = callbackContext;
			uploadTopicFile(args, callbackContext);
		} else if ("uploadTopicPhotoFromGallery".equals(action)) {
			GalleryCallbackContext = callbackContext;
			uploadTopicPhotoFromGallery(args, callbackContext);
		} else if ("uploadTopicPhotoFromCamera".equals(action)){
			CameraCallbackContext = callbackContext;
			uploadTopicPhotoFromCamera(args,callbackContext);
		} else if ("downloadObjectFile".equals(action)){
			downloadObjectFile(args, callbackContext);
		} else if ("showBigImage".equals(action)){
			showBigImage(args, callbackContext);
		} else {
			// Returning false tells Cordova the action name is not handled by this plugin.
			result = false;
		}

		return result;
	}

	/** 上传文件 */
	private void uploadTopicFile(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		// Opens a content picker limited to image types; the chosen item comes back through
		// onActivityResult as FILE_SELECT_CODE.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try{
			cordova.startActivityForResult(this, intent, FILE_SELECT_CODE);
		}catch (ActivityNotFoundException e) {
			Toast.makeText(cordova.getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/** 上传图片  */
	private void uploadTopicPhotoFromGallery(CordovaArgs args, CallbackContext callbackContext){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);     
		intent.setType("image/*");  
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try{
			cordova.startActivityForResult(this, intent, GALLERY_CODE);
			}catch (Exception e) {
				e.printStackTrace();
			}
	}
	private void uploadTopicPhotoFromCamera(CordovaArgs args, CallbackContext callbackContext) {
	//调用照相机
	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	// Format yyyyMMddHHmmss gives one name per second, for example 20240101083000, which becomes
	// the .jpg name under CAMERA_IMAGE.
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	camera_image_name = sdf.format(new Date());
	// EXTRA_OUTPUT makes the camera write the photo to this file, so dealCameraResult rebuilds the
	// same path from camera_image_name instead of reading the returned intent.
	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(LocalFileUtils.CAMERA_IMAGE, camera_image_name+".jpg")));
	try{
		Toast.makeText(cordova.getActivity(), camera_image_name, 2000).show();
		cordova.startActivityForResult(this, intent, CAMERA_CODE);
	}catch(Exception e) {
		e.printStackTrace();
	}
}
	public void downloadObjectFile(final CordovaArgs args, CallbackContext callbackContext){
		ObjectImageCallbackContext = callbackContext;
		// Collects the comma-terminated paths of every unzipped file across all requested names;
		// an empty name adds a bare comma so the caller keeps positions aligned.
		final StringBuffer filePath = new StringBuffer();
		// A new handler is created per call; it delivers the thread's result to
		// ObjectImageCallbackContext.
		myHandler = new MyHandler();
		final Message message = new Message();
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					// args[0] holds the count of file names and args[1..count] hold the names, so
					// a count of 2 reads args[1] and args[2].
					for (int i = 0; i < Integer.parseInt(args.getString(0)); i++) {
						String fileName = args.getString(i+1);
						if(fileName.equals("")){
							filePath.append(",");
						} else {
							String httpUrl = OpenAPI.getDownLoadFileUrl(UclassConfig.EPOINT_ATTACH_SERVER_URL, fileName);
							Log.d("httpUrl", httpUrl);
							// The archive is downloaded under an UNDecrypt_ prefix, unzipped into
							// a folder named after the file, then deleted so only the extracted
							// files remain.
							String localStoragePath = LocalFileUtils.HOMEWORK_FILE + "/UNDecrypt_"+ fileName;
							String localUnzipStoragePath = LocalFileUtils.HOMEWORK_FILE + "/" + fileName;
							File homeworkFolder = new File(LocalFileUtils.HOMEWORK_FILE);
							// Both target paths must resolve inside HOMEWORK_FILE; a name
							// containing ../ fails here and the whole download reports failure
							// through arg1 = 2.
							if (!isInsideFolder(homeworkFolder, new File(localStoragePath))
									|| !isInsideFolder(homeworkFolder, new File(localUnzipStoragePath))) {
								throw new IOException("Invalid file name: " + fileName);
							}
							HttpFileDownloadTask httptask = new HttpFileDownloadTask();
							httptask.download(httpUrl, localStoragePath);
							LocalFileUtils.unzipFile(localStoragePath,
									localUnzipStoragePath);
							File sourceFile = new File(localStoragePath);
							if (sourceFile != null && sourceFile.exists()) {
								sourceFile.delete();
							}
							File filePathFile = new File(localUnzipStoragePath);
							if (filePathFile.exists()) {
								// Each extracted file adds its absolute path plus a trailing
								// comma, for example "/x/a.png,/x/b.png," for one archive holding
								// two images.
								for (File file : filePathFile.listFiles()) {
									filePath.append(file.getAbsolutePath() + ",");
								}
							}
						}
					}
	
					message.obj = filePath.toString();
					// arg1 is the status read by MyHandler: 1 for success with the path list in
					// obj, 2 for failure.
					message.arg1 = 1;
					myHandler.sendMessage(message);
				} catch (Exception e) {
				  e.printStackTrace();
				  message.arg1 = 2;
				  myHandler.sendMessage(message);
				}
			}
		}).start();
	}
	
	/**
	 * Compares canonical paths, so symbolic links and .. segments are resolved before the prefix
	 * test.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/homework2 from matching the base
		// /data/homework.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	public void showBigImage(CordovaArgs args, CallbackContext callbackContext) {
		try {
			File imageFile;
			if(args.getString(0).startsWith("file:///")){
				imageFile = new File(args.getString(0).substring(7));
			} else {
				imageFile = new File(args.getString(0));
			}
			
			if(imageFile != null && imageFile.exists()){
				Intent intent = new Intent (Intent.ACTION_VIEW);     
				intent.setDataAndType(Uri.fromFile(imageFile), "image/*");
				// The read-URI grant lets the external viewer open the file behind the URI.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				this.cordova.getActivity().startActivity(intent);
			} else {
				UclassUtils.showToastMsg(this.cordova.getActivity(), "图片不存在");
			}
		} catch (Exception e) {
			UclassUtils.showToastMsg(this.cordova.getActivity(), "大图片加载失败");
		}
	}

	// 打开涂鸦图片
	private void showTopicDraft(CordovaArgs args) throws JSONException {

		String localHomeworkId = args.getString(0);
		String topicId = args.getString(1);
		// DraftUtils is keyed by the local homework id, and getDraftFile picks the doodle image
		// for one topic within it.
		DraftUtils mDraftUtil = new DraftUtils(this.cordova.getActivity(),
				localHomeworkId);
		File file = mDraftUtil.getDraftFile(topicId);
		if (file != null && file.exists()) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "image/*");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				this.cordova.getActivity().startActivity(intent);
			} catch (Exception e) {
				UclassUtils.showToastMsg(
						this.cordova.getActivity(),
						this.cordova.getActivity().getString(
								R.string.draft_open_failed));
			}
		} else {
			UclassUtils.showToastMsg(this.cordova.getActivity(), this.cordova
					.getActivity().getString(R.string.no_draft_file));
		}

	}

	/***
	 * 
	 * @param args
	 *            null
	 * @param callback
	 *            错题存储的路径地址
	 */
	private void getErrorTopicsPath(CordovaArgs args, CallbackContext callback) {
		// Ensures the local folders exist before their path is handed back to the page.
		LocalFileUtils.createFileDirectory(this.cordova.getActivity());
		callback.success(LocalFileUtils.ERROR_TOPICS_PATH);
	}

	/***
	 * 追加错题到本地
	 * 
	 * @param args
	 *            0.subjectId 1.homeworkPath 2.errorTopics
	 * @param callback
	 */
	private void storeErrorTopicsToLocal(CordovaArgs args,
			CallbackContext callback) throws JSONException {
		String subjectId = args.getString(0);
		String homeworkPath = args.getString(1);
		String errorTopics = args.getString(2);
		ErrorTopicsHandler etHandler = new ErrorTopicsHandler(
				this.cordova.getActivity());
		// Nothing is sent back on the callback, so the page receives no reply for this action.
		etHandler.appendNewErrorTopics(subjectId, homeworkPath,
				errorTopics);

	}

	private void synchHomeworkAnswerToServer() {
		HomeworkUtil hmUtil = new HomeworkUtil(this.cordova.getActivity());
		hmUtil.synchAnswerToServer(mDb);
	}

	/** 判断是否有新作业，有则返回true */
	private void getNewHomeworkStatus(CordovaArgs args,
			CallbackContext callbackContext) {
		List<String> list = mDb.getNewHomeworkList();
		String nhs = "false";
		// Any unopened homework at all makes the answer the string "true"; an empty list gives
		// "false".
		if (list.size() > 0) {
			nhs = "true";
		}
		Log.i("homework", list.toString());
		callbackContext.success(nhs);
	}

	/** 提交作业答案 */
	private void commitResultToserver(CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		String homeworkResult = args.getString(0);
		if (UclassUtils.IS_DEBUG)
			Log.i(UclassUtils.LOGTAG, "Homework result: " + homeworkResult);
		JSONObject jsonObj = new JSONObject(homeworkResult);
		// homeworkClassId is the local homework id, used both to load the stored entity and to
		// find the draft folder when offline.
		final String localHomeworkId = jsonObj.getString("homeworkClassId");
		final JSONObject resultJson = jsonObj;
		// Without a network the answer is not saved or sent; the user sees a toast and only the
		// draft background step runs.
		if (NetworkStatus.getInstance(this.cordova.getActivity())
				.isNetWorkEnable()) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// An empty id makes the thread finish without touching the database or
						// answering the callback.
						if (!TextUtils.isEmpty(localHomeworkId)) {
							HomeworkEntity hmEntity = mDb
									.getHomeworkEntity(localHomeworkId);
							final HomeworkDoParamEntity commitEntity = new HomeworkDoParamEntity();
							// The JSON must hold topicId, topicResult, content, errorCount,
							// correctCount, correctRate and starLevel; a missing key throws and is
							// reported as a commit failure.
							commitEntity.topicId = resultJson
									.getString("topicId");
							commitEntity.result = resultJson
									.getString("topicResult");
							commitEntity.content = resultJson
									.getString("content");
							commitEntity.error_count = resultJson
									.getInt("errorCount");
							commitEntity.correct_count = resultJson
									.getInt("correctCount");
							commitEntity.correctRate = resultJson
									.getInt("correctRate");
							commitEntity.star_level = resultJson
									.getInt("starLevel");
							setCommitInfo(commitEntity, hmEntity);
							/* update local homework model */
							hmEntity.homeAnswer.topicIds = commitEntity.topicId;
							hmEntity.homeAnswer.topicResult = commitEntity.result;
							// commitState 0 and homeworkState 5 mark the answer as stored locally;
							// getHomeworkContent only adds the result block when the state is 5.
							hmEntity.homeAnswer.commitState = 0;
							hmEntity.homeAnswer.answerContent = commitEntity.content;
							hmEntity.homeAnswer.starLevel = commitEntity.star_level;
							hmEntity.homeAnswer.errorCount = commitEntity.error_count;
							hmEntity.homeAnswer.correctCount = commitEntity.correct_count;
							hmEntity.homeAnswer.correctRate = commitEntity.correctRate;
							hmEntity.homeworkState = 5;
							mDb.saveHomeworkCommitResult(hmEntity);
							mDb.close();
							HomeworkUtil hmUtil = new HomeworkUtil(
									cordova.getActivity());
							// The server's reply is only handled, and the answer sync only
							// started, when confirmHomeworkResult returns a non-null result.
							String result = hmUtil.confirmHomeworkResult(
									commitEntity, hmEntity);
							if (result != null) {
								hmUtil.handleTheCommitResult(result, hmEntity,
										mDb);
								synchHomeworkAnswerToServer();
							}
						}
					} catch (Exception e) {
						callbackContext.error(cordova.getActivity().getString(R.string.homework_commit_failed));
					}
				}

			}).start();
		} else {
			Toast.makeText(cordova.getActivity(), R.string.error_network,
					Toast.LENGTH_LONG).show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					new DraftUtils(cordova.getActivity(), localHomeworkId)
							.addBitmapBackground();
				}

			}).start();

		}
	}

	private void setCommitInfo(HomeworkDoParamEntity commitEntity,
			HomeworkEntity hmEntity) {
		// Copies the identifying fields of the stored homework and student onto the outgoing
		// commit, and marks it complete with status 1.
		commitEntity.homeworkId = hmEntity.homeworkId;
		commitEntity.distributeId = hmEntity.homeAnswer.distributeId;
		commitEntity.teacher = hmEntity.teacherName;
		commitEntity.teacherId = hmEntity.teacherId;
		commitEntity.title = hmEntity.homeworkTitle;
		commitEntity.memo = hmEntity.content;
		commitEntity.subject = hmEntity.subjectName;
		commitEntity.subjectId = hmEntity.subjectId;
		commitEntity.deadLine = hmEntity.deadLine;
		commitEntity.publishTime = hmEntity.publishTime;
		commitEntity.student = hmEntity.homeAnswer.studentsName;
		commitEntity.studentId = hmEntity.homeAnswer.studentsId;
		commitEntity.classId = hmEntity.classId;
		commitEntity.className = hmEntity.className;
		commitEntity.completeStatus = 1;
	}

	/** update server-side homework info for client-side */
	private void updateHomeworkInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Locking on the shared flag stops two refreshes from running at the same time.
				synchronized (UclassConfig.homeworkSynchronizedFlag) {
					if (UclassUtils.IS_DEBUG)
						Log.i(UclassUtils.LOGTAG,
								"updateHomeworkInfo begin --->>>");
					// The server host is loaded from assets before the network check and the fetch
					// that relies on it.
					UclassConfig.getHostFromAssets(cordova.getActivity());
					if (NetworkStatus.getInstance(cordova.getActivity())
							.isNetWorkEnable()) {
						HomeworkUtil homeworkUtil = new HomeworkUtil(
								cordova.getActivity());
						homeworkUtil.getHomeworCompleteInfo();
					}

				}
			}

		}).start();
	}

	/** 根据作业索引ID获得作业内容，包括识别题分数统计，主观题图片路径 */
	private void getHomeworkContent(CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		String localHomeworkId = args.getString(0);
		// The callback is only answered when an entity is found for the given id.
		HomeworkEntity mEntity = mDb.getHomeworkEntity(localHomeworkId);
		if (mEntity != null) {
			String homeworkContent = getHomeworkContent(mEntity.jsonPath);
			if (homeworkContent == null) {
				callbackContext.error("作业内容不存在");
				return;
			}
			JSONObject topicObj = new JSONObject();
			// Per-topic rates are keyed by topic id, for example {"12":{"id":"12","rate":"80"}}.
			for (HomeworkTopicEntity te : mEntity.topicList) {
				Map<String, String> tempMap = new HashMap<String, String>();
				tempMap.put("id", te.topicId);
				tempMap.put("rate", te.correctRate);
				topicObj.put(te.topicId, new JSONObject(tempMap));
			}

			JSONObject jsonObj = new JSONObject();
			JSONObject resultObj = new JSONObject();

			String filename = "file://" + mEntity.localHomeworkFilePath;

			// State 5 is the value commitResultToserver stores after an answer is saved, so only
			// answered homework carries homeworkResult.
			if (mEntity.homeworkState == 5) {
				// 有作业答题统计数据
				resultObj.put("homeworkClassId", mEntity.localHomeworkId);
				if (mEntity.homeAnswer != null) {
					resultObj.put("errorCount", mEntity.homeAnswer.errorCount);
					resultObj.put("correctCount",
							mEntity.homeAnswer.correctCount);
					resultObj.put("correctRate", mEntity.homeAnswer.correctRate);
					resultObj.put("starLevel", mEntity.homeAnswer.starLevel);
					resultObj.put("content", mEntity.homeAnswer.answerContent);
				}
				resultObj.put("classCorrectRate", mEntity.classCorrectRate);
				resultObj.put("topicStatics", topicObj);
				jsonObj.put("homeworkResult", resultObj);
			}

			// The stored file must hold a JSON array; other content throws JSONException out of
			// execute.
			jsonObj.put("homeworkContent", new JSONArray(homeworkContent));
			jsonObj.put("homeworkPath", filename);

			mDb.close();
			callbackContext.success(jsonObj.toString());
		}
	}

	/**
	 * Returns null when the path is empty or the file is missing; otherwise the lines joined
	 * without line breaks.
	 */
	private String getHomeworkContent(String jsonPath) {
		if (!TextUtils.isEmpty(jsonPath)) {
			File jsonFile = new File(jsonPath);
			if (jsonFile.exists()) {
				StringBuilder json = new StringBuilder();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(jsonFile));
					String temp;
					while ((temp = reader.readLine()) != null) {
						json.append(temp);
					}
				} catch (Exception e) {
					if (UclassUtils.IS_DEBUG)
						e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// 读取失败时返回已读取的部分
				return json.toString();
			}
		}
		return null;
	}

	/** 根据学科ID获得作业列表 */
	private void getHomeworkList(CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		String subjectId = args.getString(0);
		List<HomeworkViewModel> list = mDb
				.getAllUnOpenedHomeworkBySubjectId(subjectId);
		// Sorts the list in place with the newest publish time first, before it is turned into
		// JSON.
		sortListByPublishTime(list);
		JSONArray jsonArr = new JSONArray();
		for (HomeworkViewModel homework : list) {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("homeworkClassId", homework.localHomeworkId);
			jsonObj.put("publishtime", homework.publishTime);
			jsonObj.put("homeworktitle", homework.title);
			jsonObj.put("state", homework.completeState);
			// The result field carries the error count of each homework.
			jsonObj.put("result", homework.errorCount);
			jsonArr.put(jsonObj);
		}
		callbackContext.success(jsonArr.toString());
	}

	private void sortListByPublishTime(List<HomeworkViewModel> list) {
		Collections.sort(list, new Comparator<HomeworkViewModel>() {

			@Override
			public int compare(HomeworkViewModel lhs, HomeworkViewModel rhs) {
				long lhsTimeMils = convertStringToLong(lhs);
				long rhsTimeMils = convertStringToLong(rhs);
				int flag = -1;
				if (rhsTimeMils > lhsTimeMils) {
					flag = 1;
				} else if (rhsTimeMils < lhsTimeMils) {
					flag = -1;
				} else if (rhsTimeMils == lhsTimeMils) {
					flag = 0;
				}
				return flag;
			}
		});
	}

	private long convertStringToLong(HomeworkViewModel lhs) {
		String publishTime = lhs.publishTime;
		// Stays 0 when publishTime is null or not in yyyy-MM-dd HH:mm:ss form, since the parse
		// error is caught.
		long publishTimeMils = 0;
		SimpleDateFormat mDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		try {
			Date date = mDateFormat.parse(publishTime);
			publishTimeMils = date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return publishTimeMils;
	}

	/**
	 * 获取有新作业的学科ID列表
	 * 
	 * @param args
	 *            无
	 * @param callbackContext
	 *            返回学科ID列表
	 */
	private void getSubjectStatus(CordovaArgs args,
			CallbackContext callbackContext) {
		List<String> subjectIdList = mDb.getAllUnopenedHomeworkSubjectId();
		mDb.close();
		// The flag is true whenever at least one subject has unopened homework; execute then
		// starts updateHomeworkInfo.
		if (subjectIdList.size() == 0) {
			isNewSubject = false;
		} else {
			isNewSubject = true;
		}
		Log.i("homework", subjectIdList.toString());
		if (UclassUtils.IS_DEBUG) {
			Log.i(UclassUtils.LOGTAG,
					"new subjectIdList:" + subjectIdList.toString());
		}
		// The ids are sent as the list's toString text rather than as a JSON array.
		callbackContext.success(subjectIdList.toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request codes other than the three defined ones fall through and are ignored.
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case FILE_SELECT_CODE:
			dealFileSelectedResult(resultCode, intent);
			break;
		case GALLERY_CODE:
			dealGalleryResult(resultCode, intent);
			break;
		case CAMERA_CODE:
			dealCameraResult(resultCode, intent);
			break;
		default:
			break;
		}
	}

	private void dealFileSelectedResult(int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = intent.getData();
			final String filePath = UclassUtils.uriToFilePath(uri, cordova.getActivity());
			// The upload name is the part after the last slash, for example "/sdcard/a/b.png"
			// gives "b.png"; the file is uploaded as is, without zipping.
			final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
			FileUploader fileUploader = FileUploader.createInstance();
			fileUploader.upload(filePath, 
					fileName, new FileUploaderCallback() {

						@Override
						public void onSuccess(Bundle resultData) {
							StringBuffer strBuffer = new StringBuffer();
							String key = resultData.getString("key");
							// Success sends "key,localPath", where key comes from the upload
							// result bundle.
							strBuffer.append(key + ",");
							strBuffer.append(filePath);
							FileCallbackContext.success(strBuffer.toString());
						}

						@Override
						public void onFailed(Bundle resultData) {
							FileCallbackContext.error("附件上传失败");
							UclassUtils.showToastMsg(cordova.getActivity(),"附件上传失败");
						}

						@Override
						public void onException(Exception e) {
							FileCallbackContext.error("附件上传失败");
							UclassUtils.showToastMsg(cordova.getActivity(),"附件上传失败");
						}
			
			});
				
		} else {
			FileCallbackContext.error("取消操作");
			UclassUtils.showToastMsg(cordova.getActivity(),"取消操作");
		}
	}
	

	private void dealGalleryResult(int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = intent.getData();
			final String filePath = UclassUtils.uriToFilePath(uri, cordova.getActivity());
			String fileName=filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
			// The suffix is everything after the last dot and is compared case-insensitively, so
			// "IMG_01.JPG" passes as "JPG".
			String suffixName = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
			
			if(suffixName.equalsIgnoreCase("jpg")||suffixName.equalsIgnoreCase("png")||suffixName.equalsIgnoreCase("jpeg")||suffixName.equalsIgnoreCase("bmp")||suffixName.equalsIgnoreCase("gif")) { 
				// For "IMG_01.JPG" this gives "IMG_01", so the upload below sends
				// HOMEWORK_UPLOAD_FILE/IMG_01.zip named "IMG_01.zip".
				final String filenameUnsuffix = fileName.substring(0, fileName.lastIndexOf("."));
				try {
					LocalFileUtils.zjzipFile(filePath, fileName);
				} catch (Exception e1) {
					e1.printStackTrace();
					Log.e("homeworkPlugin", "zip file fail!");
				}
				FileUploader fileUploader = FileUploader.createInstance();
				fileUploader.upload(
						LocalFileUtils.HOMEWORK_UPLOAD_FILE+ "/" +filenameUnsuffix+".zip",
						filenameUnsuffix+".zip", new FileUploaderCallback() {
		
							@Override
							public void onSuccess(Bundle resultData) {
								StringBuffer strBuffer = new StringBuffer();
								String key = resultData.getString("key");
								strBuffer.append(key + ",");
								// The success reply pairs the upload key with the original image
								// path, not the zip path.
								strBuffer.append(filePath);
								GalleryCallbackContext.success(strBuffer.toString());
							}
		
							@Override
							public void onFailed(Bundle resultData) {
								GalleryCallbackContext.error("附件上传失败");
								UclassUtils.showToastMsg(cordova.getActivity(),"附件上传失败");
							}
		
							@Override
							public void onException(Exception e) {
								GalleryCallbackContext.error("附件上传失败");
								UclassUtils.showToastMsg(cordova.getActivity(),"附件上传失败");
							}
				
				});
		  }else {
				GalleryCallbackContext.error("只能上传图片");
				UclassUtils.showToastMsg(cordova.getActivity(),"只能上传图片");
			}
				
		} else {
			GalleryCallbackContext.error("取消操作");
			UclassUtils.showToastMsg(cordova.getActivity(),"取消操作");
		}
	}
	

	private void dealCameraResult(int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			// Rebuilds the same path that was given to the camera as EXTRA_OUTPUT, using the name
			// stored at launch.
			final String filePath = LocalFileUtils.CAMERA_IMAGE+"/"+ camera_image_name +".jpg";
			final String fileName=camera_image_name + ".jpg";
			final String filenameUnsuffix = fileName.substring(0, fileName.lastIndexOf("."));
			try {
				LocalFileUtils.zjzipFile(filePath, fileName);
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e("homeworkPlugin", "zip file fail!");
			}
			FileUploader fileUploader = FileUploader.createInstance();
			// Like the gallery path, the photo is zipped and sent as <timestamp>.zip, and the
			// reply carries the .jpg path.
			fileUploader.upload(
					LocalFileUtils.HOMEWORK_UPLOAD_FILE+ "/" +filenameUnsuffix+".zip",
					filenameUnsuffix+".zip", new FileUploaderCallback() {
	
						@Override
						public void onSuccess(Bundle resultData) {
							StringBuffer strBuffer = new StringBuffer();
							String key = resultData.getString("key");
							strBuffer.append(key + ",");
							strBuffer.append(filePath);
							CameraCallbackContext.success(strBuffer.toString());
						}
	
						@Override
						public void onFailed(Bundle resultData) {
							LogUtil.i("HomeworkPlugin","upload false");
							CameraCallbackContext.error("附件上传失败");
							UclassUtils.showToastMsg(cordova.getActivity(),"附件上传失败");
						}
	
						@Override
						public void onException(Exception e) {
							LogUtil.i("HomeworkPlugin","upload error");
							CameraCallbackContext.error("附件上传失败");
							UclassUtils.showToastMsg(cordova.getActivity(),"附件上传失败");
						}
			
			});
		}else {
			CameraCallbackContext.error("取消操作");
			UclassUtils.showToastMsg(cordova.getActivity(),"取消操作");
		}
	}


		/**
		 * Delivers the result of downloadObjectFile on the handler's thread: arg1 of 2 reports
		 * failure, and any other value answers with obj when it is set.
		 */
		class MyHandler extends Handler{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.arg1 == 2){
					ObjectImageCallbackContext.error("下载主观题图片失败");
					UclassUtils.showToastMsg(cordova.getActivity(),"下载主观题图片失败");
				} else {
					if (msg.obj != null) {
						ObjectImageCallbackContext.success(msg.obj.toString());
					}
				}
			}
		}
	
	/**
	 * Downloads and unzips one archive described by a map with keys httpUrl, localStoragePath and
	 * localUnzipStoragePath, and answers ObjectImageCallbackContext with the found image paths.
	 */
	class MyAsyncTask extends AsyncTask<Map<String, String>, Object, Object>{
		final StringBuffer filePath = new StringBuffer();
		private static final String MSG = "正在加载...";
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Map<String, String>... params) {
			try {
				HttpFileDownloadTask httptask = new HttpFileDownloadTask();
				httptask.download(params[0].get("httpUrl"), params[0].get("localStoragePath"));
				LocalFileUtils.unzipFile(params[0].get("localStoragePath"), params[0].get("localUnzipStoragePath"));
				File sourceFile = new File(params[0].get("localStoragePath"));
				if (sourceFile != null && sourceFile.exists()) {
					sourceFile.delete();
				}
				File filePathFile = new File(params[0].get("localUnzipStoragePath"));
				if (filePathFile.exists()) {
					for (File file : filePathFile.listFiles()) {
						// Only .png and .jpg files are kept, and their paths are appended with no
						// separator between them.
						if(file.getAbsolutePath().endsWith(".png") || file.getAbsolutePath().endsWith(".jpg")){
							filePath.append(file.getAbsolutePath());
						}
					}
				}
				return filePath;
			} catch(Exception e) {
				e.printStackTrace();
				// Any failure returns null, which onPostExecute turns into the download error
				// message.
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if(result == null){
				ObjectImageCallbackContext.error("下载主观题图片失败");
			} else {
				ObjectImageCallbackContext.success(result.toString());
			}
		}
		
	}
}
