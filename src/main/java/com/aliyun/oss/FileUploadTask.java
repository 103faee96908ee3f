/*
 * Uploads a whole local file as one object with the given content type and reports success as a
 * boolean; a non-null host overrides the endpoint.
 */
package com.aliyun.oss;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.task.PutObjectTask;
import com.midero.uclass.util.LogUtil;

public class FileUploadTask extends PutObjectTask {

	public static String ZIP_CONTENT_TYPE = "application/x-zip-compressed";
	public FileUploadTask(String bucketName, String objectKey,String contentType,String filePath, String accessId,String key,String host) throws OSSException {
		super(bucketName, objectKey, contentType, filePath);
		initKey(accessId, key);
		if(host!=null){
			String[] hostCompoment = host.split("//");
			OSS_PROTOCOL= hostCompoment[0]+"//";
			OSS_HOST= hostCompoment[1];			    		
			}	
	}
	
	public boolean uploadFile(){
		boolean ret = true;
		try {
			// The result value is discarded; only whether OSSException was thrown decides the
			// return value.
			getResult();
		} catch (OSSException e) {
			LogUtil.e(LogUtil.LOG_TAG, "OSSException");
			ret = false;
		}
		return ret;
	}

}
