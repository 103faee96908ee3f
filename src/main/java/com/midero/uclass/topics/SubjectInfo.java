/*
 * Holds one subject's id with its English and Chinese names through plain accessors. A static
 * table lists the known subjects, one comma-separated string per subject.
 */
package com.midero.uclass.topics;

public class SubjectInfo {
	
	/**
	 * Each entry has the form "id,Chinese name,English name", so splitting on commas yields three
	 * parts in that order.
	 */
	public static String[] SUBJECT_INFO = new String[]{
		"100,语文,chinese",
		"103,数学,math",
		"104,英语,english",
		"106,物理,physics",
		"165,生物,biology",
		"107,化学,chemistry",
		"166,地理,geography",
		"265,历史,history",
		"105,政治,politics"
	};
	
	private String subjectId;
	private String subjectNameEn;
	private String subjectNameCh;
	
	public String getSubjectId() {
		return subjectId;
	}
	
	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}
	
	public String getSubjectNameEn() {
		return subjectNameEn;
	}
	
	public void setSubjectNameEn(String subjectNameEn) {
		this.subjectNameEn = subjectNameEn;
	}
	
	public String getSubjectNameCh() {
		return subjectNameCh;
	}
	
	public void setSubjectNameCh(String subjectNameCh) {
		this.subjectNameCh = subjectNameCh;
	}
	
}
