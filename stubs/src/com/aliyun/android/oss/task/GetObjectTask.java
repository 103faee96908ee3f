// Stands in for the old Aliyun Android OSS SDK's GetObjectTask.
package com.aliyun.android.oss.task;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import com.aliyun.android.oss.model.Range;

public class GetObjectTask extends Task {

	private Range<?> range;

	public GetObjectTask(String bucketName, String objectKey) {
		super(bucketName, objectKey);
	}

	public void setRange(Range<?> range) {
		this.range = range;
	}

	@Override
	protected HttpRequestBase createRequest(String url) {
		HttpGet get = new HttpGet(url);
		if (range != null) {
			get.setHeader("Range", "bytes=" + range.getStart() + "-" + range.getEnd());
		}
		return get;
	}
}
