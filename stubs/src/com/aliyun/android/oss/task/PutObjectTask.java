// Stands in for the old Aliyun Android OSS SDK's PutObjectTask.
package com.aliyun.android.oss.task;

import java.io.File;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;

import com.aliyun.android.oss.OSSException;

public class PutObjectTask extends Task {

	private String contentType;
	private String filePath;

	public PutObjectTask(String bucketName, String objectKey, String contentType, String filePath) {
		super(bucketName, objectKey);
		this.contentType = contentType;
		this.filePath = filePath;
	}

	@Override
	protected HttpRequestBase createRequest(String url) {
		HttpPut put = new HttpPut(url);
		FileEntity entity = new FileEntity(new File(filePath));
		entity.setContentType(contentType);
		put.setEntity(entity);
		return put;
	}

	/** Uploads the file; gives the object's ETag. */
	public String getResult() throws OSSException {
		return executeForResult(null);
	}
}
