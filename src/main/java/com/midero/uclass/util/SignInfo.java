/*
 * Holds resource signing and encryption values in public fields, with no logic.
 */
package com.midero.uclass.util;

/**
 * 资源签名与加密信息
 */
class SignInfo {
	public String resPlatformID;
	public String userPlatformID;
	public int cryptoVersion;
	public int cryptLength;
	public int cryptPosition;
}
