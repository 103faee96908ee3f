package com.midero.uclass.homework;

/**
 * [student's user info]
 * 
 */
public class StudentInfo {

	/** student's user id **/
	public String userId;
	
	/** student's name **/
	public String studentName;
	
	/** student's class id **/
	public String classId;
}
