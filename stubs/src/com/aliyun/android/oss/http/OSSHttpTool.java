// Stands in for the old Aliyun Android OSS SDK's OSSHttpTool.
package com.aliyun.android.oss.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import com.aliyun.android.oss.model.ObjectMetaData;

public class OSSHttpTool {

	/**
	 * The object's size: the total of Content-Range ("bytes 0-9/100" gives "100") when present,
	 * else Content-Length; null when the response has neither.
	 */
	public static ObjectMetaData getObjectMetadataFromResponse(HttpResponse response) {
		Header range = response.getFirstHeader("Content-Range");
		if (range != null) {
			String value = range.getValue();
			return new ObjectMetaData(value.substring(value.lastIndexOf('/') + 1));
		}
		Header length = response.getFirstHeader("Content-Length");
		return length == null ? null : new ObjectMetaData(length.getValue());
	}
}
