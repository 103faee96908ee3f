/*
 * Holds one recorded user action: its key, the time it was first recorded, a click count, and a
 * JSON payload of extra data. StatisticUtils fills these in and later writes them into the XML
 * report.
 */
package com.midero.uclass.statistics;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionItem {
	
	private int clickTimes;
	private String actKey;
	private String actTime;
	private JSONObject userActData;
	
	
	public int getClickTimes() {
		return clickTimes;
	}

	public void setClickTimes(int clickTimes) {
		this.clickTimes = clickTimes;
	}

	public String getActKey() {
		return actKey;
	}

	public void setActKey(String actKey) {
		this.actKey = actKey;
	}

	public String getActTime() {
		return actTime;
	}

	public void setActTime(String actTime) {
		this.actTime = actTime;
	}

	public JSONObject getUserActData() {
		return userActData;
	}

	/**
	 * Parses the given text as a JSON object. On a parse error the stack trace is printed and the
	 * previous payload is kept, which is null for a fresh item.
	 */
	public void setUserActData(String jsonStr) {
		try {
			userActData = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing while no payload has been parsed, so extra fields such as Counts are only added
	 * to items whose JSON was valid.
	 */
	public void addUserData(String key,Object value){
		if(userActData != null){
			try {
				userActData.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
