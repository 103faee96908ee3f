/*
 * JSON envelope whose public headers and body fields Jackson serializes; caller parameters go only
 * into headers.
 */
package com.midero.uclass.network;

import java.util.Map;

public class ParamEntity {
	public ParamHeader headers;
	public ParamBody body;

	public ParamEntity() {
		headers = new ParamHeader();
		body = new ParamBody();
	}

	public void setParamters(Map<Object, Object> paramters) {
		headers.setParamters(paramters);
	}
}
