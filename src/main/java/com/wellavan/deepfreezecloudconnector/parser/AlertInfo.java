package com.wellavan.deepfreezecloudconnector.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Objects of AlertInfo is the interface used to interact with 
* the data of an individual alert of the customer.
*/

public class AlertInfo extends WebResponseData {
		
	/** The unique id of this alert */
	private long id;
		public long getId(){return id;}
		public void setId(long id){this.id= id;}
		
	/** The unique product id of this alert */
	private int productId;
		public int getProductId(){return productId;}
		public void setProductId(int productId){this.productId= productId;}
		
	/** The unique product code of this alert */
	private String productCode;
		public String getProductCode(){return productCode;}
		public void setProductCode(String productCode){this.productCode= productCode;}
		
	/** The name of the Product which reported this alert */
	private String productName;
		public String getProductName(){return productName;}
		public void setProductName(String name){this.productName= name;}	
		
	/** The logged time of the alert */
	private String logTime;
		public String getLogTime(){return logTime;}
		public void setLogTime(String logTime){this.logTime= logTime;}
		
	/** The name of the workstation that reported the alert */
	private String workstationName;
		public String getWorkstationName(){return workstationName;}
		public void setWorkstationName(String wkstName){this.workstationName= wkstName;}
		
	/** Any extended alerted Data */
	private String alertData;
		public String getAlertData(){return alertData;}
		public void setAlertData(String alertData){this.alertData= alertData;}
		
	/** This field specifies if the alert was already reviewed */
	private boolean isReviewedAlert;
		public boolean isReviewedAlert(){return isReviewedAlert;}
		public void setIsReviewedAlert(boolean isReviewedAlert){this.isReviewedAlert= isReviewedAlert;}
		
	/** This field specifies if the alert was already Read */
	private boolean isReadAlert;
		public boolean isReadAlert(){return isReadAlert;}
		public void setIsReadAlert(boolean isReadAlert){this.isReadAlert= isReadAlert;}
		
	/** Type of alert */
	private int alertType;
		public int getAlertType(){return alertType;}
		public void setAlertType(int alertType){this.alertType= alertType;}
		
	/** This field specifies if the alert will show "Review" button, in Alert details view*/
	private boolean showReview;
		public boolean isShowReview(){return showReview;}
		public void setShowReview(boolean showReview){this.showReview= showReview;}
		
	/** This field specifies if the alert will show "Delete" button, in Alert details view*/
	private boolean showDelete;
		public boolean isShowDelete(){return showDelete;}
		public void setShowDelete(boolean showDelete){this.showDelete= showDelete;}
	
	/** This field specifies the description of the alert*/
	private String description;
		public String getDescription(){return description;}
		public void setDescription(String description){this.description= description;}
		
	public AlertInfo(){
		this.id= 0;
		this.productId = 16; //Default product Id.
		this.productCode= "";
		this.productName= "";
		this.logTime= "";
		this.workstationName= "";
		this.alertData= "";
		this.showDelete=false;
		this.showReview=false;
		this.isReviewedAlert=false;
		this.alertType=0;
		this.description="";
	}
	
	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		setId(getLongFromJsonObject(jsonObject, "Id"));
		setProductId(getIntFromJsonObject(jsonObject, "ProductId"));
		setProductCode(getStringFromJsonObject(jsonObject, "ProductCode"));
		setProductName(getStringFromJsonObject(jsonObject, "ProductName"));
		setLogTime(getStringFromJsonObject(jsonObject, "LogTime"));
		setWorkstationName(getStringFromJsonObject(jsonObject, "WorkstationName"));
		setAlertData(getStringFromJsonObject(jsonObject, "AlertData"));
		setIsReviewedAlert(getBoolFromJsonObject(jsonObject, "IsReviewedAlert"));
		setIsReadAlert(getBoolFromJsonObject(jsonObject, "IsReadAlert"));
		setAlertType(getIntFromJsonObject(jsonObject, "AlertType"));
		setDescription(getStringFromJsonObject(jsonObject, "Description"));
	}

	@Override
	public String toJson() throws JSONException {
	    JSONObject obj = new JSONObject();
	    obj.accumulate("Id", getId());
	    obj.accumulate("ProductId", productId);
	    obj.accumulate("ProductCode", productCode);
	    obj.accumulate("ProductName", getProductName());
	    obj.accumulate("LogTime", getLogTime());
	    obj.accumulate("WorkstationName", getWorkstationName());
	    obj.accumulate("AlertData", getAlertData());
	    obj.accumulate("IsReviewedAlert", isReviewedAlert());
	    obj.accumulate("IsReadAlert", isReadAlert());
	    obj.accumulate("AlertType", getAlertType());
	    obj.accumulate("Description", getDescription());		
	    return obj.toString();
	}

	@Override
	public String toString() {
		return getDescription();
	}
	

	/*
	 * @Helper method to get the string field from JSON Object.
	 * @param JSONObject - JSON Object to parse from.
	 * @param String key - The data with this key 
	 * @return - returns an empty string if the object doesn't consist of the key
	 * 			returns the value enclosed within this key. if available.  
	 */
	private String getStringFromJsonObject(JSONObject jsonObject, String key) throws JSONException {
		String retVal = "";
		if (jsonObject.has(key)) {
			retVal = jsonObject.getString(key);
		}
		return retVal;
	}
	
	/*
	 * @Helper method to get the long field from JSON Object.
	 * @param JSONObject - JSON Object to parse from.
	 * @param String key - The data with this key 
	 * @return - returns 0 if the object doesn't consist of the key
	 * 			returns the value enclosed within this key. if available.  
	 */
	private long getLongFromJsonObject(JSONObject jsonObject, String key) throws JSONException {
		long retVal = 0;
		if (jsonObject.has(key)) {
			retVal = Long.parseLong(jsonObject.getString(key));
		}
		return retVal;
	}
	
	/*
	 * @Helper method to get the int field from JSON Object.
	 * @param JSONObject - JSON Object to parse from.
	 * @param String key - The data with this key 
	 * @return - returns 0 if the object doesn't consist of the key
	 * 			returns the value enclosed within this key. if available.  
	 */
	private int getIntFromJsonObject(JSONObject jsonObject, String key) throws JSONException {
		int retVal = 0;
		if (jsonObject.has(key)) {
			retVal = Integer.parseInt(jsonObject.getString(key));
		}
		return retVal;
	}

	

	/*
	 * @Helper method to get the boolean field from JSON Object.
	 * @param JSONObject - JSON Object to parse from.
	 * @param String key - The data with this key 
	 * @return - returns false if the object doesn't consist of the key
	 * 			returns the value enclosed within this key. if available.  
	 */
	private boolean getBoolFromJsonObject(JSONObject jsonObject, String key) throws JSONException {
		boolean retVal = false;
		if (jsonObject.has(key)) {
			retVal = Boolean.parseBoolean(jsonObject.getString(key));
		}
		return retVal;
	}

	
	

}
