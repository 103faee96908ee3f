/*
 * Sends form-encoded POST requests to the single homework endpoint, each carrying a service id, a
 * JSON parameter envelope and the current account's cookie. The named methods are thin wrappers
 * that only choose the service id. Parameters are wrapped in ParamEntity and written by one shared
 * Jackson writer. The response body comes back as a UTF-8 string, or null when the request fails.
 */
package com.midero.uclass.network;

import android.content.Context;
import android.util.Log;

import com.midero.uclass.UclassConfig;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.util.UclassUtils;

import java.util.ArrayList;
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

public class NetworkService {

	private Context mContext = null;

	/**
	 * Shared by every call; its pretty printer puts line breaks and indentation into the JSON sent
	 * as the param field.
	 */
	private ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();

	
	public NetworkService(Context context) {
		mContext = context;
	}

	public String logout(Map<Object, Object> paramMap) throws Exception {	
		return communicateToServer("auth_logout", paramMap);
	}

	public String AuthHeart(Map<Object, Object> param) throws Exception {
		return communicateToServer("auth_heart", param);
	}
	
	/**
	 * The reply is discarded and failures are only traced in debug builds, so callers cannot tell
	 * whether the update reached the server.
	 */
	public void updateDownloadInfoToServer(Map<Object, Object> param) {
		try {
			communicateToServer("sh_UpdateDownInfo", param);
		} catch (Exception e) {
			if (UclassUtils.IS_DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The form always has exactly two fields, serviceId and param, both URL-encoded as UTF-8.
	 */
	public String communicateToServer(String serviceId,
			Map<Object, Object> paramters) throws Exception {

		HttpClient httpclient = new DefaultHttpClient();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		
		HttpPost httppost = new HttpPost(UclassConfig.HOMEWORK_URL);
		
		ParamEntity pe = new ParamEntity();	
		pe.setParamters(paramters);
		nameValuePairs.add(new BasicNameValuePair("serviceId", serviceId));
		
		// Serialization runs before the try block, so a Jackson failure propagates to the caller
		// instead of producing null.
		String paramJson = ow.writeValueAsString(pe);
		nameValuePairs.add(new BasicNameValuePair("param", paramJson));
		
		try {
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			// The cookie is read from preferences on every request, so an account switch takes
			// effect on the next call.
			PrefereStore pstore = new PrefereStore(this.mContext);
			
			String cookieValue = pstore.getCurrentAccountCookies();
			
			if (UclassUtils.IS_DEBUG) {
				Log.i("communicateToServer","serviceId: "+serviceId);
			}			
			httppost.addHeader("Cookie", cookieValue);
			HttpResponse response = httpclient.execute(httppost);
			// The status code is not inspected; whatever body the server sends back is returned as
			// text.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			if (UclassUtils.IS_DEBUG) {
				Log.e(UclassUtils.LOGTAG, "getJsonFromServer error----> " + serviceId);
				e.printStackTrace();
			}
		}
		// Reached only when building, sending or reading the request threw.
		return null;
	}
	
	
}
