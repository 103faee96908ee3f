package com.midero.uclass.homework;

/**
 * 班级信息
 */
public class ClassInfo {

	/**
	 * 班级人数
	 */
	public int classMembers;
	/**
	 * 班级ID
	 */
	public String classId;
}
