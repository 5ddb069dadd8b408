package com.wellavan.deepfreezecloudconnector.view;

import android.os.Parcel;

import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class TagItem extends WebResponseData {

	/** Tag name */
	private String tagName;

	/** Tag type: 0 normal, 1 other, 11 ticket; -2 for a computer filter */
	private int tagType;

	/** Status: 0 new, 1 unchanged, 2 removed */
	private int tagStatus;

	/** Tag unique ID (-1 for a tag not yet saved) */
	private int tagId;

	/** Filter category when the item holds a computer filter, else empty */
	private String tagFilterName;

	public TagItem() {
		this("", 0, 0, 0, "");
	}

	public TagItem(String name, int type, int status, int id) {
		this(name, type, status, id, "");
	}

	public TagItem(String name, int type, int status, int id, String filterName) {
		this.tagName = name;
		this.tagType = type;
		this.tagStatus = status;
		this.tagId = id;
		this.tagFilterName = filterName;
	}

	public TagItem(Parcel parcel) {
		this.tagName = parcel.readString();
		this.tagType = parcel.readInt();
		this.tagStatus = parcel.readInt();
		this.tagId = parcel.readInt();
		this.tagFilterName = parcel.readString();
	}

	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		tagName = getStringFromJsonObject(jsonObject, "TagName");
		tagType = getIntFromJsonObject(jsonObject, "TagType");
		tagStatus = getIntFromJsonObject(jsonObject, "Status");
		tagId = getIntFromJsonObject(jsonObject, "TagId");
	}

	@Override
	public String toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.accumulate("TagName", tagName);
		obj.accumulate("TagType", tagType);
		obj.accumulate("Status", tagStatus);
		obj.accumulate("TagId", tagId);
		return obj.toString();
	}

	public void writeToParcel(Parcel parcel) {
		parcel.writeString(tagName);
		parcel.writeInt(tagType);
		parcel.writeInt(tagStatus);
		parcel.writeInt(tagId);
		parcel.writeString(tagFilterName);
	}

	public String getTagName() {
		return tagName;
	}

	public int getTagType() {
		return tagType;
	}

	public int getTagStatus() {
		return tagStatus;
	}

	public int getTagId() {
		return tagId;
	}

	public String getTagFilterName() {
		return tagFilterName;
	}

	@Override
	public String toString() {
		return getTagName();
	}

	/*
	 * @Helper method to get the string field from JSON Object; an empty
	 * string if the object doesn't consist of the key.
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
	 * @Helper method to get the int field from JSON Object; 0 if the object
	 * doesn't consist of the key.
	 */
	private int getIntFromJsonObject(JSONObject jsonObject, String key)
			throws JSONException {
		int retVal = 0;
		if (jsonObject.has(key)) {
			retVal = Integer.parseInt(jsonObject.getString(key));
		}
		return retVal;
	}
}
