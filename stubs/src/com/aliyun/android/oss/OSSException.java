// Stands in for the old Aliyun Android OSS SDK's OSSException.
package com.aliyun.android.oss;

public class OSSException extends RuntimeException {

	public OSSException(Throwable cause) {
		super(cause);
	}

	public OSSException(String message) {
		super(message);
	}
}
