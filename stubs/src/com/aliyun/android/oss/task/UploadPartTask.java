// Stands in for the old Aliyun Android OSS SDK's UploadPartTask.
package com.aliyun.android.oss.task;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.model.Part;

public class UploadPartTask extends Task {

	private Part part;

	public UploadPartTask(String bucketName, String objectKey, String uploadId, Part part) {
		super(bucketName, objectKey);
		this.part = part;
		subResource = "?partNumber=" + part.getPartNumber() + "&uploadId=" + uploadId;
	}

	@Override
	protected HttpRequestBase createRequest(String url) {
		HttpPut put = new HttpPut(url);
		put.setEntity(new ByteArrayEntity(part.getData()));
		return put;
	}

	/** Uploads the part's data; gives the part's ETag. */
	public String getResult() throws OSSException {
		return executeForResult(null);
	}
}
