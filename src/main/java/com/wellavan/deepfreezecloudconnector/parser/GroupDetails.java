package com.wellavan.deepfreezecloudconnector.parser;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetails extends WebResponseData {

	/** Group unique ID. */
	private String groupId;
	public String getGroupID(){return groupId;}
	
	/** Group name. */
	private String groupName;
	public String getGroupName(){return groupName;}
	
	public GroupDetails() {
		
	}
	public GroupDetails(String groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}
	
	public GroupDetails(Parcel parcel) {
		this.groupId = parcel.readString();
		this.groupName = parcel.readString();
	}
	
	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		groupId = getStringFromJsonObject(jsonObject, "ID");
		groupName = getStringFromJsonObject(jsonObject, "GroupName");
	}
	
	@Override
	public String toJson() throws JSONException {
		JSONObject obj = new JSONObject();
	    obj.accumulate("ID", groupId);
	    obj.accumulate("GroupName", groupName);
		return obj.toString();
	}

	@Override
	public String toString() {
		return getGroupName();
	}

	public void writeToParcel(Parcel parcel) {
		parcel.writeString(groupId);
		parcel.writeString(groupName);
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
