// Stands in for the sign-in SDK's RefreshListener: the answer of an OpenAPIUtil call, as text or as
// the exception that stopped it.
package com.quaralia.auth.sdk.openapi;

public interface RefreshListener {
	public void onComplete(String response);
	public void onException(Exception e);
}
