/*
 * Callbacks for an authorization flow: completion with a Bundle of values, an error, or
 * cancellation.
 */
package com.quaralia.auth.sdk;

import android.os.Bundle;

import com.quaralia.auth.sdk.exception.EpointRunException;

public interface EpointAuthListener {
	public void onComplete(Bundle values);
	public void onWeiboException(EpointRunException e);
	public void onCancel();
}
