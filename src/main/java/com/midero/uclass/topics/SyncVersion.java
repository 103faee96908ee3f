package com.midero.uclass.topics;

public class SyncVersion {

	private int deviceId = 1;
	private int mainVersion = 1;
	private int baseVersionNum;
	private int updateNum;

	public SyncVersion() {
		
	}
	
	public SyncVersion(String versionStr) {
		// split takes a regex, so the dot must be escaped; an unescaped "." would match every
		// character.
		String[] versionArray = versionStr.split("\\.");
		deviceId = Integer.parseInt(versionArray[0]);
		mainVersion = Integer.parseInt(versionArray[1]);
		baseVersionNum = Integer.parseInt(versionArray[2]);
		updateNum = Integer.parseInt(versionArray[3]);
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(deviceId).append(".")
				.append(mainVersion).append(".").append(baseVersionNum)
				.append(".").append(updateNum).toString();
	}
	
	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public int getMainVersion() {
		return mainVersion;
	}

	public void setMainVersion(int mainVersion) {
		this.mainVersion = mainVersion;
	}

	public int getBaseVersionNum() {
		return baseVersionNum;
	}

	public void setBaseVersionNum(int baseVersionNum) {
		this.baseVersionNum = baseVersionNum;
	}

	public int getUpdateNum() {
		return updateNum;
	}

	public void setUpdateNum(int updateNum) {
		this.updateNum = updateNum;
	}

}
