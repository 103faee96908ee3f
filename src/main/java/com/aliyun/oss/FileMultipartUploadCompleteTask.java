/*
 * Builds the request that completes a multipart upload from its upload id and part list, with
 * credentials and an optional endpoint override.
 */
package com.aliyun.oss;

import com.aliyun.android.oss.model.Part;
import com.aliyun.android.oss.task.MultipartUploadCompleteTask;

import java.util.List;

public class FileMultipartUploadCompleteTask extends MultipartUploadCompleteTask {

	public FileMultipartUploadCompleteTask(String bucketName,
			String objectKey, String uploadId, List<Part> parts,String accessId, String key,String host) {
		super(bucketName, objectKey, uploadId, parts);
		initKey(accessId, key);
		if(host!=null){
		String[] hostCompoment = host.split("//");
		OSS_PROTOCOL= hostCompoment[0]+"//";
		OSS_HOST= hostCompoment[1];			    		
		}		
	}	
}
