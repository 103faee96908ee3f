// Stands in for the old Aliyun Android OSS SDK's Task, the base of its object requests.
package com.aliyun.android.oss.task;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import com.aliyun.android.oss.OSSException;

public abstract class Task {

	public static String OSS_PROTOCOL = "http://";
	public static String OSS_HOST;

	protected String bucketName;
	protected String objectKey;
	/** Sub-resource query, e.g. "?uploads"; sent as is and signed as is. */
	protected String subResource = "";
	private String accessId;
	private String accessKey;
	private CloseableHttpClient httpClient;
	private CloseableHttpResponse response;

	protected Task(String bucketName, String objectKey) {
		this.bucketName = bucketName;
		this.objectKey = objectKey;
	}

	public void initKey(String accessId, String accessKey) {
		this.accessId = accessId;
		this.accessKey = accessKey;
	}

	/** The request for this task at the given object URL, without Date and Authorization. */
	protected abstract HttpRequestBase createRequest(String url);

	/**
	 * Signs and sends the request. The previous response of this task is closed first, so its
	 * connection is not left busy when its body was not read.
	 */
	protected HttpResponse execute() throws OSSException {
		try {
			if (response != null) {
				response.close();
			}
			if (httpClient == null) {
				// http only: the default https set-up needs httpclient classes that android-all's
				// legacy org.apache.http copies hide under Robolectric.
				httpClient = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
						RegistryBuilder.<ConnectionSocketFactory>create()
								.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
			}
			String path = URLEncoder.encode(objectKey, "UTF-8").replace("+", "%20").replace("%2F", "/");
			HttpRequestBase request = createRequest(OSS_PROTOCOL + OSS_HOST + "/" + bucketName + "/" + path + subResource);
			String contentType = "";
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
				if (entity != null && entity.getContentType() != null) {
					contentType = entity.getContentType().getValue();
				}
			}
			String date = DateUtils.formatDate(new Date());
			String toSign = request.getMethod() + "\n\n" + contentType + "\n" + date + "\n/" + bucketName + "/"
					+ objectKey + subResource;
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(accessKey.getBytes("UTF-8"), "HmacSHA1"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes("UTF-8")));
			request.setHeader("Date", date);
			request.setHeader("Authorization", "OSS " + accessId + ":" + signature);
			response = httpClient.execute(request);
		} catch (IOException e) {
			throw new OSSException(e);
		} catch (java.security.GeneralSecurityException e) {
			throw new OSSException(e);
		}
		int status = response.getStatusLine().getStatusCode();
		if (status >= 400) {
			String message = "HTTP " + status;
			try {
				String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				if (tagValue(body, "Message") != null) {
					message = tagValue(body, "Code") + ": " + tagValue(body, "Message");
				}
			} catch (IOException e) {
				// the status alone is the message
			}
			throw new OSSException(message);
		}
		return response;
	}

	/**
	 * Runs the task once and gives the ETag header (xmlTag null) or the text of xmlTag in the
	 * body; the client is released afterwards.
	 */
	protected String executeForResult(String xmlTag) throws OSSException {
		try {
			HttpResponse result = execute();
			if (xmlTag == null) {
				Header etag = result.getFirstHeader("ETag");
				return etag == null ? null : etag.getValue();
			}
			return tagValue(EntityUtils.toString(result.getEntity(), "UTF-8"), xmlTag);
		} catch (IOException e) {
			throw new OSSException(e);
		} finally {
			releaseHttpClient();
		}
	}

	private static String tagValue(String xml, String tag) {
		int start = xml.indexOf("<" + tag + ">");
		int end = xml.indexOf("</" + tag + ">");
		return start < 0 || end < start ? null : xml.substring(start + tag.length() + 2, end);
	}

	protected void releaseHttpClient() {
		try {
			if (httpClient != null) {
				httpClient.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpClient = null;
		response = null;
	}
}
