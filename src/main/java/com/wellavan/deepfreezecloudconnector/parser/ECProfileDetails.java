package com.wellavan.deepfreezecloudconnector.parser;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class ECProfileDetails extends WebResponseData {

	/** ECProfile ID. */
	private String profileId;
	public String getECProfileID(){return profileId;}
	
	/** ECProfile Name. */
	private String profileName;
	public String getECProfileName(){return profileName;}
	
	public ECProfileDetails() {
	}

	public ECProfileDetails(Parcel parcel) {
		this.profileId = parcel.readString();
		this.profileName = parcel.readString();
	}
	
	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		profileId = getStringFromJsonObject(jsonObject, "ID");
		profileName = getStringFromJsonObject(jsonObject, "ECPName");
	}
	
	@Override
	public String toJson() throws JSONException {
		JSONObject obj = new JSONObject();
	    obj.accumulate("ID", profileId);
	    obj.accumulate("ECPName", profileName);
		return obj.toString();
	}

	@Override
	public String toString() {
		return getECProfileName();
	}

	public void writeToParcel(Parcel parcel) {
		parcel.writeString(profileId);
		parcel.writeString(profileName);
	}
    
	/*
	 * @Helper method to get the string field from JSON Object.
	 * 
	 * @param JSONObject - JSON Object to parse from.
	 * 
	 * @param String key - The data with this key
	 * 
	 * @return - returns an empty string if the object doesn't consist of the
	 * key returns the value enclosed within this key. if available.
	 */
	private String getStringFromJsonObject(JSONObject jsonObject, String key)
			throws JSONException {
		String retVal = "";
		if (jsonObject.has(key)) {
			retVal = jsonObject.getString(key);
		}
		return retVal;
	}
}
