package com.midero.uclass.homework;

import java.util.List;

/**
 * 作业头实体
 */
public class HomeworkEntity {

	/**
	 * 材料分派ID
	 */
	public String distributeId;
	/**
	 * 用户ID
	 */
	public String userId;
	/**
	 * 作业主题
	 */
	public String homeworkTitle;
	/**
	 * 作业状态
	 */
	public int homeworkState;
	/**
	 * 题目数目
	 */
	public int topicCount;
	/**
	 * 科目
	 */
	public String subjectName;
	/**
	 * 班级
	 */
	public String className;
	/**
	 * 教师名称
	 */
	public String teacherName;
	/**
	 * 创建时间
	 */
	public String createdTime;
	/**
	 * 截止时间
	 */
	public String deadLine;
	/**
	 * 未完成的名称
	 */
	public String unfinishedName;
	/**
	 * 未完成的数量
	 */
	public int unfinishedNumber;
	/**
	 * 已经完成的名称
	 */
	public String finishedName;
	/**
	 * 已经完成的数量
	 */
	public int finishedNumber;
	/**
	 * 及时完成的人
	 */
	public List<StudentInfo> ontimeMember;
	/**
	 * 过期完成的人
	 */
	public List<StudentInfo> timeoutMember;
	/**
	 * 未完成的学生
	 */
	public List<StudentInfo> unfinishMember;
	/**
	 * 作业ID
	 */
	public String homeworkId;
	/**
	 * 本地作业ID
	 */
	public String localHomeworkId;
	/**
	 * ftp server
	 */
	public String ftpServer;
	/**
	 * ftp端口号
	 */
	public int ftpPort;
	/**
	 * ftp用户名
	 */
	public String ftpUser;
	/**
	 * ftp用户密码
	 */
	public String ftpPwd;
	/**
	 * 相对地址
	 */
	public String filePath;
	/**
	 * 额外路径
	 */
	public String extrPath;
	/**
	 * 浏览地址
	 */
	public String jsonPath;
	/**
	 * 科目ID
	 */
	public String subjectId;
	/**
	 * 班级ID
	 */
	public String classId;
	/**
	 * 优秀人数
	 */
	public int excellentNumber;
	/**
	 * 良好人数
	 */
	public int goodNumber;
	/**
	 * 中等人数
	 */
	public int midNumber;
	/**
	 * 较差人数
	 */
	public int worstNumber;
	/**
	 * 班级人数
	 */
	public int classMemberCount;
	/**
	 * 班级正确率
	 */
	public String classCorrectRate;
	/**
	 * 教师ID
	 */
	public String teacherId;
	/**
	 * 发布时间
	 */
	public String publishTime;
	/**
	 * 本地存储路径
	 */
	public String localStoragePath;
	/**
	 * 本地作业沙盒路径
	 */
	public String localHomeworkFilePath;
	/**
	 * 应答内容
	 */
	public HomeworkAnswerEntity homeAnswer;
	/**
	 * 作业题目实体
	 */
	public List<HomeworkTopicEntity> topicList;
	/**
	 * 班级信息
	 */
	public List<ClassInfo> classList;
	/**
	 * 数据下载模式
	 */
	public int downloadMode;
	/**
	 * 设备类型
	 */
	public int deviceType;
	/**
	 * OSS的bucket
	 */
	public String OSSBucket;
	/**
	 * 正文
	 */
	public String content;

}
