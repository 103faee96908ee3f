/*
 * Collects user actions in memory and writes them out as one XML report per call. addActionItem
 * normalises a key and counts repeats in a shared static map that keeps insertion order.
 * saveActionDataToXml then turns every entry into a UserActionItem element and adds the app name,
 * version, user and a login-to-now time range. It writes the file into the local statistics folder
 * that StatistisFileHandler uploads from. Entries stay in the map after a save.
 */
package com.midero.uclass.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.io.FileUtils;
import org.apache.xerces.jaxp.datatype.DatatypeFactoryImpl;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class StatisticUtils {
	
	/**
	 * Keyed by the normalised action key; LinkedHashMap keeps the order of first occurrence, so
	 * the XML lists actions in that order.
	 */
	public static Map<String,ActionItem> actionItemList = new LinkedHashMap<String, ActionItem>();

	/**
	 * Returns the current time as an XML Schema dateTime string with the local zone offset, or an
	 * empty string if no DatatypeFactory can be created.
	 */
	public static String getCurrentTime(){
		String xmlTime = "";
		
		GregorianCalendar nowGregorianCalendar = new GregorianCalendar();
		
		try{
			DatatypeFactory f = DatatypeFactoryImpl.newInstance();
			f.newXMLGregorianCalendar();
			XMLGregorianCalendar xc = f.newXMLGregorianCalendar(nowGregorianCalendar);
			xmlTime = xc.toXMLFormat();
		}catch(DatatypeConfigurationException e){
			e.printStackTrace();
		}
		
		return xmlTime;
	}
	
	/**
	 * For a new key the fresh item is stored with count 1. For a repeat only the stored item's
	 * count rises, so its time and JSON stay from the first occurrence and the new actData is
	 * dropped. Example: homework three times gives one Click_HomeworkModule entry with count 3.
	 */
	public static void addActionItem(String actKey,String actData){
		ActionItem item = new ActionItem();
		String key = getActionKey(actKey);
		item.setActKey(key);
		item.setActTime(getCurrentTime());
		item.setUserActData(actData);
			
		if(actionItemList.containsKey(key)){
			ActionItem oldItem = actionItemList.get(key);
			oldItem.setClickTimes(oldItem.getClickTimes()+1);
		}else{
			item.setClickTimes(1);
			actionItemList.put(key, item);
		}
	}
	
	/**
	 * Maps short module names to ActionKey constants; any other value, including null, is returned
	 * unchanged and used as the key.
	 */
	private static String getActionKey(String oldActKey){
		String key = oldActKey;
		if("homework".equals(oldActKey)){
			key = ActionKey.HOMEWORK_MODULE;
		}else if("bookshelf".equals(oldActKey)){
			key = ActionKey.XUEZHISHI_MODULE;
		}else if("bookstore".equals(oldActKey)){
			key = ActionKey.BOOKSTORE_MODULE;
		}else if("statistics".equals(oldActKey)){
			key = ActionKey.HOMEWORK_STATISTIC_MODULE;
		}else if("errorsheet".equals(oldActKey)){
			key = ActionKey.ERROR_TOPICS_MODULE;
		}else if("class".equals(oldActKey)){
			key = ActionKey.CLASS_MODULE;
		}else if("messages".equals(oldActKey)){
			key = ActionKey.MESSAGE_MODULE;
		}else if("personCenter".equals(oldActKey)){
			key = ActionKey.PERSONAL_CENTER;
		}
		
		return key;
	}
	
	/**
	 * Writes nothing when no action has been recorded. The start time comes from the USER_LOGIN
	 * entry, which is the time of the first login recorded, and the end time is now.
	 */
	public static void saveActionDataToXml(Context context){
		if(StatisticUtils.actionItemList.size() > 0){
			//添加xml
			Document document = DocumentFactory.getInstance().createDocument();
			
			Element userDataElem = document.addElement("UserUseData");
			Element appNameElem = userDataElem.addElement("AppName");
			Element versionElem = userDataElem.addElement("CurrentVersion");
			Element userIdElem = userDataElem.addElement("UserId");
			Element idElem = userDataElem.addElement("Id");
			Element startTimeElem = userDataElem.addElement("StartRecordTime");
			Element endTimeElem = userDataElem.addElement("EndRecordTime");
			
			appNameElem.setText("Student_Android");
			versionElem.setText(getCurrentVersion(context));
			String userId = new PrefereStore(context).getUserId();
			userIdElem.setText(userId);
			// A fresh UUID identifies this report; the file name uses a second, separate UUID.
			idElem.setText(UUID.randomUUID().toString());
			startTimeElem.setText(actionItemList.get(ActionKey.USER_LOGIN).getActTime());
			endTimeElem.setText(getCurrentTime());
			
			Element actionListElem = userDataElem.addElement("UserActionList");
			
			Iterator<Map.Entry<String, ActionItem>> iter = actionItemList.entrySet().iterator(); 
			while (iter.hasNext()) { 
			    Map.Entry<String,ActionItem> entry = iter.next(); 
			    ActionItem actItem = entry.getValue(); 
			    
			    Element itemElem = actionListElem.addElement("UserActionItem");
			    Element keyElem = itemElem.addElement("ActKey");
			    Element actTimeElem = itemElem.addElement("ActTime");
			    Element dataElem = itemElem.addElement("UserActionData");
			    
			    // Stores the click count in the JSON payload as Counts just before serialising;
			    // put replaces any earlier Counts, so a later save writes the current total.
			    actItem.addUserData("Counts", actItem.getClickTimes());
			    
			    keyElem.setText(actItem.getActKey());
			    actTimeElem.setText(actItem.getActTime());
			    // The payload is set as element text, so the JSON is escaped inside the element
			    // rather than nested as XML.
			    dataElem.setText(actItem.getUserActData().toString());
			
			}
			
			// The file name joins the user id, the day stamp and a dash-free UUID, so several
			// saves on one day get distinct names.
			String xmlName = userId + "_" + getFormatTime() + "_"
				+ UUID.randomUUID().toString().replace("-", "") + ".xml";
			
			document.setXMLEncoding("UTF-8");
			
			File xmlFile = new File(LocalFileUtils.STATISTICS_PATH + "/" + xmlName);
			try {
				FileUtils.writeStringToFile(xmlFile, document.asXML(), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads versionName for this app's own package. It returns an empty string if the lookup fails
	 * and prints that error only when IS_DEBUG is set.
	 */
	private static String getCurrentVersion(Context context){
		String currentVersion = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			currentVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			if(UclassUtils.IS_DEBUG){
				e.printStackTrace();
			}
		}
		
		return currentVersion;
	}
	
	/**
	 * Day stamp in yyyy-MM-dd form, used only in the report file name.
	 */
	private static String getFormatTime(){
		SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Date date = new Date();
		return mDateFormat.format(date);
	}
	
}
