/*
 * Downloads one stored object into a local file, resuming from the local file's current length.
 * getResponse runs the inherited GET request and turns any failure into a null response.
 * getRemoteFileSize reads the content length from a full response, then downloadFile sets a byte
 * range, runs the request again and appends the body at the resume offset. pauseDownload releases
 * the HTTP client under a running request.
 */
package com.aliyun.oss;

import com.aliyun.android.oss.http.OSSHttpTool;
import com.aliyun.android.oss.model.ObjectMetaData;
import com.aliyun.android.oss.model.Range;
import com.aliyun.android.oss.task.GetObjectTask;
import com.midero.uclass.util.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;

import org.apache.http.HttpResponse;

public class FileDownloadTask extends GetObjectTask{
	public FileDownloadTask(String bucketName, String objectKey, String accessId, String key) {
		super(bucketName,objectKey);
		initKey(accessId,key);		
	}	
	/**
	 * Returns null instead of throwing when the request fails, so callers must test for null.
	 */
	public HttpResponse getResponse(){
		HttpResponse response = null;
		try {
			response = super.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return response;
	}
	
	@Override
	public void releaseHttpClient() {
		super.releaseHttpClient();
	}
	
	public long getRemoteFileSize() throws ParseException{
		HttpResponse response = getResponse();
		long size = 0L;
		if (null == response){
			size = 0L;
		} else {
			ObjectMetaData metaData = OSSHttpTool.getObjectMetadataFromResponse(response);
			String sizeStr = "0";
			if (null != metaData) {
				sizeStr = metaData.getContentLength();
			}
			// A null metadata object leaves "0" here, so a failed lookup reports size zero.
			size = Long.parseLong(sizeStr);
		}
		return size;
	}
	
	public boolean downloadFile(DownloadInfo downloadInfo,File localStorage) throws IllegalStateException, IOException, ParseException{
		long startIndex = 0L;
		long beginTime = System.currentTimeMillis();
		if (localStorage.exists()){
			startIndex = localStorage.length();
		} 
		long totalSize = getRemoteFileSize();
		if (null != downloadInfo){
			downloadInfo.beginDownloadTime = beginTime;
			downloadInfo.totalSize = totalSize;
		}
		// This also returns false when the remote size came back as zero, since any start index is
		// at least zero; a complete 500-byte file gives 500 >= 500 and skips the download.
		if (startIndex >= totalSize) {
			return false;
		}
		// Resume from the bytes already stored locally
		Range<Object> rangeObj = new Range<Object>(startIndex+"","");
		setRange(rangeObj);
		HttpResponse response = getResponse();
		if (null != response){			
			InputStream in = response.getEntity().getContent();
			RandomAccessFile randomAccessFile = new RandomAccessFile(localStorage, "rw");
			// Seeking to the old length puts the new bytes after the existing ones; with a
			// 300-byte partial file, writing starts at offset 300.
			randomAccessFile.seek(startIndex);
			byte[] bytes = new byte[2048];
			int len = -1;
			while ((len = in.read(bytes)) != -1) {
				randomAccessFile.write(bytes, 0, len);
			}
			if (null != downloadInfo){
				downloadInfo.downloadSize = localStorage.length();
			}
			randomAccessFile.close();
			if (null != in)
				in.close();
		} else {
			return false;
		}
		return true;
	}
		
	public void pauseDownload(){
		releaseHttpClient();
	}
}
