// Stands in for the sign-in SDK's AsyncAuthRunner: sends a form request on a worker thread and
// answers on that thread through RequestListener.
package com.quaralia.auth.sdk;

import com.quaralia.auth.sdk.exception.EpointRunException;
import com.quaralia.auth.sdk.model.EpointAuthParameters;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncAuthRunner {
	/** method "POST" sends the parameters as the body; any other method sends a GET with them as the query. */
	public static void request(final String url, final EpointAuthParameters params, final String method,
			final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String form = params.encodeUrl();
					boolean post = "POST".equalsIgnoreCase(method);
					HttpURLConnection conn = (HttpURLConnection) new URL(post || form.length() == 0 ? url : url + "?" + form).openConnection();
					if (post) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(form.getBytes("UTF-8"));
						out.close();
					}
					int code = conn.getResponseCode();
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					String text = in == null ? "" : IOUtils.toString(in, "UTF-8");
					if (code < 400) {
						listener.onComplete(text);
					} else {
						listener.onError(new EpointRunException("HTTP " + code + ": " + text));
					}
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}
}
