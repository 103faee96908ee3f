/*
 * Integer request-type codes numbered 1 through 6, held as static fields.
 */
package com.midero.uclass.network;

/**
 * 请求的service id，用于区分各种请求的业务范围。
 */
public class RequestModel {

	public static int GET_HOMEWORKLIST=1;
	public static int GET_HOMEWORK_STATUS=2;
	public static int COMMIT_HOMEWORK=3;
	public static int GET_LOGIN_STATUS=4;
	public static int TO_LOGOUT=5;
	public static int CHECK_AUTH_HEART=6;
}
