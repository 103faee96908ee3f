// Stands in for the sign-in SDK's EpointRunException: an unchecked error carrying a message.
package com.quaralia.auth.sdk.exception;

public class EpointRunException extends RuntimeException {
	public EpointRunException(String message) {
		super(message);
	}
}
