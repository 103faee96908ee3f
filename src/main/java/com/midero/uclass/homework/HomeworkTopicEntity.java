package com.midero.uclass.homework;

/**
 * 作业题目实体类
 */
public class HomeworkTopicEntity {

	/**
	 * 本地作业的ID
	 */
	public String localHomeworkId;
	/**
	 * 用户ID
	 */
	public String userId;
	/**
	 * 题目id
	 */
	public String topicId;
	/**
	 * 本地题目的ID
	 */
	public String localTopicId;
	/**
	 * 题目的title
	 */
	public String topicTitle;
	/**
	 * 正确的数量
	 */
	public int correctCount;
	/**
	 * 回答的数
	 */
	public int answerCount;
	/**
	 * 正确率
	 */
	public String correctRate;
}
