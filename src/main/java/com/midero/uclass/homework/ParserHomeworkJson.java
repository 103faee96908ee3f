/*
 * Turns server JSON about homework into HomeworkEntity objects, each holding a
 * HomeworkAnswerEntity. getHomeworkList goes down the body, content, result and dataList levels of
 * a list reply and builds one entity per element through getHomeworkEntity.
 * getHomeworkCompleteInfo goes down body and content of a detail reply and fills a caller-supplied
 * entity in a fixed order. The member, class and topic lists are stored first, because
 * getHomeworkEntityInfo then reads them to work out member counts, name strings and the topic
 * count. Every parse error is caught and logged, so callers get partly filled objects rather than
 * exceptions.
 */
package com.midero.uclass.homework;

import android.text.TextUtils;
import android.util.Log;

import com.midero.uclass.util.UclassUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * [parse homework's json data and create JAVA object list]
 * 
 */
public class ParserHomeworkJson {

	/**
	 * [get all homework list in JavaBean style]
	 * @param json
	 * @return List(HomeworkEntity)
	 */
	public List<HomeworkEntity> getHomeworkList(String json) {
		// The list is created outside the try, so a failure in the envelope returns an empty list,
		// and a failure partway through returns the entries added so far.
		List<HomeworkEntity> homeworkList = new ArrayList<HomeworkEntity>();
		try {
			JSONObject jsonObj = new JSONObject(json);
			// Each level is read with getString and parsed again, so it works whether the level is
			// a nested object or a string holding JSON text.
			JSONObject body = new JSONObject(jsonObj.getString("body"));
			JSONObject content = new JSONObject(body.getString("content"));
			JSONObject result = new JSONObject(content.getString("result"));
			JSONArray arr = result.getJSONArray("dataList");
			for (int i = 0; i < arr.length(); i++) {
				String js = arr.getString(i);
				HomeworkEntity hmEntity = new HomeworkEntity();
				// getHomeworkEntity catches its own JSONException, so a malformed element is still
				// added, with only the fields read before the failing key.
				getHomeworkEntity(hmEntity, js);
				homeworkList.add(hmEntity);
			}
		} catch (JSONException e) {
			if (UclassUtils.IS_DEBUG) {
				e.printStackTrace();
			}
		}
		return homeworkList;
	}

	/**
	 * [fill the homework entity from its json data]
	 * @param hmEntity
	 * @param json
	 */
	private void getHomeworkEntity(HomeworkEntity hmEntity, String json) {
		try {

			JSONObject jsonObj = new JSONObject(json);
			
			// The answer is attached to hmEntity only after all its keys are read, so any missing
			// key leaves homeAnswer unset while the entity fields read earlier stay set.
			HomeworkAnswerEntity hmAnswer = new HomeworkAnswerEntity();
			hmEntity.distributeId = jsonObj.getString("distribute_id");
			hmEntity.homeworkId = jsonObj.getString("homework_id");
			hmEntity.subjectId = jsonObj.getString("subject_id");
			hmEntity.subjectName = jsonObj.getString("subject");
			hmEntity.homeworkTitle = jsonObj.getString("title");
			hmEntity.publishTime = jsonObj.getString("publish_time");
			// Every hyphen becomes a slash, so "a-b-c" is stored as "a/b/c".
			hmEntity.deadLine = jsonObj.getString("dead_line").replace("-", "/");
			hmEntity.teacherId = jsonObj.getString("teacher_id");
			hmEntity.teacherName = jsonObj.getString("teacher");
			hmEntity.classId = jsonObj.getString("class_id");
			hmEntity.className = jsonObj.getString("class_name");
			hmEntity.filePath = jsonObj.getString("filePath");
			hmEntity.ftpServer = jsonObj.getString("ftp_host");
			hmEntity.ftpPort = jsonObj.getInt("ftp_port");
			hmEntity.ftpPwd = jsonObj.getString("ftp_pwd");
			hmEntity.ftpUser = jsonObj.getString("ftp_user");
			hmEntity.OSSBucket = jsonObj.getString("http_url");
			hmEntity.deviceType = jsonObj.getInt("device_type");

			String homeworkCompleteId = jsonObj.getString("complete_id");
			// A JSON null comes back from getString as the text "null", so that case and the empty
			// string are skipped; only a real id is stored on the answer and added to the shared
			// cache.
			if (!TextUtils.isEmpty(homeworkCompleteId)
					&& !"null".equals(homeworkCompleteId)) {
				hmAnswer.completeId = homeworkCompleteId;
				UclassUtils.addCompleteIdToCache(homeworkCompleteId);
			}

			hmAnswer.distributeId = hmEntity.distributeId;
			hmAnswer.studentsId = jsonObj.getString("student_id");
			hmAnswer.studentsName = jsonObj.getString("student");
			hmAnswer.completeState = jsonObj.getInt("complete_status");

			// These counts go through convertStringToInt, so a missing-value marker gives -1
			// instead of failing; complete_status above uses getInt and would throw instead.
			hmAnswer.errorCount = convertStringToInt(jsonObj.getString("error_count"));
			hmAnswer.correctCount = convertStringToInt(jsonObj.getString("correct_count"));
			hmAnswer.correctRate = convertStringToInt(jsonObj.getString("correct_rate"));

			hmAnswer.objectiveErrorCount = convertStringToInt(jsonObj.getString("objective_error_count"));
			hmAnswer.subjectiveErrorCount = convertStringToInt(jsonObj.getString("subjective_error_count"));
			
			hmAnswer.starLevel = convertStringToInt(jsonObj.getString("star_level"));
			hmAnswer.usedTime = jsonObj.getString("used_times");


			hmEntity.homeAnswer = hmAnswer;

		} catch (JSONException e) {
			Log.e(UclassUtils.LOGTAG, "parser json error: " + e);
		}
	}
	
	/**
	 * Returns -1 for an empty string, null, the text "null", or anything Integer.parseInt rejects.
	 * For example "12" gives 12, "" gives -1 and "1.5" gives -1.
	 */
	private int convertStringToInt(String value) {
		int result = -1;
		if (TextUtils.isEmpty(value) || "null".equals(value)) {
			return result;
		} else {
			try {
				result = Integer.parseInt(value);
			} catch (Exception e) {
				//ignore
			}
		}
		return result;
	}

	// parser homework complete info data
	public void getHomeworkCompleteInfo(HomeworkEntity hmEntity, String json) {
		// A null reply returns at once and leaves the entity unchanged.
		if (json == null)
			return;
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(json);

			JSONObject body = new JSONObject(jsonObj.getString("body"));

			JSONObject content = new JSONObject(body.getString("content"));

			// get on-time finished member list
			try {
				// Each list sits in its own try, so an absent or malformed array skips only that
				// list. The type codes are 1 for on time, -1 for unfinished and 0 for late.
				JSONArray ontimeMem = content.getJSONArray("ontimeMem");
				getFinishOrUnfinishMem(1, ontimeMem, hmEntity);
			} catch (Exception ex) {
				//ignore
			}
			// get unfinished member list
			try {
				JSONArray unfinishMem = content.getJSONArray("unfinishedMem");
				getFinishOrUnfinishMem(-1,unfinishMem,hmEntity);
			} catch (Exception ex) {
				//ignore
			}
			// get timeout finished member list
			try {
				JSONArray timeoutMem = content.getJSONArray("timeoutMem");
				getFinishOrUnfinishMem(0,timeoutMem,hmEntity);
			} catch (Exception ex) {
				//ignore
			}

			// get class member list
			try {
				JSONArray classArray = content.getJSONArray("classList");
				getClassList(classArray,hmEntity);
			} catch (Exception ex) {
				//ignore
			}
			
			// get all topics info
			try {
				JSONArray topicsArray = content
						.getJSONArray("homeWorkTopicSta");
				getAllTopicsInfo(topicsArray,hmEntity);
			} catch (Exception ex) {
				//ignore
			}
			
			// get homework and homeworkAnswer info
			getHomeworkEntityInfo(content,hmEntity);
		} catch (JSONException e) {
			Log.e(UclassUtils.LOGTAG, "getHomeworkCompleteInfo error: " + e);
		}
	}
	
	private void getHomeworkEntityInfo(JSONObject jsonObj,HomeworkEntity hmEntity) {
		try {
			// A missing key among these three ends the method here, so none of the derived counts
			// below are set.
			String complete = jsonObj.getString("homeWorkComplete"); //record the homework answer info
			String hmworkSta = jsonObj.getString("homeWorkSta"); //record the grade counts and class correct rate
			String hmwork = jsonObj.getString("homeWork"); //record the homework create time, publish time and deadline
			
			//get homeWork info
			JSONObject hmworkJson = new JSONObject(hmwork);
			hmEntity.createdTime = hmworkJson.getString("createTime");
			// Unlike getHomeworkEntity, this stores the deadline as sent, without changing hyphens
			// to slashes.
			hmEntity.deadLine = hmworkJson.getString("deadLine");
			hmEntity.homeworkId = hmworkJson.getString("homeworkId");
			hmEntity.publishTime = hmworkJson.getString("publishTime");
			
			//get homeworkSta info
			JSONObject hmworkStaJson = new JSONObject(hmworkSta);
			// The four grade counts aCount to dCount map in order to excellent, good, mid and
			// worst.
			hmEntity.excellentNumber = hmworkStaJson.getInt("aCount");
			hmEntity.goodNumber = hmworkStaJson.getInt("bCount");
			hmEntity.midNumber = hmworkStaJson.getInt("cCount");
			hmEntity.worstNumber = hmworkStaJson.getInt("dCount");
			hmEntity.classCorrectRate = hmworkStaJson.getString("classCorrectRate");
			
			//get homeworkComplete info
			JSONObject completeJson = new JSONObject(complete);
			HomeworkAnswerEntity hmAnswer = new HomeworkAnswerEntity();
			hmAnswer.completeId = completeJson.getString("completeId");
			hmAnswer.classId = completeJson.getString("classId");
			// The class id is copied to the entity as well, so it matches the id used for the
			// classList lookup below.
			hmEntity.classId = hmAnswer.classId;
			hmAnswer.completeState = completeJson.getInt("completeStatus");
			hmAnswer.answerContent = completeJson.getString("content");
			hmAnswer.distributeId = completeJson.getString("distributeId");
			hmAnswer.studentsId = completeJson.getString("studentId");
			hmAnswer.studentsName = completeJson.getString("student");
			hmAnswer.errorCount = convertStringToInt(completeJson.getString("errorCount"));
			hmAnswer.correctCount = convertStringToInt(completeJson.getString("correctCount"));
			hmAnswer.correctRate = convertStringToInt(completeJson.getString("correctRate"));
			hmAnswer.objectiveErrorCount = convertStringToInt(completeJson.getString("objectiveErrorCount"));
			hmAnswer.subjectiveErrorCount = convertStringToInt(completeJson.getString("subjectiveErrorCount"));
			hmAnswer.starLevel = convertStringToInt(completeJson.getString("starLevel"));
			hmAnswer.usedTime = completeJson.getString("usedTimes");
			
			hmEntity.homeAnswer = hmAnswer;
			
			
			//get other info from entity object
			if(hmEntity.classList != null && hmEntity.classList.size() > 0){
				// The loop has no break, so if several entries share the id the last one wins. If
				// no entry matches, classMemberCount keeps its previous value.
				for(ClassInfo info : hmEntity.classList){
					if(hmAnswer.classId != null && hmAnswer.classId.equals(info.classId)){
						hmEntity.classMemberCount = info.classMembers;
					}
				}
			}
			
			if(hmEntity.unfinishMember != null && hmEntity.unfinishMember.size() > 0){
				hmEntity.unfinishedNumber = hmEntity.unfinishMember.size();
				StringBuilder sb = new StringBuilder();
				for(StudentInfo info : hmEntity.unfinishMember){
					// Each name gets ", " after it, trailing one included: members x and y give
					// "x, y, ".
					sb.append(info.studentName).append(", ");
				}
				hmEntity.unfinishedName = sb.toString();
			}
			
			if(hmEntity.ontimeMember != null && hmEntity.ontimeMember.size() > 0){
				// finishedNumber starts as the on-time count, and the late count is added to it
				// below. For example, 3 on time and 2 late give 5.
				hmEntity.finishedNumber = hmEntity.ontimeMember.size();
				StringBuilder sb = new StringBuilder();
				for(StudentInfo info : hmEntity.ontimeMember){
					sb.append(info.studentName).append(", ");
				}
				hmEntity.finishedName = sb.toString();
			}
			
			if(hmEntity.timeoutMember != null && hmEntity.timeoutMember.size() > 0){
				// This adds to whatever finishedNumber already holds, which is the on-time count
				// when that list is non-empty.
				hmEntity.finishedNumber += hmEntity.timeoutMember.size();
				StringBuilder sb = new StringBuilder();
				for(StudentInfo info : hmEntity.timeoutMember){
					sb.append(info.studentName).append(", ");
				}
				// Late names are appended after the on-time names, or stand alone when there were
				// none.
				if(TextUtils.isEmpty(hmEntity.finishedName)){
					hmEntity.finishedName = sb.toString();
				}else{
					hmEntity.finishedName += sb.toString();
				}
			}
			
			// topicCount is only set when the list has topics, so a topic-less reply keeps the
			// earlier value.
			if(hmEntity.topicList != null && hmEntity.topicList.size() > 0){
				hmEntity.topicCount = hmEntity.topicList.size();
			}
			
		} catch (JSONException e) {
			Log.e(UclassUtils.LOGTAG, "getHomeworkEntityInfo error: " + e);
		}
	}

	private void getAllTopicsInfo(JSONArray topicsArray,HomeworkEntity hmEntity) {
		// A null or empty array leaves topicList as it was. Elements that fail to parse are logged
		// and skipped, so the list can be shorter than the array.
		if (topicsArray != null && topicsArray.length() >= 1) {
			List<HomeworkTopicEntity> topicList = new ArrayList<HomeworkTopicEntity>();
			for (int i = 0; i < topicsArray.length(); i++) {
				try {
					String json = topicsArray.getString(i);
					JSONObject jsObj = new JSONObject(json);
					HomeworkTopicEntity topic = new HomeworkTopicEntity();
					topic.topicId = jsObj.getString("topicId");
					topic.correctRate = jsObj.getString("rate");
					topicList.add(topic);
				} catch (JSONException e) {
					Log.e(UclassUtils.LOGTAG, "getAllTopicsInfo error: " + e);
				}
			}
			hmEntity.topicList = topicList;
		}
	}

	private void getFinishOrUnfinishMem(int type,JSONArray memArray,HomeworkEntity hmEntity) {
		// An empty array leaves the target field as it was. An element missing userName, userId or
		// classId is logged and left out.
		if(memArray != null && memArray.length() >= 1){
			List<StudentInfo> listMem = new ArrayList<StudentInfo>();
			for (int i = 0; i < memArray.length(); i++) {
				try {
					String js = memArray.getString(i);
					StudentInfo st = new StudentInfo();
					JSONObject jsonObj = new JSONObject(js);
					st.studentName = jsonObj.getString("userName");
					st.userId = jsonObj.getString("userId");
					st.classId = jsonObj.getString("classId");
					listMem.add(st);
				} catch (JSONException e) {
					Log.e(UclassUtils.LOGTAG, "getFinishOrUnfinishMem error: " + e);
				}
			}

			// Only the codes 1, -1 and 0 store the list. Any other type parses the array but
			// discards the result.
			if (type == 1) {
				//on-time finished
				hmEntity.ontimeMember = listMem;
			} else if (type == -1) {
				//unfinished
				hmEntity.unfinishMember = listMem;
			} else if(type == 0){
				//timeout finished
				hmEntity.timeoutMember = listMem;
			}
		}
	}

	private void getClassList(JSONArray classArray,HomeworkEntity hmEntity) {
		// As with the member lists, an empty array keeps the previous classList, and bad elements
		// are dropped. The classMembers value must be numeric for getInt.
		if(classArray != null && classArray.length() >= 1){
			List<ClassInfo> classList = new ArrayList<ClassInfo>();
			for (int i = 0; i < classArray.length(); i++) {
				try {
					String js = classArray.getString(i);
					ClassInfo classInfo = new ClassInfo();
					JSONObject jsonObj = new JSONObject(js);
					classInfo.classId = jsonObj.getString("classId");
					classInfo.classMembers = jsonObj.getInt("classMembers");
					classList.add(classInfo);
				} catch (JSONException e) {
					Log.e(UclassUtils.LOGTAG, "getClassList error: " + e);
				}
			}
			hmEntity.classList = classList;
		}
	}

}
