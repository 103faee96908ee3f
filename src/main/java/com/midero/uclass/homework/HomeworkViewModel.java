/*
 * Public, mutable data holder for one homework entry's summary, status and error count.
 */
package com.midero.uclass.homework;

public class HomeworkViewModel {
	public String localHomeworkId;
	public String title;
	public String publishTime;
	public String subjectName;
	public String subjectId;
	public int errorCount;
	public int homeworkStatus;
	public int completeState;
}
