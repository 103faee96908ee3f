/*
 * Holds one subject's id, name, title and error count as a plain bean. Its getter and setter pairs
 * give the property names that appear in the file.
 */
package com.midero.uclass.topics;

/**
 * One subject's entry in the error-topics info.json, written and read back by Jackson.
 */
public class SubjectErrorInfo {

	private String id;
	private String name;
	private String title;
	/**
	 * Stays 0 when no count was set, for example when an entry read back has no such field.
	 */
	private int errorCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}
}
