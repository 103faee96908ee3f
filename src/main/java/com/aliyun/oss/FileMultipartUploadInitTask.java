/*
 * Starts a multipart upload and exposes its upload id, overriding the endpoint from a non-null
 * host the same way as the completion task.
 */
package com.aliyun.oss;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.task.MultipartUploadInitTask;
import com.midero.uclass.util.LogUtil;

public class FileMultipartUploadInitTask extends MultipartUploadInitTask {

	public FileMultipartUploadInitTask(String bucketName, String objectKey,String accessId, String key,String host) throws OSSException {
		super(bucketName, objectKey);
		initKey(accessId, key);
		if(host!=null){
			String[] hostCompoment = host.split("//");
			OSS_PROTOCOL= hostCompoment[0]+"//";
			OSS_HOST= hostCompoment[1];			    		
			}			
	}

	public String getUploadId() {
		// "-1" is returned when the request raises OSSException, so callers must check for it
		// before uploading parts.
		String ret = "-1";
		try {
			ret = getResult();
		} catch (OSSException e) {
			LogUtil.e(LogUtil.LOG_TAG, "OSSException");
		}
		return ret;
	}	
}
