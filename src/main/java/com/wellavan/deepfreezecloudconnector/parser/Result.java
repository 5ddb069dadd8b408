/*
 * Carries the outcome of one web-console reply: code, message and error id, plus the parsed item
 * list and the page filter map that JsonResultParser attaches. parseJson reads the first three
 * from JSON, and parseXml reads them from the attributes of the current XML tag. Both setters
 * ignore null, so once a list or map is set it cannot be cleared through them.
 */
package com.wellavan.deepfreezecloudconnector.parser;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Result {

	private String code;
	private String message;
	/**
	 * An Integer, so parseXml can leave it null when no ErrorId attribute is present; parseJson
	 * uses -1 for a missing key.
	 */
	private Integer errorId;
	
	private ArrayList<WebResponseData> mWebResponseDataList;
	private Map<String, ArrayList<FilterDetails>> mapFilters;

	public Result() {
		// Passing null is ignored, so the list stays null here until a non-null list is set.
		setWebResponseDataList(null);
	}

	public Result(String code, String message, Integer errorId, ArrayList<WebResponseData> webResponseDataList)  
	{
		this.code = code;
		this.message = message;
		this.errorId = errorId;
		this.mWebResponseDataList = webResponseDataList;
	}
	
	/**
	 * Reads only the attributes of the tag the parser is currently on, matching names
	 * case-insensitively; an absent attribute leaves its field as it was. A non-numeric ErrorId
	 * throws NumberFormatException.
	 */
	public void parseXml(XmlPullParser xmlParser) {
		int attrCount = xmlParser.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			
			if (xmlParser.getAttributeName(i).equalsIgnoreCase("ErrorId")) {
				errorId = Integer.valueOf(xmlParser.getAttributeValue(i));
			}
	
			else if (xmlParser.getAttributeName(i).equalsIgnoreCase("Code")) {
				code = xmlParser.getAttributeValue(i);
			}
	
			else if (xmlParser.getAttributeName(i).equalsIgnoreCase("Message")) {
				message = xmlParser.getAttributeValue(i);
			}
		}
	}

	public void parseJson(JSONObject resultObj) throws JSONException {
		code = getStringFromJsonObject(resultObj, "Code");
		message = getStringFromJsonObject(resultObj, "Message");
		errorId = getIntFromJsonObject(resultObj, "ErrorId");
	}	

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Integer getErrorId() {
		return errorId;
	}

	public ArrayList<WebResponseData> getWebResponseDataList() {
		return mWebResponseDataList;
	}

	public void setWebResponseDataList(ArrayList<WebResponseData> mWebResponseDataList) {
		if (mWebResponseDataList != null)
			this.mWebResponseDataList = mWebResponseDataList;
	}

	public Map<String, ArrayList<FilterDetails>> getFilterWebResponse() {
		return this.mapFilters;
	}		

	public void setFilterWebResponse(Map<String, ArrayList<FilterDetails>> mapFilters) {
		if (mapFilters != null)
			this.mapFilters = mapFilters;
	}

	/**
	 * Appends only when both lists exist, so this does nothing on a Result whose list was never
	 * set.
	 */
	public void updateWebResponseDataList(ArrayList<WebResponseData> list) {
		if (mWebResponseDataList != null && list != null) {
			mWebResponseDataList.addAll(list);
		}
	}
	
	
	private String getStringFromJsonObject(JSONObject jsonObj, String key) throws JSONException {
		String value = "";
		
		if (jsonObj.has(key)) {
			value = jsonObj.getString(key);
		}
		
		return value;
	}
	
	private Integer getIntFromJsonObject(JSONObject jsonObj, String key) throws JSONException {
		Integer value = -1;
		
		if (jsonObj.has(key)) {
			value = jsonObj.getInt(key);
		}
		
		return value;
	}
}
