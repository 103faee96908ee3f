/*
 * Uploads a local file to the attachment server URL configured in UclassConfig through
 * OpenAPI.uploadFile, then relays the outcome to the caller's callback. On completion the response
 * is parsed as JSON, and its "key" value is passed to onSuccess in a Bundle. Transport errors and
 * unparsable responses both go to onException, and this strategy never calls onFailed.
 */
package com.midero.uclass.upload;

import android.os.Bundle;

import com.quaralia.auth.sdk.openapi.OpenAPI;
import com.quaralia.auth.sdk.openapi.RefreshListener;
import com.midero.uclass.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhenjiangUploadStrategy extends FileUploadStrategy {

	@Override
	protected void upload(final String localFileStoredPath,
			String serverFileName, final FileUploaderCallback uploadCallback) {
		String url=com.midero.uclass.UclassConfig.EPOINT_ATTACH_SERVER_URL;
		String from="1";
		OpenAPI.uploadFile(url, serverFileName, from, null, localFileStoredPath, new RefreshListener() {
			@Override
			public void onException(Exception e) {
				LogUtil.i(TAG, localFileStoredPath + " upload error : "+e.getMessage());
				uploadCallback.onException(e);
			}
			@Override
			public void onComplete(String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					Bundle b = new Bundle();
					// getString throws JSONException when the response has no "key" field, so that
					// case also ends in onException.
					b.putString("key", jsonObj.getString("key"));
					uploadCallback.onSuccess(b);
				} catch (JSONException e) {
					e.printStackTrace();
					uploadCallback.onException(e);
				}
			}
		});
	}
	

}
