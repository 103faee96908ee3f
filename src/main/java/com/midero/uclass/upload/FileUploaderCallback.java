/*
 * Receives an upload's outcome: a result Bundle on success or failure, or the exception raised.
 */
package com.midero.uclass.upload;

import android.os.Bundle;

public interface FileUploaderCallback {
	public void onFailed( Bundle data );
	public void onSuccess(Bundle data);
	public void onException(Exception e);
}
