/*
 * Represents one site from the SiteList reply: ID, name, first and last name, a default flag, a
 * type, a new-enterprise flag and a version string. It is filled by parse or rebuilt from a
 * Parcel, as ParcelableSiteInfo does, and written back by toJson and writeToParcel. parse and
 * toJson use the same keys, and the Parcel constructor and writeToParcel must keep the same field
 * order.
 */
package com.wellavan.deepfreezecloudconnector.parser;

import android.os.Parcel;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteInfo extends WebResponseData {

	/**
	 * Values that siteType may take, for comparison with getSiteType.
	 */
	public final class ESiteType {
		public static final int Cloud = 0;
		public static final int DFEnt = 1;

		public static final int DFStd = 2;
	}
	
	private String siteID;
	private String siteName;
	private String firstName;
	private String lastName;
	/**
	 * Held as 1 or 0 rather than as a boolean so it can be written with writeInt; isDefaultSite()
	 * turns it back into a boolean.
	 */
	private Integer isDefaultSite;
	private Integer siteType;
	private boolean isNewEntSite;
	private String versionNumber;
	
	public SiteInfo() {
		this.versionNumber = "";
		this.lastName = "";
		this.firstName = "";
		this.siteName = "";
		this.siteID = "";
		// Defaults avoid nulls before parse runs: text fields are "", the two Integer fields are
		// 0, and isNewEntSite is false.
		this.isDefaultSite = this.siteType = 0;
	}

	public SiteInfo(Parcel in) {
		siteID = in.readString();
		siteName = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		isDefaultSite = in.readInt();
		siteType = in.readInt();
		isNewEntSite = ((in.readInt() == 1) ? true : false);
		versionNumber = in.readString();
	}
	
	@Override
	public void parse(JSONObject jsonObj) throws JSONException {
		this.siteID = getStringFromJsonObject(jsonObj, "SiteID");
		this.siteName = getStringFromJsonObject(jsonObj, "SiteName");
		this.firstName = getStringFromJsonObject(jsonObj, "FirstName");
		this.lastName = getStringFromJsonObject(jsonObj, "LastName");
		// JSON carries a boolean, which is converted to 1 or 0 here; toJson converts it back so
		// the output matches the input form.
		this.isDefaultSite = getBoolFromJsonObject(jsonObj, "IsDefaultSite") ? 1 : 0;
		this.siteType = getIntFromJsonObject(jsonObj, "SiteType");
		this.isNewEntSite = getBoolFromJsonObject(jsonObj, "IsNewEntSite");
		this.versionNumber = getStringFromJsonObject(jsonObj, "Version");
	}

	@Override
	public String toJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.accumulate("SiteID", this.siteID);
		jsonObj.accumulate("SiteName", this.siteName);
		jsonObj.accumulate("FirstName", this.firstName);
		jsonObj.accumulate("LastName", this.lastName);
		jsonObj.accumulate("IsDefaultSite", (this.isDefaultSite == 1) ? true : false);
		jsonObj.accumulate("SiteType", this.siteType);
		jsonObj.accumulate("IsNewEntSite", this.isNewEntSite);
		jsonObj.accumulate("Version", this.versionNumber);
		
		return jsonObj.toString();
	}	
	
	public void writeToParcel(Parcel dest) {
		dest.writeString(siteID);
		dest.writeString(siteName);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeInt(isDefaultSite);
		dest.writeInt(siteType);
		dest.writeInt((isNewEntSite ? 1 : 0));
		dest.writeString(versionNumber);		
	}
	
	public String getSiteID() {
		return this.siteID;
	}

	public String getSiteName() {
		return this.siteName;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public Boolean isDefaultSite() {
		return ((this.isDefaultSite == 1) ? true : false);
	}

	public Integer getSiteType() {
		return siteType;
	}

	public boolean isNewEntSite() {
		return isNewEntSite;
	}
	
	public void setNewEntSite(boolean isNewEntSite) {
		this.isNewEntSite = isNewEntSite;
	}

	/**
	 * Keeps only the first two dot-separated parts as a decimal: "6.3.10" becomes "6.3" and
	 * returns 6.3, while "6" or "" returns 0.0. A non-numeric part throws NumberFormatException.
	 */
	public double getVersionNumber() {
		String[] tokens = versionNumber.split("\\.");
    	
    	if (tokens.length >= 2) {
    		String SiteVersion = String.format(Locale.ENGLISH, "%s.%s", tokens[0], tokens[1]);
    		return Double.parseDouble(SiteVersion);
    	} else {
    		return 0.0;
    	}
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	@Override
	public String toString() {
		return this.getSiteName();
	}

	private String getStringFromJsonObject(JSONObject jsonObject, String strKey) 
			throws JSONException {
		String strValue = "";
		
		if (jsonObject.has(strKey)) {
			strValue = jsonObject.getString(strKey);
		}
		
		return strValue;
	}

	/**
	 * A missing key gives false; getBoolean also accepts the strings "true" and "false".
	 */
	private Boolean getBoolFromJsonObject(JSONObject jsonObject, String strKey) 
			throws JSONException {
		Boolean boolValue = false;
		
		if (jsonObject.has(strKey)) {
			boolValue = jsonObject.getBoolean(strKey);
		}
		
		return boolValue;
	}
	
	/**
	 * A missing key gives 0, the same value as ESiteType.Cloud.
	 */
	private Integer getIntFromJsonObject(JSONObject jsonObject, String strKey) 
			throws JSONException {
		Integer nValue = 0;
		
		if (jsonObject.has(strKey)) {
			nValue = jsonObject.getInt(strKey);
		}
		
		return nValue;
	}
}
