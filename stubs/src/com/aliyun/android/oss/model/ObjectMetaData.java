// Stands in for the old Aliyun Android OSS SDK's ObjectMetaData.
package com.aliyun.android.oss.model;

public class ObjectMetaData {

	private String contentLength;

	public ObjectMetaData(String contentLength) {
		this.contentLength = contentLength;
	}

	public String getContentLength() {
		return contentLength;
	}
}
