/*
 * Static facade over OpenAPIUtil for an open API with paged lookups, user information and file
 * storage. Paged and UID lookups pair a fixed method name with a JSON parameter string and pass
 * both to OpenAPIUtil.getData. User calls append an endpoint name to a caller-supplied base url
 * and send a Bundle. File calls build upload or key parameters for the matching upload, resumable,
 * create, attach or download helper. Each JSON parameter carries a timeStamp in whole seconds set
 * two minutes ahead of the device clock, and results arrive through the RefreshListener, except
 * the download URL, which is returned.
 */
package com.quaralia.auth.sdk.openapi;

import android.content.Context;
import android.os.Bundle;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenAPI {
	/**
	 * 此处放置oauth2.0获取来的参数，即 AppKey,AppSecret,Url.
	 * @param AppKey
	 * @param AppSecret
	 * @param Url
	 */
	public static void init(String AppKey,String AppSecret,String Url){
		OpenAPIUtil.init(AppKey, AppSecret, Url);
	}
	/**
	 * The paged lookups differ only in method name; PageIndex, PageSize and ParentGuid are passed
	 * through unchecked.
	 */
	public static void getSchool(int PageIndex,int PageSize,String ParentGuid,RefreshListener listener){
		String method_name="School";
		String data=getParam(PageIndex,PageSize,ParentGuid);
		OpenAPIUtil.getData(method_name, data, listener);
	}
	public static void getTeacher(int PageIndex,int PageSize,String ParentGuid,RefreshListener listener){
		String method_name="Teacher";
		String data=getParam(PageIndex,PageSize,ParentGuid);
		OpenAPIUtil.getData(method_name, data, listener);
	}
	public static void getClass(int PageIndex,int PageSize,String ParentGuid,RefreshListener listener){
		String method_name="Class";
		String data=getParam(PageIndex,PageSize,ParentGuid);
		OpenAPIUtil.getData(method_name, data, listener);
	}
	public static void getStudent(int PageIndex,int PageSize,String ParentGuid,RefreshListener listener){
		String method_name="Student";
		String data=getParam(PageIndex,PageSize,ParentGuid);
		OpenAPIUtil.getData(method_name, data, listener);
	}
	public static void getUnit(int PageIndex,int PageSize,String ParentGuid,RefreshListener listener){
		String method_name="Unit";
		String data=getParam(PageIndex,PageSize,ParentGuid);
		OpenAPIUtil.getData(method_name, data, listener);
	}
	public static void getUnitOU(int PageIndex,int PageSize,String ParentGuid,RefreshListener listener){
		String method_name="Unit_OU";
		String data=getParam(PageIndex,PageSize,ParentGuid);
		OpenAPIUtil.getData(method_name, data, listener);
	}
	public static void getUnitUser(int PageIndex,int PageSize,String ParentGuid,RefreshListener listener){
		String method_name="Unit_User";
		String data=getParam(PageIndex,PageSize,ParentGuid);
		OpenAPIUtil.getData(method_name, data, listener);
	}
	/**
	 * UID lookups send only the UID and timeStamp under their method name.
	 */
	public static void getClassAndSchoolByStudent(String UID,RefreshListener listener){
		String method_name="GetClassAndSchool_Student";
		String data=getParamUID(UID);
		OpenAPIUtil.getData(method_name, data, listener);
	}
	public static void getClassAndSchoolByTeacher(String UID,RefreshListener listener){
		String method_name="GetClassAndSchool_Teacher";
		String data=getParamUID(UID);
		OpenAPIUtil.getData(method_name, data, listener);
	}
	public static void getOUandUintByOU(String UID,RefreshListener listener){
		String method_name="GetOUandUint_User";
		String data=getParamUID(UID);
		OpenAPIUtil.getData(method_name, data, listener);
	}
	/**
	 * 此API根据access_token获取用户信息
	 * @param url
	 * @param accesstoken
	 * @param listener
	 */
	public static void getUserInfo(String url,String accesstoken,RefreshListener listener){
		// The endpoint name is appended straight to url, so the base must already end with its
		// path separator; getUserDetail and getUserRole work the same way.
		url=url+"GetUid";
		Bundle b=new Bundle();
		b.putString("access_token", accesstoken);
		OpenAPIUtil.getUserData(listener,url, b);
	}
	/**
	 * 此API根据UID获取用户详细信息
	 * @param url
	 * @param UID
	 * @param listener
	 */
	public static void getUserDetail(String url,String UID,RefreshListener listener){
		url=url+"GetUserDetailByUID";
		Bundle b=new Bundle();
		b.putString("uid", UID);
		OpenAPIUtil.getUserData(listener,url, b);
	}
	/**
	 * 此API根据UID获取用户角色信息
	 * @param url
	 * @param UID
	 * @param listener
	 */
	public static void getUserRole(String url,String UID,RefreshListener listener){	
		url=url+"GetUserRoleByUID";
		Bundle b=new Bundle();
		b.putString("uid", UID);
		OpenAPIUtil.getUserData(listener,url, b);		
	}
	/**
	 * 此方法用于文件上传。
	 * @param url
	 * @param fileName
	 * @param IsPublic
	 * @param ExtraData
	 * @param path
	 * @param listener
	 */
	public static void uploadFile(String url,String fileName,String IsPublic,JSONObject ExtraData,String path,RefreshListener listener){
		// Upload, ResumableUpload and ResumableFileInfo share the same fileName, IsPublic and
		// ExtraData parameter JSON; only the endpoint and the helper differ.
		url=url+"Upload";
		String param=getUploadParam(fileName,IsPublic,ExtraData);
		OpenAPIUtil.upload(listener,url, param, path);
	}
	/**
	 * 此方法用于大文件上传（断点续传）。
	 * 
	 * @param ctx
	 * @param url
	 * @param fileName
	 * @param IsPublic
	 * @param ExtraData
	 * @param path
	 * @param listener
	 */
	public static void uploadBigFile(Context ctx,String url,String fileName,String IsPublic,JSONObject ExtraData
			,String path,RefreshListener listener){
		url=url+"ResumableUpload";
		String param=getUploadParam(fileName,IsPublic,ExtraData);
		// Prepares the resumable upload for this path; this call stays ahead of uploadResumable.
		OpenAPIUtil.initUpload(ctx, path);
		OpenAPIUtil.uploadResumable(listener,url, param, path);
	}
	/**
	 * 此方法用于创建文件信息。
	 * 
	 * @param url
	 * @param fileName
	 * @param IsPublic
	 * @param ExtraData
	 * @param path
	 * @param listener
	 */
	public static void createBigFile(String url,String fileName,String IsPublic,JSONObject ExtraData
			,String path,RefreshListener listener){
		url=url+"ResumableFileInfo";
		String param=getUploadParam(fileName,IsPublic,ExtraData);
		OpenAPIUtil.createFile(listener,url, param, path);
	}
	/**
	 * 此方法用于文件下载(默认有效期为两分钟过期)
	 * @param url
	 * @param objectName
	 * @return
	 */
	public static String getDownLoadFileUrl(String url,String objectName){
		Calendar c=Calendar.getInstance();
		c.add(Calendar.MINUTE, 2);
		url=url+"Download";
		// e is the expiry in whole seconds: the clock plus two minutes in milliseconds, cut to its
		// first 10 digits, which drops the last three of a 13-digit count (1234567890123 becomes
		// 1234567890). objectName is appended as given.
		url+="?Object="+objectName+"&e="+String.valueOf(c.getTime().getTime()).substring(0, 10);
		return OpenAPIUtil.downloadPath(url);
	}
	/**
	 * 	根据上传文件生成的objectname获取文件基本信息。
	 * @param url
	 * @param objectname
	 * @param listener
	 */
	public static void getFileInfo(String url,String objectname,RefreshListener listener){
		// FileInfo and Delete take the same key parameter; the endpoint name alone selects the
		// action.
		url=url+"FileInfo";
		String param=getAttachParam(objectname);
		OpenAPIUtil.getAttachData(url, param, listener);
	}
	/**
	 * 根据上传文件生成的objectname删除文件。
	 * @param url
	 * @param objectname
	 * @param listener
	 */
	public static void deleteFile(String url,String objectname,RefreshListener listener){
		url=url+"Delete";
		String param=getAttachParam(objectname);
		OpenAPIUtil.getAttachData(url, param, listener);
	}
	/**
	 * Android's JSONObject drops a key whose value is null, so a null ParentGuid is left out
	 * rather than sent as null.
	 */
	private static String getParam(int PageIndex,int PageSize,String ParentGuid){
		Calendar c=Calendar.getInstance();
		c.add(Calendar.MINUTE, 2);
		JSONObject json=new JSONObject();
		try {
			json.put("PageIndex", PageIndex);
			json.put("PageSize", PageSize);
			json.put("ParentGuid", ParentGuid);
			// Two minutes ahead, in seconds, by the same 10-digit cut as the download expiry.
			json.put("timeStamp", String.valueOf(c.getTime().getTime()).substring(0, 10));
		
		} catch (JSONException e) {
			// After a JSON error the partly filled object is still returned.
			e.printStackTrace();
		}
		return json.toString();
	}
	/**
	 * A null UID is likewise left out of the JSON.
	 */
	private static String getParamUID(String UID){
		Calendar c=Calendar.getInstance();
		c.add(Calendar.MINUTE, 2);
		JSONObject json=new JSONObject();
		try {
			json.put("UID", UID);
			json.put("timeStamp", String.valueOf(c.getTime().getTime()).substring(0, 10));
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	private static String getUploadParam(String filename,String IsPublic,JSONObject ExtraData){
		Calendar c=Calendar.getInstance();
		c.add(Calendar.MINUTE, 2);
		JSONObject json=new JSONObject();
		try {
			json.put("fileName", filename);
			json.put("IsPublic", IsPublic);
			// ExtraData is nested as an object, not a string, and a null one leaves the key out.
			json.put("ExtraData", ExtraData);
			json.put("timeStamp", String.valueOf(c.getTime().getTime()).substring(0, 10));
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	private static String getAttachParam(String key){
		Calendar c=Calendar.getInstance();
		c.add(Calendar.MINUTE, 2);
		JSONObject json=new JSONObject();
		try {
			// The object name is sent under the field name "key".
			json.put("key", key);
			json.put("timeStamp", String.valueOf(c.getTime().getTime()).substring(0, 10));
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
