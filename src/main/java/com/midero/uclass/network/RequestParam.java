/*
 * Plain holder of public request fields covering homework actions, user identity, date ranges and
 * the cas-prefixed values; it has no behavior, and unset fields stay null or zero.
 */
package com.midero.uclass.network;

import com.midero.uclass.homework.HomeworkDoParamEntity;

/**
 * 作业相关参数
 */
public class RequestParam {

	public String action;
	public String completeId;
	public String userAccount;
	public String bodyType;
	public HomeworkDoParamEntity hmDoParam;
	public int requestType;
	public String userID;
	public int status;
	public String ID;
	
	public String date;
	public String beginDate;
	public String endDate;
	
	public String casTgc;
	public String casPrivacy;
	public String encryptType;
	
	public String content;
	
}
