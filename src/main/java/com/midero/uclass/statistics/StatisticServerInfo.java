/*
 * FTP settings for the statistics upload. Host and port are shared statics, login values are
 * derived from config through Base64Coder, and two remote base folders receive reports and marker
 * files.
 */
package com.midero.uclass.statistics;

import com.midero.uclass.UclassConfig;
import com.midero.uclass.util.Base64Coder;

public class StatisticServerInfo {
	
	public static String ftpHost;
	public static int serverPort;
	
	public String ftpUser = Base64Coder.converToString(UclassConfig.STAT_ACTION, 3);
	public String ftpPWD = Base64Coder.converToString(UclassConfig.STAT_DATA, 3);
	
	public String nameFileUrl = "/stat/Name/Student_Android/";
	public String taskFileUrl = "/stat/Task/Student_Android/";
}
