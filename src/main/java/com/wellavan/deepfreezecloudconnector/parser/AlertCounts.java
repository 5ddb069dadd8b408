package com.wellavan.deepfreezecloudconnector.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertCounts extends WebResponseData{

	String siteID;
	int unreadCount;

	AlertCounts() {
		super();
		this.siteID = "";
		this.unreadCount = 0;
	}

	AlertCounts(JSONObject jsonObject) throws JSONException {
		parse(jsonObject);
	}

	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		setSiteID(getStringFromJsonObject(jsonObject, "SiteID"));
		setUnreadCount(getIntFromJsonObject(jsonObject, "UnreadCount"));
	}

	@Override
	public String toJson() throws JSONException {
	    JSONObject obj = new JSONObject();
	    obj.accumulate("SiteID", getSiteID());
	    obj.accumulate("UnreadCount", getUnreadCount());
	    return obj.toString();
	}

	@Override
	public String toString() {
		return String.valueOf(unreadCount);
	}

	public String getSiteID() {
		return siteID;
	}

	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	/*
	 * @Helper method to get the string field from JSON Object.
	 * @param JSONObject - JSON Object to parse from.
	 * @param String key - The data with this key 
	 * @return - returns an empty string if the object doesn't consist of the key
	 * 			returns the value enclosed within this key. if available.  
	 */
	private String getStringFromJsonObject(JSONObject jsonObject, String key) throws JSONException {
		String retVal = "";
		if (jsonObject.has(key)) {
			retVal = jsonObject.getString(key);
		}
		return retVal;
	}
	
	/*
	 * @Helper method to get the int field from JSON Object.
	 * @param JSONObject - JSON Object to parse from.
	 * @param String key - The data with this key 
	 * @return - returns 0 if the object doesn't consist of the key
	 * 			returns the value enclosed within this key. if available.  
	 */
	private int getIntFromJsonObject(JSONObject jsonObject, String key) throws JSONException {
		int retVal = 0;
		if (jsonObject.has(key)) {
			retVal = Integer.parseInt(jsonObject.getString(key));
		}
		return retVal;
	}
	
	
}
