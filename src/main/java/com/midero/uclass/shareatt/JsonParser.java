/*
 * Reads server replies whose payload is nested twice as text. The top object's body field is
 * parsed again as JSON, and its content field once more, giving an object with
 * _APP_RESULT_OPT_CODE, _APP_RESULT_COUNT and _APP_RESULT_LIST. getDownloadInfoList turns list
 * entries into SharedAttachment objects and stores the count in an instance field. getResult_count
 * returns that field, so the count only means something after a list call on the same instance.
 * Parse errors are printed and give empty, null or partly filled results instead of exceptions.
 */
package com.midero.uclass.shareatt;

import com.midero.uclass.homework.AttDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * These values are compared against _APP_RESULT_OPT_CODE; only SUCCESS_FLAG is checked inside
	 * this class.
	 */
	public static final String SUCCESS_FLAG = "110";
	public static final String FAIL_FLAG = "90";
	public static final String SERVER_EXCEPTION_FLAG="91";
	public static final String PARAM_ERROR_FLAG="92";
	public static final String EVALUATED_FLAG="111";
	
	/**
	 * Written by getDownloadInfoList and read by getResult_count; it keeps its last value when a
	 * parse fails before the count is read.
	 */
	private int result_count; 
	
	public List<SharedAttachment> getDownloadInfoList(String json,String resType) {
		List<SharedAttachment> resourceInfoList = new ArrayList<SharedAttachment>();
		try {
			JSONObject jsonObj = new JSONObject(json);
			JSONObject body = new JSONObject(jsonObj.getString("body"));
			JSONObject content = new JSONObject(body.getString("content"));
			// The count is stored before the result code is checked, so it updates even when the
			// code is not SUCCESS_FLAG and no list is read.
			result_count=content.getInt("_APP_RESULT_COUNT");
			if (content.getString("_APP_RESULT_OPT_CODE").equals(SUCCESS_FLAG)) {
				JSONArray arr = content.getJSONArray("_APP_RESULT_LIST");
				for (int i = 0; i < arr.length(); i++) {
					String arrJsonString = arr.getString(i);
					// Entries are never skipped. A record missing a key still comes back with only
					// the fields before that key filled, because getResourceInfoFromJson catches
					// its own errors.
					SharedAttachment resourceInfo=getResourceInfoFromJson(arrJsonString,resType);
					resourceInfoList.add(resourceInfo);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resourceInfoList;
	}
	
	private SharedAttachment getResourceInfoFromJson(String json,String resType){
		SharedAttachment resourceInfo=new SharedAttachment();
		try {
			JSONObject jsonObject=new JSONObject(json);
			resourceInfo.setAttId(jsonObject.getString("resource_id"));
			// resType comes from the caller, not the record, so every entry in one list gets the
			// same type.
			resourceInfo.setRes_type(resType);
			resourceInfo.setDown_numb(jsonObject.getString("down_numb"));
			resourceInfo.setFascicule(jsonObject.getString("fascicule"));
			resourceInfo.setFascicule_id(jsonObject.getString("fascicule_id"));
			resourceInfo.setFormat(jsonObject.getString("format"));
			resourceInfo.setFormat_name(jsonObject.getString("format_name"));
			resourceInfo.setGrade_level(jsonObject.getString("grade_level"));
			resourceInfo.setGrade_level_id(jsonObject.getString("grade_level_id"));
			resourceInfo.setKnowlede(jsonObject.getString("knowledge"));
			resourceInfo.setKonwlede_id(jsonObject.getString("knowledge_id"));
			resourceInfo.setMediatype(jsonObject.getString("mediatype"));
			resourceInfo.setMediatype_name(jsonObject.getString("mediatype_name"));
			resourceInfo.setPhase(jsonObject.getString("phase"));
			resourceInfo.setPhase_id(jsonObject.getString("phase_id"));
			resourceInfo.setPublicsher(jsonObject.getString("publicsher"));
			resourceInfo.setPublicsher_id(jsonObject.getString("publicsher_id"));
			resourceInfo.setS_create_time(jsonObject.getString("s_create_time"));
			resourceInfo.setS_creator(jsonObject.getString("s_creator"));
			resourceInfo.setS_creator_name(jsonObject.getString("s_creator_name"));
			resourceInfo.setShiper(jsonObject.getString("shiper"));
			resourceInfo.setShiper_id(jsonObject.getString("shipper_id"));
			resourceInfo.setSubject(jsonObject.getString("subject"));
			resourceInfo.setSubject_id(jsonObject.getString("subject_id"));
			resourceInfo.setAttTitle(jsonObject.getString("title"));
			resourceInfo.setType_content(jsonObject.getString("type_content"));
			resourceInfo.setType_content_id(jsonObject.getString("type_content_id"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resourceInfo;
	}
	
	
	public int getResult_count() {
		return result_count;
	}

	public String getEvaluateResultCode(String json){
		String resultCode=null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			JSONObject body = new JSONObject(jsonObj.getString("body"));
			JSONObject content = new JSONObject(body.getString("content"));
			resultCode=content.getString("_APP_RESULT_OPT_CODE");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultCode;
	}

	//解析后端传回的上传服务器信息
	public AttDeviceInfo getAttDeviceInfo(String json) {
		// Returns null for null input, or when parsing fails before the object is created; only
		// the first entry of _APP_RESULT_LIST is read. A failure after construction returns a
		// partly filled object.
		AttDeviceInfo deviceInfo=null;
		if(json!=null){
			try {
				
				JSONObject jsonObj = new JSONObject(json);
				JSONObject body = new JSONObject(jsonObj.getString("body"));
				JSONObject contecnt = new JSONObject(body.getString("content"));
				JSONObject device =new JSONArray(contecnt.getString("_APP_RESULT_LIST")).getJSONObject(0);
				deviceInfo=new AttDeviceInfo();
				deviceInfo.deviceId=device.getInt("deviceId");
				deviceInfo.accessId=device.getString("ftpUser");
				deviceInfo.accessKey=device.getString("ftpPWD");
				deviceInfo.bucketName=device.getString("httpURL");
				deviceInfo.deviceType=device.getInt("deviceType");
				deviceInfo.relativeURL=device.getString("relativeURL");
				deviceInfo.host=device.getString("ftpHost");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return deviceInfo;
	}

}
