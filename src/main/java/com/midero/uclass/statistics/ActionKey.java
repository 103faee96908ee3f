/*
 * Names the action keys that appear as ActKey in the statistics XML. StatisticUtils.getActionKey
 * maps short module names onto the Click_ values, and any key it does not map is stored exactly as
 * given.
 */
package com.midero.uclass.statistics;

public class ActionKey {

	/**
	 * These fields are public and not final, so any code can reassign them. StatisticUtils reads
	 * USER_LOGIN when it writes the report start time.
	 */
	public static String USER_LOGIN = "UserLogin";	//用户登陆
	public static String USER_LOGOUT = "UserLogout";	//用户登出
	
	public static String EXIT_APP = "ExitApp";	//用户关闭了应用
	
	public static String HOMEWORK_MODULE = "Click_HomeworkModule";		//点击了作业模块按钮的次数
	public static String XUEZHISHI_MODULE = "Click_XuezhishiModule";	//点击了学知识点
	public static String BOOKSTORE_MODULE = "Click_BookstoreModule";	//点击了书城按钮的次数
	public static String HOMEWORK_STATISTIC_MODULE = "Click_HomeworkStatisticModule";
	public static String ERROR_TOPICS_MODULE = "Click_ErrorTopicsModule";
	public static String CLASS_MODULE = "Click_ClassModule";
	public static String MESSAGE_MODULE = "Click_MessageMOdule";
	public static String PERSONAL_CENTER = "Click_PersonalCenter";
	/**
	 * Keys from here down have no mapping in getActionKey, so they are recorded only when these
	 * exact strings are passed in.
	 */
	public static String CHAPTER_MENU = "Click_ChapterMenu";
	public static String GRAFFITI_BUTTON = "Click_GraffitiButton";
	public static String SELECT_TEXT_BUTTON = "Click_SelectTextButton";
	public static String ADD_BOOKMARK_BUTTON = "Click_AddBookmarkButton";
	public static String NOTES_BUTTON = "Click_NotesButton";
	public static String RESOURCE_BUTTON = "Click_ResourceButton";
	
}
