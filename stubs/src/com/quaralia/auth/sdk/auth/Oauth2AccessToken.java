// Stands in for the sign-in SDK's Oauth2AccessToken: the access token read from the token
// endpoint's JSON answer (access_token, expires_in in seconds).
package com.quaralia.auth.sdk.auth;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Oauth2AccessToken {
	private String mToken;
	// 0 when the answer gave no expires_in.
	private long mExpiresTime;

	/** Returns null when the text is not JSON or holds no access_token. */
	public static Oauth2AccessToken parseAccessToken(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			Oauth2AccessToken token = new Oauth2AccessToken();
			token.mToken = obj.optString("access_token");
			if (TextUtils.isEmpty(token.mToken)) {
				return null;
			}
			long expiresIn = obj.optLong("expires_in");
			token.mExpiresTime = expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000;
			return token;
		} catch (JSONException e) {
			return null;
		}
	}

	public String getToken() {
		return mToken;
	}

	/** A token without a stated expiry stays valid. */
	public boolean isSessionValid() {
		return mExpiresTime == 0 || System.currentTimeMillis() < mExpiresTime;
	}
}
