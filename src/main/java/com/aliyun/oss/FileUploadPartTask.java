/*
 * Uploads one part of a multipart upload and records the ETag returned by the service on the Part
 * object, which getPart then hands back for the completion request.
 */
package com.aliyun.oss;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.model.Part;
import com.aliyun.android.oss.task.UploadPartTask;
import com.midero.uclass.util.LogUtil;

public class FileUploadPartTask extends UploadPartTask {
	
	private Part part;
	
	public FileUploadPartTask(String bucketName,
			String objectKey, String uploadId, Part part, String accessId,String key,String host) {
		super(bucketName, objectKey, uploadId, part);
		initKey(accessId, key);
		if(host!=null){
			String[] hostCompoment = host.split("//");
			OSS_PROTOCOL= hostCompoment[0]+"//";
			OSS_HOST= hostCompoment[1];			    		
			}	
			this.part = part;
	}	
	
	public boolean uploadFile(){
		boolean ret = true;
		try {
			// The request's result becomes the part's ETag; on OSSException the ETag is not set
			// and false is returned.
			part.setEtag(getResult());
		} catch (OSSException e) {
			LogUtil.e(LogUtil.LOG_TAG, "OSSException");
			ret = false;
		}
		return ret;
	}
	
	public Part getPart(){
		return part;
	}

}
