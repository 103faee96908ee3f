// Stands in for the old Aliyun Android OSS SDK's MultipartUploadInitTask.
package com.aliyun.android.oss.task;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

import com.aliyun.android.oss.OSSException;

public class MultipartUploadInitTask extends Task {

	public MultipartUploadInitTask(String bucketName, String objectKey) {
		super(bucketName, objectKey);
		subResource = "?uploads";
	}

	@Override
	protected HttpRequestBase createRequest(String url) {
		return new HttpPost(url);
	}

	/** Starts the upload; gives its upload id. */
	public String getResult() throws OSSException {
		return executeForResult("UploadId");
	}
}
