package com.wellavan.deepfreezecloudconnector.parser;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterDetails extends WebResponseData implements 
		Parcelable, Serializable {

	private String id;
	private String name;

	FilterDetails(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		id = getStringFromJsonObject(jsonObject, "ID");
		if(jsonObject.has("Name")){
			name = getStringFromJsonObject(jsonObject, "Name");
		}
		// A 'GroupName' field takes precedence over 'Name'
		if(jsonObject.has("GroupName")){
			name = getStringFromJsonObject(jsonObject, "GroupName");
		}
		// A 'PolicyName' field takes precedence over both
		if(jsonObject.has("PolicyName")){
			name = getStringFromJsonObject(jsonObject, "PolicyName");
		}
		
	}

	@Override
	public String toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.accumulate("ID", id);
		obj.accumulate("Name", name);
		return obj.toString();
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * @return the id
	 */
	public String getID() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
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


	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(name);
	}

	private FilterDetails(Parcel parcel) {
		this.id = parcel.readString();
		this.name = parcel.readString();
	}

	public static final Parcelable.Creator<FilterDetails> CREATOR = new Parcelable.Creator<FilterDetails>() {
		@Override
		public FilterDetails createFromParcel(Parcel parcel) {
			return new FilterDetails(parcel);
		}

		@Override
		public FilterDetails[] newArray(int size) {
			return new FilterDetails[size];
		}
	};
	

}
