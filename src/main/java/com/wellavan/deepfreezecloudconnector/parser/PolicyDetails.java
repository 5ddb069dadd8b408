/*
 * Holds one policy's ID and name, given directly, filled from JSON or rebuilt from a Parcel, and
 * written back to JSON under the same ID and PolicyName keys that parse reads.
 */
package com.wellavan.deepfreezecloudconnector.parser;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyDetails extends WebResponseData {
	
	private String policyId;
	private String policyName;

	public PolicyDetails(String policyId, String policyName) {
		super();
		this.policyId = policyId;
		this.policyName = policyName;
	}

	public PolicyDetails() {
	}
	
	/**
	 * Reads the two strings in the order writeToParcel writes them; changing either order swaps
	 * the values.
	 */
	public PolicyDetails(Parcel in) {
		this.policyId = in.readString();
		this.policyName = in.readString();
	}
	
	@Override
	public void parse(JSONObject jsonObj) throws JSONException {
		policyId = getStringFromJsonObject(jsonObj, "ID");
		policyName = getStringFromJsonObject(jsonObj, "PolicyName");
	}
	
	@Override
	public String toJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.accumulate("ID", policyId);
		jsonObj.accumulate("PolicyName", policyName);
		
		return jsonObj.toString();
	}	
	
	@Override
	public String toString() {
		return getPolicyName();
	}

	public void writeToParcel(Parcel dest) {
		dest.writeString(policyId);
		dest.writeString(policyName);
	}

	public String getPolicyID() {
		return policyId;
	}

	public String getPolicyName() {
		return policyName;
	}
	
	/**
	 * A missing key gives "" instead of throwing, so parse never leaves the fields null. A present
	 * non-string value is coerced to its text by getString.
	 */
	private String getStringFromJsonObject(JSONObject jsonObject, String strKey) 
			throws JSONException {
		String strValue = "";
		
		if (jsonObject.has(strKey)) {
			strValue = jsonObject.getString(strKey);
		}
		
		return strValue;
	}


}
