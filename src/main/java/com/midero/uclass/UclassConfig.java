/*
 * Holds the app's settings as static fields: fixed defaults, server action names, polling
 * intervals, and URLs filled in at startup by getHostFromAssets from the JSON asset uclass.cfg.
 * The fields are global and mutable, so code that reads the loaded URLs must run after that load,
 * which UclassApplication triggers on process start.
 */
package com.midero.uclass;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.midero.uclass.util.UclassUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class UclassConfig {

	/**
	 * 图片最大保存宽度
	 */
	public static final int BITMAP_WEIGHT = 1280;
	
	/**
	 * Kept as the default unless the config supplies "attachServer" or "authServer"; those keys
	 * are read with optString.
	 */
	public static String EPOINT_ATTACH_SERVER_URL = "http://203.0.113.10:124/EpointAttachServer/";
	
	public static String EPOINT_AUTH_SERVER_URL = "https://203.0.113.10:124/OAuthAuthorizationServer/";
	
	public static final boolean ISDEBUG = true;
	/**
	 * 遍历同步 锁控制
	 */
	public static byte[] synchronizedFlag = new byte[0];
	
	public static byte[] homeworkSynchronizedFlag = new byte[0];
	
	/**
	 * 作业请求URL
	 */
	public static String HOMEWORK_URL = "";
	/**
	 * 基本请求URL
	 */
	public static String BASE_URL = "";
	/**
	 * 当用户请求登陆时，返回用户相关作业列表
	 */
	public static String GET_HOMEWORK_LIST = "hw_GetHomeWorkStudentList";
	/**
	 * 当用户完成作业后，显示完成状态
	 */
	public static String GET_HOMEWORK_STATES = "hw_QueryHomeWorkComById";
	/**
	 * 用户完成作业
	 */
	public static String CONFIRM_HOMEWORK = "hw_Do";
	/**
	 * 获取用户登录状态
	 */
	public static String  GET_LOGIN_STATUS = "auth_logined";
	/**
	 * 用户登出
	 */
    public static String  TO_LOGOUT  = "auth_logout";
    /**
     * 查询服务端用户连接
     */
    public static String  CHECK_AUTH_HEART   = "auth_heart";
	/**
	 * 课本检索
	 */
    public static String  SERCHE_RESOURCE = "res_Search";
    /**
     * 课本下载
     */
    public static String  RES_DOWNLOAD    = "res_Down";
    
    public static String  RES_DOWNLOAD_BACK = "res_DownBack";
    
    public static String  RES_EVALUATE = "res_evaluate";
    /**
     * 下载批注信息
     */
    public static String  RES_SYNCHRONIZATIONUPLOADINFO="res_SynchronizationUploadInfo";
    /**
     * 下载批注数据
     */
    public static String  RES_SYNCHRONIZATIONDOWNLOAD="res_SynchronizationDownload";
    /**
     * 上传批注
     */
    public static String  RES_SYNCHRONIZATIONUPLOAD  ="res_SynchronizationUpload";
	/**
	 * 请求作业时间间隔(s)
	 */
	public static int GET_GOMEWORK_FREQUENCY = 14;	
	/**
	 * 刷新作业列表（ms）
	 */
	public static long REFRESH_HOMEWORKLIST_FREQUENCY = 15000;	
	/**
	 * 获取登录状态的 时间间隔（ms）
	 */
	public static long GET_LOGINSTATUS_FREQUENCY = 300000;	
	
	/**
	 * 打开更新的Handler
	 */
	public static int OPEN_UPDATE_DIALOG = 1;	
	
	/**
	 * 升级服务地址
	 */
	public static String UPDATE_INFO_URL = "";
		
	/**
	 * 统计模块接口
	 */
	public static String  STAT_ACTION = "WWxkR2NHSnRTblprV0U1c1kyMUdhbVJIYkhaaVp6MDk=";
	public static String  STAT_DATA = "WkZkS2RtSXljM3BOU0ZaNldsaEthMWxZVW1nPQ==";
	
	public static String DIC_URL = "http://app2.dict.cn/youke/searchword.php?q=";
	
	public static String WOXUE_BASE_URL = "http://mb.learning.example"; 

	/**
	 * Empty until the config's "edition" is read; UclassActivity compares it with "zhenjiang" to
	 * choose the login flow.
	 */
	public static String EDITION_MODE = "";
	
	/**
	 * Synchronized, so concurrent callers load the file once. HOMEWORK_URL acts as the loaded
	 * marker because it is only set by a parse that reached it.
	 */
	public synchronized static void getHostFromAssets(Context context){
		if(!TextUtils.isEmpty(HOMEWORK_URL)){
			return;
		}
		AssetManager asset = context.getAssets();
        InputStream inputstream = null;
        BufferedReader br = null;
        String host = null;
        String appRequest = null;
        try {
        	inputstream = asset.open("uclass.cfg");
        	br = new BufferedReader(new InputStreamReader(inputstream));
        	
        	String temp;
        	StringBuilder sb = new StringBuilder();
			// Lines are joined without separators, which is harmless for JSON.
			while ((temp = br.readLine())!=null) {
				sb.append(temp);
			}
			// An empty file leaves every field at its default.
			if(!TextUtils.isEmpty(sb.toString())){
				try {
					JSONObject jsonObj = new JSONObject(sb.toString());
					host = jsonObj.getString("host");
					appRequest = jsonObj.getString("path");
					// For example, host "H" and path "/p" give "H/p/appRequest"; BASE_URL is the
					// same string.
					HOMEWORK_URL = host + appRequest + "/appRequest";
					BASE_URL = HOMEWORK_URL;
					// getString throws on a missing required key, so the fields assigned before it
					// keep their new values and later ones keep their defaults. Because
					// HOMEWORK_URL is already set, later calls then return early without retrying.
					UPDATE_INFO_URL = jsonObj.getString("updateUrl");
					EDITION_MODE = jsonObj.getString("edition");
					// optString keeps the built-in default when the key is absent.
					EPOINT_ATTACH_SERVER_URL = jsonObj.optString("attachServer", EPOINT_ATTACH_SERVER_URL);
					EPOINT_AUTH_SERVER_URL = jsonObj.optString("authServer", EPOINT_AUTH_SERVER_URL);
					com.midero.uclass.statistics.StatisticServerInfo.ftpHost = jsonObj.getString("statFtpHost");
					com.midero.uclass.statistics.StatisticServerInfo.serverPort = jsonObj.getInt("statFtpPort");
				} catch (JSONException e) {
					if(UclassUtils.IS_DEBUG){
						e.printStackTrace();
					}
				}
				
			}
		} catch (IOException e) {
			if(UclassUtils.IS_DEBUG){
				e.printStackTrace();
			}
		}finally{
			if(inputstream!=null){
				try {
					inputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(br!=null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
