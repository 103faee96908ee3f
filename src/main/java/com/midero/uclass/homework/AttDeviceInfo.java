package com.midero.uclass.homework;

/**
 * 附件设备服务器信息
 */
public class AttDeviceInfo {

	/**
	 * 设备id
	 */
	public int deviceId;
	/**
	 * 设备类型
	 */
	public int deviceType;
	/**
	 * 访问id
	 */
	public String accessId;
	/**
	 * 访问key
	 */
	public String accessKey;
	/**
	 * 所在域名
	 */
	public String host;
	/**
	 * 存放bucket路径
	 */
	public String bucketName;
	/**
	 * 相对路径
	 */
	public String relativeURL;
}
