package com.midero.uclass.homework;

/**
 * 
 * 作业应答实体
 */
public class HomeworkAnswerEntity {

	/**
	 * 本地homework的id
	 */
	public String localHomeworkId;
	/**
	 * 作业审核id
	 */
	public String completeId;
	/**
	 * 用户id
	 */
	public String userId;
	/**
	 * 回答id
	 */
	public String answerId;
	/**
	 * 分配id
	 */
	public String distributeId;
	/**
	 * 学生id
	 */
	public String studentsId;
	/**
	 * 学生用户名
	 */
	public String studentsName;
	/**
	 * 班级id
	 */
	public String classId;
	/**
	 * 答案内容
	 */
	public String answerContent;
	/**
	 * 题目结果
	 */
	public String topicResult;
	/**
	 * 题目id
	 */
	public String topicIds;
	/**
	 * 所用时间
	 */
	public String usedTime;
	/**
	 * 错误的题目数
	 */
	public int errorCount;
	/**
	 * 正确的题目数
	 */
	public int correctCount;
	/**
	 * 正确率
	 */
	public int correctRate;
	/**
	 * 星级
	 */
	public int starLevel;
	/**
	 * 客观性错误的
	 */
	public int objectiveErrorCount;
	/**
	 * 主观性错误的
	 */
	public int subjectiveErrorCount;
	/**
	 * 完成状态
	 */
	public int completeState;
	/**
	 * 递交状态
	 */
	public int commitState;
}
