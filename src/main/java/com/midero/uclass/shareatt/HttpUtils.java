/*
 * Sends service requests to one server endpoint and returns the raw response text. Each public
 * get* method pairs one private builder with one UclassConfig service id and hands both to
 * getResJsonFromServer. The builder fills a key/value map from the attachment, the arguments and
 * the PrefereStore user data. getResJsonFromServer wraps the map in a ParamEntity, serializes it
 * with Jackson, and posts it as the form fields serviceId and param with the stored account
 * cookie. Every wrapper turns any exception into a null return, so callers test for null instead
 * of catching.
 */
package com.midero.uclass.shareatt;

import android.content.Context;

import com.midero.uclass.UclassConfig;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.homework.AttDeviceInfo;
import com.midero.uclass.network.NetworkService;
import com.midero.uclass.network.ParamEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class HttpUtils {
	private ObjectWriter ow;
	private Context mContext;
	public NetworkService httpUtil;

	public HttpUtils(Context context) {
		mContext = context;
		// One Jackson writer is built here and reused for every request; pretty printing only adds
		// whitespace to the JSON in the param field.
		ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
		httpUtil = new NetworkService(context);
	}

	/**
	 * Posts to UclassConfig.BASE_URL and returns the body as text, or null when setting the
	 * entity, sending or reading fails. Serialization runs before the try block, so a Jackson
	 * error leaves as an exception; the public wrappers below catch it.
	 */
	public String getResJsonFromServer(Map<Object, Object> paramters,
			String serviceId) throws Exception {
		// A new client is made per call and released by the shutdown after the try block, so no
		// connections are kept between requests.
		HttpClient httpClient=new DefaultHttpClient();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpPost httpPost = new HttpPost(UclassConfig.BASE_URL);
		String resultJson=null;
		// 组织请求参数
		ParamEntity param = new ParamEntity();
		param.setParamters(paramters);
		nameValuePairs.add(new BasicNameValuePair("serviceId", serviceId));
		// The whole map travels as one JSON string in the form field param, next to serviceId,
		// rather than as separate form fields.
		String paramJson = ow.writeValueAsString(param);
		nameValuePairs.add(new BasicNameValuePair("param", paramJson));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			PrefereStore preferStore=new PrefereStore(mContext);
			// The cookie is read from the store on every call, so whichever account is current at
			// request time is the one sent.
			String cookieValue=preferStore.getCurrentAccountCookies();
			httpPost.addHeader("Cookie", cookieValue);
			HttpResponse response = httpClient.execute(httpPost);
			// UTF-8 is the fallback used when the response names no charset.
			resultJson = EntityUtils.toString(response.getEntity(),"UTF-8"); 
		} catch (Exception e) {
			e.printStackTrace();
			resultJson=null;
		}
		httpClient.getConnectionManager().shutdown();
		return resultJson;
	}
	
	/**
	 * Asks the RES_DOWNLOAD service about one attachment and returns the response text, or null on
	 * any failure.
	 */
	public String getServerInfoJson(SharedAttachment attInfo,PrefereStore preferStore){
		String serverInfoJson=null;
		try {
			serverInfoJson = getResJsonFromServer(
					getResDownloadPara(attInfo,preferStore), UclassConfig.RES_DOWNLOAD);
		} catch (Exception e) {
			e.printStackTrace();
			serverInfoJson=null;
		}
		return serverInfoJson;
	}
	
	/**
	 * Reports a download outcome to RES_DOWNLOAD_BACK, passing downStatus through unchanged. The
	 * catch leaves the result null because the assignment never completed.
	 */
	public String getDownloadBackJson(String resId,PrefereStore preferStore,String resLibId,String downStatus){
		String downloadBackJson=null;
		try {
			downloadBackJson = getResJsonFromServer(
					getResDownloadBackPara(resId, preferStore, resLibId, downStatus), UclassConfig.RES_DOWNLOAD_BACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return downloadBackJson;
	}
	
	public String getResEvaluateResult(SharedAttachment attInfo,PrefereStore preferStore){
		String resEvaluateJson=null;
		try {
			resEvaluateJson= getResJsonFromServer(
					getResEvaluatePara(attInfo, preferStore), UclassConfig.RES_EVALUATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resEvaluateJson;
	}
	
	/**
	 * Requests upload target details from RES_SYNCHRONIZATIONUPLOADINFO for a file of the given
	 * size in a chapter.
	 */
	public String getAttDeviceInfoJson(long attSize,String chapterId,PrefereStore preferStore){
		String attDeviceInfoJson=null;
		try {
			attDeviceInfoJson=getResJsonFromServer(getResUploadInfoPara(attSize, chapterId, preferStore), UclassConfig.RES_SYNCHRONIZATIONUPLOADINFO);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attDeviceInfoJson;
		
	}
	
	/**
	 * Registers a finished upload with RES_SYNCHRONIZATIONUPLOAD. A null attDeviceInfo or an empty
	 * relativeURL throws while the map is built, and that also ends as null.
	 */
	public String getSyncUploadResult(String resName,String chapterId,long size,AttDeviceInfo attDeviceInfo,PrefereStore preferStore,String chapterName){
		String syncUploadResult=null;
		try {
			syncUploadResult = getResJsonFromServer(
					getResUploadResultPara(resName, chapterId, attDeviceInfo, size, preferStore,chapterName),
					UclassConfig.RES_SYNCHRONIZATIONUPLOAD);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return syncUploadResult;
	}
	
	public String getSyncDownloadUrlResult(String chapterId,PrefereStore preferStore){
		String syncDownloadUrl=null;
		try {
			syncDownloadUrl = getResJsonFromServer(
					getResSyncDownloadPara(chapterId,preferStore), UclassConfig.RES_SYNCHRONIZATIONDOWNLOAD);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return syncDownloadUrl;
		
	}
	
	/**
	 * Key spelling differs between services (resID and userID here, resId and userId in the
	 * download-back builder), so each builder keeps its own keys rather than sharing one.
	 */
	private Map<Object, Object> getResDownloadPara(SharedAttachment attInfo,PrefereStore preferStore){
		Map<Object, Object> paramters = new HashMap<Object, Object>();
		paramters.put("resID", attInfo.getAttId());
		paramters.put("resType", attInfo.getRes_type());
		paramters.put("userID", preferStore.getUserId());
		paramters.put("orgID", preferStore.getOrgId());
		return paramters;
	}
	
	private Map<Object, Object> getResDownloadBackPara(String resId,PrefereStore preferStore,String resLibId,String downStatus){
		Map<Object, Object> paramters=new HashMap<Object, Object>();
		paramters.put("resId", resId);
		paramters.put("userId", preferStore.getUserId());
		paramters.put("orgId", preferStore.getOrgId());
		paramters.put("orgName", "");
		paramters.put("resLibId", resLibId);
		paramters.put("downStatus",downStatus);
		return paramters;
	}
	
	private Map<Object, Object> getResEvaluatePara(SharedAttachment attInfo,PrefereStore preferStore){
		Map<Object, Object> paramters=new HashMap<Object, Object>();
		paramters.put("userID", preferStore.getUserId());
		paramters.put("resID",attInfo.getAttId());
		paramters.put("res_lib", attInfo.getRes_type());
		// Every evaluation sends the fixed score 1; no caller value reaches it.
		paramters.put("score",1);
		return paramters;
	}

	private Map<Object, Object> getResUploadInfoPara(long attSize,String chapterId,PrefereStore preferStore){
		Map<Object, Object> paramters=new HashMap<Object, Object>();
		paramters.put("userId", preferStore.getUserId());
		paramters.put("size", attSize);
		paramters.put("chapterId", chapterId);
		return paramters;
	}
	
	private Map<Object, Object> getResUploadResultPara(String resName,String chapterId,AttDeviceInfo attDeviceInfo,long size,PrefereStore preferStore,String chapterName){
		Map<Object, Object> paramters=new HashMap<Object, Object>();
		paramters.put("resName", resName);
		paramters.put("userId", preferStore.getUserId());
		paramters.put("userName", preferStore.getUserName());
		paramters.put("chapterId", chapterId);
		paramters.put("chapterName",chapterName);
		// The URL joins host with relativeURL minus its first character: host "h/" and relativeURL
		// "/a/f" give "h/a/f".
		paramters.put("url", attDeviceInfo.host + attDeviceInfo.relativeURL.substring(1));
		paramters.put("size", size);
		return paramters;
	}
	
	private Map<Object, Object> getResSyncDownloadPara(String chapterId,PrefereStore preferStore){
		Map<Object, Object> paramters=new HashMap<Object, Object>();
		paramters.put("userId", preferStore.getUserId());
		paramters.put("chapterId", chapterId);
		return paramters;
	}
	
}
