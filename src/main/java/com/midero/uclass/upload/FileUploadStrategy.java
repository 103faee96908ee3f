/*
 * Base class for upload back ends. A subclass sends a local file under a server-side name and
 * reports the outcome through the callback.
 */
package com.midero.uclass.upload;

public abstract class FileUploadStrategy {
	protected final String TAG = getClass().getSimpleName();

	protected abstract void upload( final String localFileStoredPath, String serverFileName, FileUploaderCallback uploadCallback);
}
