/*
 * Holds one workstation record, filled either from a JSON object by parse or from a Parcel by the
 * Parcel constructor, and written back out by toJson or writeToParcel. parse reads the scalar
 * fields through lenient helpers that give "", 0 or false for missing keys, then rebuilds the
 * product map from the optional "Products" array. The Parcel constructor and writeToParcel must
 * handle the same eleven fields in the same order. Products travel only through JSON, so a copy
 * built from a Parcel has an empty product map.
 */
package com.wellavan.deepfreezecloudconnector.parser;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkstationDetails extends WebResponseData {
	private String wId;
	private String wksId;
	private String machineType;
	private String tags;
	private long   status;
	private long   tagCount;
	
	private boolean isOffline;
	private String machineName;
	private long policyId;
	private long groupId;
	/**
	 * Keyed by product id. It starts empty, so an instance that was never parsed, or was built
	 * from a Parcel, returns an empty map rather than null.
	 */
	private Map<String, ProductDetails> installedProducts = new HashMap<String, ProductDetails>();
	private String os;
	
	public WorkstationDetails(){
		
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes. The boolean comes back from an int, where 1
	 * means true and any other value means false.
	 */
	public WorkstationDetails(Parcel in){
		wId = in.readString();
		wksId = in.readString();
		machineType = in.readString();
		tags = in.readString();
		status = in.readLong();
		tagCount =in.readLong();
		isOffline = in.readInt() == 1;
		machineName = in.readString();
		policyId =in.readLong();
		groupId = in.readLong();
		os= in.readString();
	}
	
	@Override
	public void parse(JSONObject jsonobject) throws JSONException{
		wId		= this.getStringFromJsonObject(jsonobject,"WID");
		wksId	= this.getStringFromJsonObject(jsonobject,"WksId");
		machineType = this.getStringFromJsonObject(jsonobject,"MachineType");
		tags = this.getStringFromJsonObject(jsonobject,"Tags");
		status = this.getLongFromJsonObject(jsonobject,"Status");
		tagCount = this.getLongFromJsonObject(jsonobject,"TagCount");
		
		isOffline = this.getBooleanFromJsonObject(jsonobject,"IsOffline");
		machineName = this.getStringFromJsonObject(jsonobject,"MachineName");
		policyId  = this.getLongFromJsonObject(jsonobject,"PolicyId");
		groupId = this.getLongFromJsonObject(jsonobject,"GroupId");
		
		os = 	this.getStringFromJsonObject(jsonobject,"OS");
		// Replaced on every call, so parsing again drops the products from the earlier parse.
		installedProducts = new HashMap<String, ProductDetails>();
		if(jsonobject.has("Products")){
			JSONArray productArray = jsonobject.getJSONArray("Products");
			for(int i = 0;i < productArray.length(); i++){
				JSONObject productjsonobj = productArray.getJSONObject(i);
				ProductDetails productDetails = new ProductDetails();
				productDetails.parse(productjsonobj);
				// If two products share an id, only the later one in the array is kept.
				installedProducts.put(productDetails.getProductId(), productDetails);
			}
		}
	}
	@Override
	public String toJson() throws JSONException{
		JSONObject obj = new JSONObject();
		obj.accumulate("WID", this.wId);
		obj.accumulate("WksId", this.wksId);
		obj.accumulate("MachineType", this.machineType);
		obj.accumulate("Tags", this.tags);
		obj.accumulate("Status", this.status);
		obj.accumulate("TagCount", this.tagCount);
		obj.accumulate("IsOffline", this.isOffline);
		obj.accumulate("MachineName", this.machineName);
		obj.accumulate("PolicyId", this.policyId);
		obj.accumulate("GroupId", this.groupId);
		obj.accumulate("OS", this.os);
		
		// "Products" is always written, as an empty array when the map is empty. Its order follows
		// HashMap iteration, not the order parse saw.
		JSONArray productArray = new JSONArray();
		for (Map.Entry<String, ProductDetails> entry : this.installedProducts.entrySet()) {
		    ProductDetails productdetails = entry.getValue();
		    productArray.put(productdetails.toJson());
		}
		obj.accumulate("Products", productArray);
		return obj.toString();
    }
	/**
     * Writes the workstation fields; installed products are not written.
     */
    public void writeToParcel(final Parcel out) {
    	out.writeString(this.wId);
		out.writeString(this.wksId);
		out.writeString(this.machineType);
		out.writeString(this.tags);
		out.writeLong(   this.status);
		out.writeLong(   this.tagCount);
		out.writeInt(this.isOffline ? 1 : 0);
		out.writeString(this.machineName);
		out.writeLong(this.policyId);
		out.writeLong(this.groupId);
		out.writeString(this.os);
    }


	public String getWId() {
		return wId;
	}

	public String getWksId() {
		return wksId;
	}

	public String getMachineType() {
		return machineType;
	}

	public String getTags() {
		return tags;
	}

	public long getStatus() {
		return status;
	}

	public long getTagCount() {
		return tagCount;
	}
	public boolean isOffline() {
		return isOffline;
	}

	public String getMachineName() {
		return machineName;
	}

	public int getPolicyId() {
		// The cast narrows the stored long to int and keeps its low 32 bits; getGroupId does the
		// same.
		return (int)policyId;
	}

	public int getGroupId() {
		return (int)groupId;
	}

	public Map<String, ProductDetails> getInstalledProducts() {
		return installedProducts;
	}

	public String getOS(){
		return os;
	}

	
	@Override 
	public String toString(){
		return getMachineName();
	}


	private String getStringFromJsonObject(JSONObject obj, String key) throws JSONException{
		if(obj.has(key)){
			return obj.getString(key);
		}
		return "";
	}
	private long getLongFromJsonObject(JSONObject obj, String key) throws JSONException{
		if(obj.has(key)){
			// The value is read as a string and then parsed, so both JSON 42 and "42" give 42. A
			// non-numeric value throws NumberFormatException, which is not a JSONException.
			return Long.parseLong(obj.getString(key));
		}
		return 0;
	}
	private boolean getBooleanFromJsonObject(JSONObject obj, String key) throws JSONException{
		if(obj.has(key)){
			return obj.getBoolean(key);
		}
		return false;
	}
	

}
