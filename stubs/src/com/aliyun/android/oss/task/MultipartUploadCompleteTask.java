// Stands in for the old Aliyun Android OSS SDK's MultipartUploadCompleteTask.
package com.aliyun.android.oss.task;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.model.Part;

public class MultipartUploadCompleteTask extends Task {

	private List<Part> parts;

	public MultipartUploadCompleteTask(String bucketName, String objectKey, String uploadId, List<Part> parts) {
		super(bucketName, objectKey);
		this.parts = parts;
		subResource = "?uploadId=" + uploadId;
	}

	@Override
	protected HttpRequestBase createRequest(String url) {
		StringBuilder xml = new StringBuilder("<CompleteMultipartUpload>");
		for (Part part : parts) {
			xml.append("<Part><PartNumber>").append(part.getPartNumber()).append("</PartNumber><ETag>")
					.append(part.getEtag()).append("</ETag></Part>");
		}
		xml.append("</CompleteMultipartUpload>");
		HttpPost post = new HttpPost(url);
		post.setEntity(new ByteArrayEntity(xml.toString().getBytes(StandardCharsets.UTF_8)));
		return post;
	}

	/** Joins the parts into the object; gives its ETag. */
	public String getResult() throws OSSException {
		return executeForResult("ETag");
	}
}
