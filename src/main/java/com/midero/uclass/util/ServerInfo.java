/*
 * Holds server settings in public fields, with no logic.
 */
package com.midero.uclass.util;

/**
 * 服务器信息实体类
 *
 */
public class ServerInfo {
	public String ftpHost;
	public String ftpUser;
	public String ftpPWD;
	public int serverPort;
	public String httpUrl;
	public String downloadUrl;
	public int deviceType;
}
