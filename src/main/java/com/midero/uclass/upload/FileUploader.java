/*
 * Wraps a FileUploadStrategy. createInstance always wires in ZhenjiangUploadStrategy, and upload
 * passes its three arguments unchanged to that strategy.
 */
package com.midero.uclass.upload;

public class FileUploader {

	FileUploadStrategy uploadStrategy;
	private FileUploader(FileUploadStrategy uploader){
		this.uploadStrategy = uploader;
	}
	public static FileUploader createInstance(){
		return new FileUploader(new ZhenjiangUploadStrategy());
	}
	public void upload(String localFileStoredPath, String serverFileName, FileUploaderCallback uploadCallback){
		uploadStrategy.upload(localFileStoredPath, serverFileName, uploadCallback);
	}
	
}
