package com.wellavan.deepfreezecloudconnector.parser;

import android.os.Parcel;

import com.wellavan.deepfreezecloudconnector.view.ParcelableTagItem;
import com.wellavan.deepfreezecloudconnector.view.TagItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComputerDetails extends WebResponseData {

	/** Name of the computer */
	private String machineName;

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	/** Policy name */
	private String policyName;

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	/** Group name */
	private String groupName;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/** DF Current status of the computer */
	private String dfeStatus;

	public String getDFEStatus() {
		return dfeStatus;
	}

	public void setDFEStatus(String dfeStatus) {
		this.dfeStatus = dfeStatus;
	}

	/** DF status */
	private ProductDetails DFStatus;

	public ProductDetails getDFStatus() {
		return DFStatus;
	}

	/** AEE status */
	private ProductDetails AEEStatus;

	public ProductDetails getAEEStatus() {
		return AEEStatus;
	}

	/** PSE status */
	private ProductDetails PSEStatus;

	public ProductDetails getPSEStatus() {
		return PSEStatus;
	}

	/** WSE status */
	private ProductDetails WSEStatus;

	public ProductDetails getWSEStatus() {
		return WSEStatus;
	}

	/** SUC status */
	private ProductDetails SUCStatus;

	public ProductDetails getSUCStatus() {
		return SUCStatus;
	}

	/** AVE status */
	private ProductDetails AVEStatus;

	public ProductDetails getAVEStatus() {
		return AVEStatus;
	}

	/** Current Status of the computer */
	private long status;

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	/** Policy Id */
	private long policyId;

	public int getPolicyId() {
		return (int) policyId;
	}

	/** Group Id */
	private long groupId;

	public int getGroupId() {
		return (int) groupId;
	}

	/** Current IP address of the computer */
	private String ipAddress;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/** Workstation ID */
	private String WID;

	public String getWID() {
		return WID;
	}

	public void setWID(String wID) {
		WID = wID;
	}

	/** Type of machine */
	private String machineType;

	public String getMachineType() {
		return machineType;
	}

	public void setMachineType(String machineType) {
		this.machineType = machineType;
	}

	/** Operating System */
	private String OS;

	public String getOS() {
		return OS;
	}

	public void setOS(String oS) {
		OS = oS;
	}

	/** The last reported time of the computer */
	private String lastReported;

	public String getLastReported() {
		return lastReported;
	}

	public void setLastReported(String lastReported) {
		this.lastReported = lastReported;
	}

	/** List of Tags linked with the computer */
	private ArrayList<ParcelableTagItem> TagList;

	public ArrayList<ParcelableTagItem> getTagList() {
		return TagList;
	}

	public void setTagList(ArrayList<ParcelableTagItem> tagList) {
		TagList = tagList;
	}

	/** Workstation ID */
	private String wksId;

	public String getWksId() {
		return wksId;
	}

	public void setWksId(String wksId) {
		this.wksId = wksId;
	}

	public ComputerDetails() {
		machineName = "";
		policyName = "";
		groupName = "";
		dfeStatus = "";
		status = 0;
		policyId = 0;
		groupId = 0;
		ipAddress = "";
		WID = "";
		wksId = "";
		machineType = "";
		OS = "";
		lastReported = "";
		TagList = new ArrayList<ParcelableTagItem>();
		AVEStatus = null;
		SUCStatus = null;
		WSEStatus = null;
		PSEStatus = null;
		AEEStatus = null;
		DFStatus = null;
	}

	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		setMachineName(getStringFromJsonObject(jsonObject, "MachineName"));
		setPolicyName(getStringFromJsonObject(jsonObject, "PolicyName"));
		setGroupName(getStringFromJsonObject(jsonObject, "GroupName"));
		setDFEStatus(getStringFromJsonObject(jsonObject, "DFEStatus"));
		setStatus(getLongFromJsonObject(jsonObject, "Status"));
		setIpAddress(getStringFromJsonObject(jsonObject, "IpAddr"));
		setWID(getStringFromJsonObject(jsonObject, "WID"));
		setWksId(getStringFromJsonObject(jsonObject, "WksId"));
		setMachineType(getStringFromJsonObject(jsonObject, "MachineType"));
		setOS(getStringFromJsonObject(jsonObject, "OS"));
		setLastReported(getStringFromJsonObject(jsonObject, "LastReported"));
		policyId = getLongFromJsonObject(jsonObject, "PolicyId");
		groupId = getLongFromJsonObject(jsonObject, "GroupId");
		parseTags(jsonObject, "Tags");
		parseProuctStatus(jsonObject);

	}

	@Override
	public String toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.accumulate("MachineName", machineName);
		obj.accumulate("PolicyName", policyName);
		obj.accumulate("GroupName", groupName);
		obj.accumulate("DFEStatus", dfeStatus);
		obj.accumulate("Status", status);
		obj.accumulate("PolicyId", policyId);
		obj.accumulate("GroupId", groupId);
		obj.accumulate("IpAddr", ipAddress);
		obj.accumulate("WID", WID);
		obj.accumulate("WksId", wksId);
		obj.accumulate("MachineType", machineType);
		obj.accumulate("OS", OS);
		obj.accumulate("LastReported", lastReported);
		obj.accumulate("Tags", getJsonTagList());
		if (DFStatus != null) {
			obj.accumulate("DFStatus", DFStatus.toJsonObject());
		}
		if (AEEStatus != null) {
			obj.accumulate("AEEStatus", AEEStatus.toJsonObject());
		}
		if (PSEStatus != null) {
			obj.accumulate("PSEStatus", PSEStatus.toJsonObject());
		}
		if (WSEStatus != null) {
			obj.accumulate("WSEStatus", WSEStatus.toJsonObject());
		}
		if (SUCStatus != null) {

			obj.accumulate("SUCStatus", SUCStatus.toJsonObject());
		}

		if (AVEStatus != null) {
			obj.accumulate("AVEStatus", AVEStatus.toJsonObject());
		}

		return obj.toString();
	}

	public void writeToParcel(Parcel parcel) {
		parcel.writeString(machineName);
		parcel.writeString(policyName);
		parcel.writeString(groupName);
		parcel.writeString(dfeStatus);
		parcel.writeLong(status);
		parcel.writeLong(policyId);
		parcel.writeLong(groupId);
		parcel.writeString(ipAddress);
		parcel.writeString(WID);
		parcel.writeString(wksId);
		parcel.writeString(machineType);
		parcel.writeString(OS);
		parcel.writeString(lastReported);
		parcel.writeTypedList(TagList);
		// Each product status is preceded by a flag telling whether it is present
		for (ProductDetails product : new ProductDetails[] { DFStatus, AEEStatus, PSEStatus, WSEStatus, SUCStatus, AVEStatus }) {
			parcel.writeInt(product != null ? 1 : 0);
			if (product != null)
				product.writeToParcel(parcel);
		}
	}

	public ComputerDetails(Parcel parcel) {
		this.machineName = parcel.readString();
		this.policyName = parcel.readString();
		this.groupName = parcel.readString();
		this.dfeStatus = parcel.readString();
		this.status = parcel.readLong();
		this.policyId = parcel.readLong();
		this.groupId = parcel.readLong();
		this.ipAddress = parcel.readString();
		this.WID = parcel.readString();
		this.wksId = parcel.readString();
		this.machineType = parcel.readString();
		this.OS = parcel.readString();
		this.lastReported = parcel.readString();
		this.TagList = new ArrayList<ParcelableTagItem>();
		parcel.readTypedList(TagList, ParcelableTagItem.CREATOR);
		this.DFStatus = (parcel.readInt() == 1) ? new ProductDetails(parcel) : null;
		this.AEEStatus = (parcel.readInt() == 1) ? new ProductDetails(parcel) : null;
		this.PSEStatus = (parcel.readInt() == 1) ? new ProductDetails(parcel) : null;
		this.WSEStatus = (parcel.readInt() == 1) ? new ProductDetails(parcel) : null;
		this.SUCStatus = (parcel.readInt() == 1) ? new ProductDetails(parcel) : null;
		this.AVEStatus = (parcel.readInt() == 1) ? new ProductDetails(parcel) : null;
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

	/*
	 * @Helper method to get the long field from JSON Object.
	 * 
	 * @param JSONObject - JSON Object to parse from.
	 * 
	 * @param String key - The data with this key
	 * 
	 * @return - returns 0 if the object doesn't consist of the key returns the
	 * value enclosed within this key. if available.
	 */
	private long getLongFromJsonObject(JSONObject jsonObject, String key)
			throws JSONException {
		long retVal = 0;
		if (jsonObject.has(key)) {
			retVal = Long.parseLong(jsonObject.getString(key));
		}
		return retVal;
	}

	/**
	 * Replaces the tag list with the tags found under the given key, if present.
	 */
	private void parseTags(JSONObject parentJObj, String jsonKey)
			throws JSONException {
		if (parentJObj.has(jsonKey)) {
			TagList = new ArrayList<ParcelableTagItem>();
			JSONArray elemArray = parentJObj.getJSONArray(jsonKey);
			for (int i = 0; i < elemArray.length(); ++i) {
				JSONObject obj = elemArray.getJSONObject(i);
				TagItem tagItem = new TagItem();
				tagItem.parse(obj);
				TagList.add(new ParcelableTagItem(tagItem));
			}
		}
	}

	/**
	 * Parses the per-product status objects that are present.
	 */
	private void parseProuctStatus(JSONObject parentJObj) throws JSONException {
		if (parentJObj.has("DFStatus")) {
			DFStatus = new ProductDetails();
			DFStatus.parse(parentJObj.getJSONObject("DFStatus"));
		}
		if (parentJObj.has("AEEStatus")) {
			AEEStatus = new ProductDetails();
			AEEStatus.parse(parentJObj.getJSONObject("AEEStatus"));
		}
		if (parentJObj.has("PSEStatus")) {
			PSEStatus = new ProductDetails();
			PSEStatus.parse(parentJObj.getJSONObject("PSEStatus"));
		}
		if (parentJObj.has("WSEStatus")) {
			WSEStatus = new ProductDetails();
			WSEStatus.parse(parentJObj.getJSONObject("WSEStatus"));
		}
		if (parentJObj.has("SUCStatus")) {
			SUCStatus = new ProductDetails();
			SUCStatus.parse(parentJObj.getJSONObject("SUCStatus"));
		}
		if (parentJObj.has("AVEStatus")) {
			AVEStatus = new ProductDetails();
			AVEStatus.parse(parentJObj.getJSONObject("AVEStatus"));
		}
	}

	/**
	 * Builds a JSON array from the tag list.
	 */
	private JSONArray getJsonTagList() throws JSONException {
		JSONArray elemArray = new JSONArray();

		for (int i = 0; i < TagList.size(); i++) {
			elemArray.put(new JSONObject(TagList.get(i).getTagItem().toJson()));
		}
		return elemArray;
	}

}
