/*
 * Callbacks for a request: text or binary completion, a library error, or an I/O failure, each
 * with its own method.
 */
package com.quaralia.auth.sdk;

import com.quaralia.auth.sdk.exception.EpointRunException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface RequestListener {
	public void onComplete(String response);
	public void onError(EpointRunException e);
	public void onComplete4binary(ByteArrayOutputStream responseOS);
	public void onIOException(IOException e);
}
