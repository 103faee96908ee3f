// Stands in for the sign-in SDK's EpointAuthParameters: request parameters in the order added,
// encoded as a form for AsyncAuthRunner.
package com.quaralia.auth.sdk.model;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class EpointAuthParameters {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		params.put(key, value);
	}

	public String encodeUrl() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
		}
		return sb.toString();
	}
}
