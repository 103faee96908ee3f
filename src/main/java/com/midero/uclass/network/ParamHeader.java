/*
 * Wraps the request parameters in one map. A bean serializer takes the property's key from the
 * getter name getParamters.
 */
package com.midero.uclass.network;

import java.util.Map;

/**
 * 请求 JSON 的 headers：请求参数写在 "paramters" 下（服务器的拼写）。
 */
public class ParamHeader {
	private Map<Object, Object> paramters;

	public Map<Object, Object> getParamters() {
		return paramters;
	}

	public void setParamters(Map<Object, Object> paramters) {
		this.paramters = paramters;
	}
}
