/*
 * Keeps a student's homework in step with the server through NetworkService. It pulls the homework
 * list and grading info into HomeworkDb, and downloads a homework package when no local JSON file
 * is on record. It also submits answers: synchAnswerToServer picks stored answers that have no
 * completeId and fills a HomeworkDoParamEntity via getCommitParam. confirmHomeworkResult then
 * uploads any draft zip and sends hw_Do, and handleTheCommitResult stores the returned completeId.
 * Network and JSON errors are caught and turned into null results, logs or toasts; only
 * downloadHomeworkEntityPackage lets exceptions propagate.
 */
package com.midero.uclass.homework;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.aliyun.oss.FileUploadTask;
import com.quaralia.auth.sdk.openapi.OpenAPI;
import com.midero.uclass.R;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.draft.DraftUtils;
import com.midero.uclass.network.NetworkService;
import com.midero.uclass.network.NetworkStatus;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkUtil {
    private PrefereStore ps;
	public NetworkService httpUtil;
	private Context mContext;
	
	public HomeworkUtil(Context context){
		this.mContext = context;
		httpUtil = new NetworkService(mContext);
		ps = new PrefereStore(mContext);
		// Runs on every construction, so each HomeworkUtil instance re-initializes the SDK.
		OpenAPI.init("YOUR_APP_KEY", "YOUR_APP_SECRET",
	                "");
	}
	/**
	 * 获取作业批改信息
	 */
	public void getHomeworCompleteInfo(){
		// Iterates the shared static id cache and issues one blocking request per id; ids are not
		// removed from the cache here.
		for(String id : UclassUtils.completeIdCache){
			getCompleteInfoFromServer(id);
		}
	}
	
	/**
	 * A failed request or null response writes nothing; otherwise a fresh entity is filled from
	 * the JSON and written through a short-lived database connection that is closed right after.
	 */
	private void getCompleteInfoFromServer(String completeId){
		Map<Object,Object> paramMap = new HashMap<Object,Object>();
		paramMap.put("completeId", completeId);
		String completeInfoJson = null;
		try {
			completeInfoJson = httpUtil.communicateToServer("hw_QueryHomeWorkComById", paramMap);
		} catch (Exception e) {
			if(UclassUtils.IS_DEBUG){
				e.printStackTrace();
			}
		}
		if(completeInfoJson != null){
			HomeworkEntity hm = new HomeworkEntity();
			ParserHomeworkJson psj = new ParserHomeworkJson();
			psj.getHomeworkCompleteInfo(hm, completeInfoJson);
			HomeworkDb db = new HomeworkDb(mContext);
			db.updateHomeworkCompleteInfo(hm);
			db.close();
		}
	}
	/**
	 * Order matters: uploadHomeworkAtt fills the attachment fields on hmDoParam, and
	 * generalParamMap copies them only when non-null, so swapping the two calls would drop the
	 * attachment. Returns the raw response, or null if the request threw.
	 */
	public String confirmHomeworkResult(HomeworkDoParamEntity hmDoParam,HomeworkEntity hmEntity){
		Map<Object,Object> paramMap = new HashMap<Object,Object>();
		uploadHomeworkAtt(hmEntity, hmDoParam);
		generalParamMap(hmDoParam,paramMap);
		String s = null;
		try {
			s =  httpUtil.communicateToServer("hw_Do", paramMap);
		} catch (Exception e) {
			if(UclassUtils.IS_DEBUG){
				e.printStackTrace();
			}
		}
		return s;
	}
	private void generalParamMap(HomeworkDoParamEntity doParam,
			Map<Object, Object> paramMap) {
		paramMap.put("distributeId", doParam.distributeId);
		paramMap.put("homeworkId", doParam.homeworkId);
		paramMap.put("teacherId", doParam.teacherId);
		paramMap.put("teacher", doParam.teacher);
		paramMap.put("title", doParam.title);
		paramMap.put("memo", doParam.memo);
		paramMap.put("subject", doParam.subject);
		paramMap.put("subjectId", doParam.subjectId);
		paramMap.put("deadLine", doParam.deadLine);
		paramMap.put("publishTime", doParam.publishTime);
		paramMap.put("studentId", doParam.studentId);
		paramMap.put("student", doParam.student);
		paramMap.put("classId", doParam.classId);
		paramMap.put("className", doParam.className);
		paramMap.put("completeStatus", doParam.completeStatus);
		paramMap.put("correctRate", doParam.correctRate);
		paramMap.put("errorCount", doParam.error_count);
		paramMap.put("correctCount", doParam.correct_count);
		paramMap.put("starLevel", doParam.star_level);
		paramMap.put("objectiveErrorCount", doParam.objective_error_count);
		paramMap.put("subjectiveErrorCount", doParam.subjective_error_count);
		paramMap.put("usedTimes", doParam.used_times);
		paramMap.put("content", doParam.content);
		paramMap.put("topicId", doParam.topicId);
		paramMap.put("result", doParam.result);
		// These attachment keys are sent only when an upload set them, so a submission without a
		// draft omits them entirely.
		if(doParam.deviceId != null){
			paramMap.put("deviceId", doParam.deviceId);
		}
		if(doParam.relativeUrl != null){
			paramMap.put("relativeUrl", doParam.relativeUrl);
		}
		if(doParam.fileName != null){
			paramMap.put("fileName", doParam.fileName);
		}
		if(doParam.fileTitle != null){
			paramMap.put("fileTitle", doParam.fileTitle);
		}
		if(doParam.size != null){
			paramMap.put("size", doParam.size);
		}
	}
	/**
	 * 获取作业列表
	 */
	public void getHomeworkList(Map<Object,Object> paramMap){
		// An empty or failed response leaves the database untouched.
		String homeworkList = null;
		try {
			homeworkList = httpUtil.communicateToServer("hw_GetHomeWorkStudentList", paramMap);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(!TextUtils.isEmpty(homeworkList)){
			ParserHomeworkJson psj = new ParserHomeworkJson();
			List<HomeworkEntity> list = psj.getHomeworkList(homeworkList);
			HomeworkDb db = new HomeworkDb(mContext);
			LocalFileUtils.createFileDirectory(mContext);
			for(HomeworkEntity hm : list){
				try{
					// If the stored record still points at an existing JSON file, its local paths
					// are reused and no download happens; a missing record, null path or deleted
					// file triggers a fresh download.
					HomeworkEntity lastHomework = db.getOldHomeworkEntity(hm);
					if((lastHomework == null) ||
							(lastHomework.jsonPath == null) ||
							(!LocalFileUtils.testFileExist(lastHomework.jsonPath))){
						downloadHomeworkEntityPackage(hm);
					}else{
						hm.localHomeworkFilePath = lastHomework.localHomeworkFilePath;
						hm.jsonPath = lastHomework.jsonPath;
					}
					// A homework is saved only when a JSON file exists at jsonPath after this
					// step, so entries whose package could not be fetched are skipped. Exceptions
					// are caught per homework, so one bad entry does not stop the loop.
					if(hm.jsonPath != null && LocalFileUtils.testFileExist(hm.jsonPath)){
						db.saveHomeworkInfo(hm);
					}
				}catch(Exception e){
					Log.e(UclassUtils.LOGTAG, "getHomeworkList: " + e );
				}
			}
			db.close();
		}
	}
	/**
	 * 下载作业包
	 */
	public void downloadHomeworkEntityPackage(HomeworkEntity hmEntity) throws Exception{
		// All four package fields must be non-null; otherwise the call returns silently without
		// downloading.
		if(hmEntity.filePath != null &&
				hmEntity.ftpPwd != null &&
				hmEntity.ftpServer != null &&
				hmEntity.ftpUser != null){
			DownloadPackage.download(hmEntity);
		}
	}
	/**
	 * When a draft exists for this local homework, it is zipped and uploaded, the attachment
	 * fields on hmDoParam are set, and the local zip is deleted. A missing zip or storage info
	 * leaves those fields null, so the submission proceeds without an attachment.
	 */
	private void uploadHomeworkAtt(HomeworkEntity hmEntity, HomeworkDoParamEntity hmDoParam) {
		DraftUtils draftUrtil = new DraftUtils(mContext, hmEntity.localHomeworkId);
		if(draftUrtil.haveDraftFile()){
			draftUrtil.addBitmapBackground();
			File zipFile = draftUrtil.getDraftZipFile();
			if(zipFile != null){
				AttDeviceInfo deviceInfo = getAttDeviceInfo();
				if(deviceInfo != null){
					// A leading slash is stripped so the key has no empty first segment, e.g.
					// "/a/b" with "x.zip" gives "a/b/x.zip".
					if(deviceInfo.relativeURL != null && deviceInfo.relativeURL.startsWith("/")){
						deviceInfo.relativeURL = deviceInfo.relativeURL.substring(1);
					}
					String fileKey = deviceInfo.relativeURL + "/" + zipFile.getName();
					FileUploadTask task = new FileUploadTask(deviceInfo.bucketName, fileKey, FileUploadTask.ZIP_CONTENT_TYPE,
					                zipFile.getAbsolutePath(), deviceInfo.accessId, deviceInfo.accessKey,deviceInfo.host);
					task.uploadFile();
					hmDoParam.deviceId = deviceInfo.deviceId + "";
					hmDoParam.fileName = zipFile.getName();
					hmDoParam.fileTitle = mContext.getString(R.string.att_of_homework);
					// Size is read before the delete below; after deletion length() would report
					// 0.
					hmDoParam.size = zipFile.length() + "";
					hmDoParam.relativeUrl = fileKey;
					zipFile.delete();
				}
			}
		}
	}
	/**
	 * The response nests JSON inside strings: body and content are parsed again from string
	 * values, and only the first element of the result array is used. Any parse error, missing key
	 * or empty array yields null.
	 */
	private AttDeviceInfo getAttDeviceInfo(){
		Map<Object,Object> paramMap = new HashMap<Object,Object>();
		paramMap.put("userID", ps.getUserId());
		paramMap.put("userType", "26");
		paramMap.put("orgID", ps.getOrgId());
		AttDeviceInfo deviceInfo = null;
		try {
			String result = httpUtil.communicateToServer("att_Upload", paramMap);
			if(result != null){
				JSONObject jsonObj = new JSONObject(result);
				JSONObject body = new JSONObject(jsonObj.getString("body"));
				JSONObject contecnt = new JSONObject(body.getString("content"));
				JSONArray array = new JSONArray(contecnt.getString("result"));
				JSONObject device = array.getJSONObject(0);
				deviceInfo = new AttDeviceInfo();
				deviceInfo.deviceId = device.getInt("deviceId");
				deviceInfo.accessId = device.getString("ftpUser");
				deviceInfo.accessKey = device.getString("ftpPWD");
				deviceInfo.bucketName = device.getString("httpURL");
				deviceInfo.deviceType = device.getInt("deviceType");
				deviceInfo.relativeURL = device.getString("relativeURL");
				deviceInfo.host = device.getString("ftpHost");
			}
		} catch (Exception e) {
			deviceInfo = null;
			e.printStackTrace();
		}
		return deviceInfo;
	}
	public void synchAnswerToServer(HomeworkDb db){
		Log.e("commithomework","synchAnswerToServer");
		List<String> localIdList = db.getAllUnCommitHomeworkAnswer();
		HomeworkEntity hmEn = null;
		if(localIdList.size()>=1){
			for (String id : localIdList) {
				hmEn = db.getHomeworkEntity(id);
				// Answers with no content are skipped, as are answers that already have a
				// completeId because they were accepted earlier.
				if(hmEn.homeAnswer == null || TextUtils.isEmpty(hmEn.homeAnswer.answerContent)){
					continue;
				}
				if(TextUtils.isEmpty(hmEn.homeAnswer.completeId)){
					HomeworkDoParamEntity param = new HomeworkDoParamEntity();
					getCommitParam(param, hmEn);
					if(NetworkStatus.getInstance(mContext).isNetWorkEnable()){
						String resultStr = confirmHomeworkResult(param, hmEn);
						// A null result leaves the answer uncommitted, so a later call will try it
						// again.
						if(resultStr != null){
							handleTheCommitResult(resultStr, hmEn, db);
						}
					}else{
						// Without network, the whole loop stops after one toast instead of trying
						// the remaining answers.
						Toast.makeText(mContext, R.string.error_network, Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
		}
	}
	/**
	 * Copies answer data from homeAnswer and homework metadata from the entity; homeAnswer must be
	 * non-null, which the caller checks beforehand.
	 */
	private void getCommitParam(HomeworkDoParamEntity commitParam,
			HomeworkEntity hmEntity) {
		commitParam.topicId = hmEntity.homeAnswer.topicIds;
		commitParam.result = hmEntity.homeAnswer.topicResult;
		commitParam.content = hmEntity.homeAnswer.answerContent;
		commitParam.error_count = hmEntity.homeAnswer.errorCount;
		commitParam.correct_count = hmEntity.homeAnswer.correctCount;
		commitParam.correctRate = hmEntity.homeAnswer.correctRate;
		commitParam.star_level = hmEntity.homeAnswer.starLevel;
		commitParam.homeworkId = hmEntity.homeworkId;
		commitParam.distributeId = hmEntity.homeAnswer.distributeId;
		commitParam.teacher = hmEntity.teacherName;
		commitParam.teacherId = hmEntity.teacherId;
		commitParam.title = hmEntity.homeworkTitle;
		commitParam.memo = hmEntity.content;
		commitParam.subject = hmEntity.subjectName;
		commitParam.subjectId = hmEntity.subjectId;
		commitParam.deadLine = hmEntity.deadLine;
		commitParam.publishTime = hmEntity.publishTime;
		commitParam.student = hmEntity.homeAnswer.studentsName;
		commitParam.studentId = hmEntity.homeAnswer.studentsId;
		commitParam.classId = hmEntity.classId;
		commitParam.className = hmEntity.className;
		commitParam.completeStatus = 1;
	}
	/**
	 * Success needs the body's content.result to equal "true" (case-insensitive) and a non-empty
	 * completeId echoed in the headers' paramters object. On success, commitState becomes 1 and
	 * the completeId is stored, which makes synchAnswerToServer skip this answer next time.
	 */
	public void handleTheCommitResult(String resultStr,HomeworkEntity hmEntity,HomeworkDb db){
		try {
			JSONObject jsonObj = new JSONObject(resultStr);
			JSONObject body = new JSONObject(jsonObj.getString("body"));
			JSONObject contecnt = new JSONObject(body.getString("content"));
			String result = contecnt.getString("result");
			JSONObject header = new JSONObject(jsonObj.getString("headers"));
			JSONObject param = new JSONObject(header.getString("paramters"));
			String completeId = param.getString("completeId");
			if("true".equalsIgnoreCase(result) && !TextUtils.isEmpty(completeId)){
				hmEntity.homeAnswer.commitState = 1;
				hmEntity.homeAnswer.completeId = completeId;
			}else{
				Toast.makeText(mContext, R.string.homework_commit_failed, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			if(UclassUtils.IS_DEBUG){
				e.printStackTrace();
			}
		}finally{
			// Persist only answers the server has accepted
			if(hmEntity.homeAnswer.commitState == 1){
				db.updateHomeworkAnswer(hmEntity);
				db.close();
			}
		}
	}
}
