// Stands in for the old Aliyun Android OSS SDK's Part (one part of a multipart upload).
package com.aliyun.android.oss.model;

public class Part {

	private int partNumber;
	private byte[] data;
	private String etag;

	public Part(int partNumber) {
		this.partNumber = partNumber;
	}

	public int getPartNumber() {
		return partNumber;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}
}
