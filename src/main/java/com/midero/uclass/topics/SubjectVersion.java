/*
 * Pairs a subject id with a version string for JSON mapping. An attached SyncVersion supplies the
 * version, but it is excluded from serialization by @JsonIgnore.
 */
package com.midero.uclass.topics;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SubjectVersion {
	private String subjectId;
	private String versionNum;
	@JsonIgnore
	private SyncVersion syncVersion;
	
	public String getSubjectId() {
		return subjectId;
	}
	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}
	public String getVersionNum() {
		// When a SyncVersion is attached, each read overwrites whatever setVersionNum stored with
		// its dotted string.
		if (syncVersion != null) {
			versionNum = syncVersion.toString();
		}
		return versionNum;
	}
	public void setVersionNum(String versionNum) {
		this.versionNum = versionNum;
	}
	
	@JsonIgnore
	public SyncVersion getSyncVersion() {
		return syncVersion;
	}
	
	@JsonIgnore
	public void setSyncVersion(SyncVersion syncVersion) {
		this.syncVersion = syncVersion;
	}
}
