// Stands in for the sign-in SDK's OpenAPIUtil: the HTTP requests behind OpenAPI, each a POST on a
// worker thread, answered on the main thread through RefreshListener.
package com.quaralia.auth.sdk.openapi;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class OpenAPIUtil {
	// Base address of the named-method data calls.
	private static String sUrl;

	public static void init(String appKey, String appSecret, String url) {
		sUrl = url;
	}

	/** POSTs the JSON as form field "data" to the init URL followed by the method name. */
	public static void getData(String methodName, String data, RefreshListener listener) {
		post(listener, sUrl + methodName, "data=" + Uri.encode(data), null);
	}

	/** POSTs the bundle's values as form fields. */
	public static void getUserData(RefreshListener listener, String url, Bundle params) {
		StringBuilder form = new StringBuilder();
		for (String key : params.keySet()) {
			form.append(form.length() > 0 ? "&" : "").append(Uri.encode(key)).append('=').append(Uri.encode(params.getString(key)));
		}
		post(listener, url, form.toString(), null);
	}

	public static void getAttachData(String url, String param, RefreshListener listener) {
		post(listener, url, "data=" + Uri.encode(param), null);
	}

	public static void createFile(RefreshListener listener, String url, String param, String path) {
		post(listener, url, "data=" + Uri.encode(param), null);
	}

	/** POSTs multipart/form-data: field "data" (the JSON) and field "file" (the file at path). */
	public static void upload(RefreshListener listener, String url, String param, String path) {
		post(listener, url, param, path);
	}

	// The stand-in sends a file in one request, so there is no upload state to set up.
	public static void initUpload(Context ctx, String path) {
	}

	public static void uploadResumable(RefreshListener listener, String url, String param, String path) {
		upload(listener, url, param, path);
	}

	/** The download URL is used as it stands. */
	public static String downloadPath(String url) {
		return url;
	}

	private static void post(final RefreshListener listener, final String url, final String data, final String path) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(true);
					String boundary = "----" + UUID.randomUUID();
					conn.setRequestProperty("Content-Type", path == null ? "application/x-www-form-urlencoded"
							: "multipart/form-data; boundary=" + boundary);
					OutputStream out = conn.getOutputStream();
					if (path == null) {
						out.write(data.getBytes("UTF-8"));
					} else {
						out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + data
								+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
								+ new File(path).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
						FileUtils.copyFile(new File(path), out);
						out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					}
					out.close();
					int code = conn.getResponseCode();
					if (code >= 400) {
						throw new IOException("HTTP " + code + " from " + url);
					}
					final String text = IOUtils.toString(conn.getInputStream(), "UTF-8");
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(text);
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onException(e);
						}
					});
				}
			}
		}.start();
	}
}
