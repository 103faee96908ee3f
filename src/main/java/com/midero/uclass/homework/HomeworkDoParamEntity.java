/*
 * Holds the parameters of one homework assignment as public fields with no behaviour: distribution
 * and completion ids, subject, class, titles, times, scores and error counts, file location, and
 * participants. Counts, rates and status are ints, while ids, times and size are strings. The
 * names mix camelCase and snake_case and are kept as they stand.
 */
package com.midero.uclass.homework;

/**
 * 作业参数实体类
 */
public class HomeworkDoParamEntity {

	public String distributeId;
	public String completeId;
	public int completeStatus;
	public String homeworkId;
	public String subjectId;
	public String subject;
	public String classId;
	public String className;
	public String title;
	public String fileTitle;
	public String deadLine;
	public String publishTime;
	public int correctRate;
	public int star_level;
	public int objective_error_count;
	public int subjective_error_count;
	public int correct_count;
	public int error_count;
	public String result;
	public String relativeUrl;
	public String fileName;
	public int used_times;
	public String deviceId;
	public String size;
	public String student;
	public String teacher;
	public String memo;
	public String studentId;
	public String teacherId;
	public String topicId;
	/**
	 * 内容的title
	 */
	public String content;
}
