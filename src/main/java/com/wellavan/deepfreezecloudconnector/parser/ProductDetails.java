/*
 * Describes one product entry from the LProdVerInfos list: ID, version, status text and code, an
 * outdated flag and thaw details. parse fills it from JSON with defaults for missing keys ("" for
 * text, 0 and false). toJson and toJsonObject emit the same keys, and writeToParcel and the Parcel
 * constructor carry the fields in one fixed order.
 */
package com.wellavan.deepfreezecloudconnector.parser;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails extends WebResponseData {
	
	String pId;
	String version;
	String displayStatus;
	/**
	 * Kept as long to match how IStatus is parsed; getInstallStatus narrows it to int.
	 */
	long installStatus;
	boolean isOutdated;
	String thawedFor;
	String thawedSpace;
	String thawSpaceColor;

	public ProductDetails() {
	}
	
	public ProductDetails(Parcel in) {
		this.pId = in.readString();
		this.version = in.readString();
		this.displayStatus = in.readString();
		this.installStatus = in.readLong();
		// Booleans travel through the Parcel as 1 or 0, matching writeToParcel.
		this.isOutdated = ((in.readInt() == 1) ? true : false);
		this.thawedFor = in.readString();
		this.thawedSpace = in.readString();
		this.thawSpaceColor = in.readString();
	}
	
	@Override
	public void parse(JSONObject jsonObj) throws JSONException {
		pId = getStringFromJsonObject(jsonObj, "PID");
		version = getStringFromJsonObject(jsonObj, "Version");
		displayStatus = getStringFromJsonObject(jsonObj, "DisplayStatus");
		// IStatus and IsOutdated are read as text and then converted, so both "3" and 3 give 3,
		// and both "TRUE" and true give true.
		installStatus = getLongFromJsonObject(jsonObj, "IStatus");
		isOutdated = getBooleanFromJsonObject(jsonObj, "IsOutdated");
		thawedFor = getStringFromJsonObject(jsonObj, "ThawedFor");
		thawedSpace = getStringFromJsonObject(jsonObj, "ThawSpaces");
		thawSpaceColor = getStringFromJsonObject(jsonObj, "ThawSpacesColor");		
	}
	
	@Override
	public String toJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.accumulate("PID", pId);
		jsonObj.accumulate("Version", version);
		jsonObj.accumulate("DisplayStatus", displayStatus);
		jsonObj.accumulate("IStatus", installStatus);
		jsonObj.accumulate("IsOutdated", isOutdated);
		jsonObj.accumulate("ThawedFor", thawedFor);
		jsonObj.accumulate("ThawSpaces", thawedSpace);
		jsonObj.accumulate("ThawSpacesColor", thawSpaceColor);
		
		return jsonObj.toString();
	}	

	/**
	 * Same fields and keys as toJson, but returns the object itself so it can be nested in another
	 * JSONObject or JSONArray without reparsing.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.accumulate("PID", pId);
		jsonObj.accumulate("Version", version);
		jsonObj.accumulate("DisplayStatus", displayStatus);
		jsonObj.accumulate("IStatus", installStatus);
		jsonObj.accumulate("IsOutdated", isOutdated);
		jsonObj.accumulate("ThawedFor", thawedFor);
		jsonObj.accumulate("ThawSpaces", thawedSpace);
		jsonObj.accumulate("ThawSpacesColor", thawSpaceColor);
		
		return jsonObj;
	}	
	
	@Override
	public String toString() {
		return getLatestVersion();
	}

	public void writeToParcel(Parcel dest) {
		dest.writeString(pId);
		dest.writeString(version);
		dest.writeString(displayStatus);
		dest.writeLong(installStatus);
		dest.writeInt((isOutdated ? 1 : 0));
		dest.writeString(thawedFor);
		dest.writeString(thawedSpace);
		dest.writeString(thawSpaceColor);
	}

	public String getProductId() {
		return pId;
	}	
	
	public String getLatestVersion() {
		return version;
	}

	public String getDisplayStatus() {
		return displayStatus;
	}
	
	public int getInstallStatus() {
		return ((int)installStatus);
	}
	
	public String getThawedFor() {
		return thawedFor;
	}

	public String getThawedSpace() {
		// Returns the text without leading or trailing whitespace; the stored field keeps it.
		return thawedSpace.trim();
	}

	public String getThawedSpaceColor() {
		return thawSpaceColor.trim();
	}

	private String getStringFromJsonObject(JSONObject jsonObj, String key) throws JSONException {
		String value = "";
		
		if (jsonObj.has(key)) {
			value = jsonObj.getString(key);
		}
		
		return value;
	}
	
	/**
	 * Reads the value as a string and parses it, so "12" or 12 gives 12, while "12.0" or
	 * non-numeric text throws NumberFormatException; a missing key gives 0.
	 */
	private long getLongFromJsonObject(JSONObject jsonObj, String key) throws JSONException {
		long lValue = 0;
		
		if (jsonObj.has(key)) {
			String strValue = jsonObj.getString(key);
			lValue = Long.parseLong(strValue);
		}
		
		return lValue;
	}
	
	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; any other text, or a
	 * missing key, gives false.
	 */
	private boolean getBooleanFromJsonObject(JSONObject jsonObj, String key) throws JSONException {
		boolean value = false;
		
		if (jsonObj.has(key)) {
			String strValue = jsonObj.getString(key);
			value = Boolean.parseBoolean(strValue);
		}
		
		return value;
	}
	
}
