/*
 * Turns a JSON reply whose top object is WebConsoleResponse into a Result. The Result block is
 * required and gives the code, message and error id. Each optional block that is present (sites,
 * workstations, alerts, groups, policies, tags, products, EC profiles and a single ComputerDetails
 * object) is parsed item by item into WebResponseData subclasses, all collected in one mixed list.
 * Some values are not returned but passed to SecurityMgr with the Context given at construction,
 * such as the user type, alert counts and the new-action flag. Call parseJson first, then
 * getResult; each parseJson call replaces the previous Result.
 */
package com.wellavan.deepfreezecloudconnector.parser;

import android.content.Context;
import android.text.TextUtils;

import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.view.TagItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResultParser {
	
	private Context mContext;
	/**
	 * Null until parseJson reaches the Result block. If parsing throws after that point, this
	 * holds a Result whose data list was never set.
	 */
	private Result mResult = null;
	
	public JsonResultParser(Context context) {
		mContext = context;
	}

	public void parseJson(String response) throws JSONException {
		JSONObject jsonObj = new JSONObject(response);
		JSONObject rootObj = jsonObj.getJSONObject("WebConsoleResponse");

		//Result
		JSONObject resultObj = rootObj.getJSONObject("Result");
		mResult = new Result();
		mResult.parseJson(resultObj);
		// One list holds every item kind, filled in the order of the blocks below, so callers must
		// check the type of each element.
		ArrayList<WebResponseData> webResponseDataList = new ArrayList<WebResponseData>();
		
		//User type
		if (rootObj.has("UserType")) {
			int userType = rootObj.getInt("UserType");
			SecurityMgr.saveToPrefsInt(mContext, SecurityMgr.PREFS_USER_TYPE, userType);
		}
		
		//Filter values
		if (rootObj.has("pageFilterValues")) {
			FilterDetails filterDetails = null;
			Map<String, ArrayList<FilterDetails>> mapFilters = new HashMap<String, ArrayList<FilterDetails>>();
			
			JSONObject filterValuesObj = rootObj.getJSONObject("pageFilterValues");
			// Each key becomes a map entry holding one FilterDetails per array element; for
			// example {"GroupList":[{"ID":"7","GroupName":"Lab"}]} yields "GroupList" mapped to
			// [FilterDetails("7","Lab")].
			Iterator<String> keys=filterValuesObj.keys();
			while ( keys!=null && keys.hasNext() ) {
				String key = keys.next();
				// Empty keys are skipped, so the map never holds an entry under "".
				if (TextUtils.isEmpty(key)) {
					continue;
				}
				
				// The cast expects every value under pageFilterValues to be an array; any other
				// value type throws ClassCastException rather than JSONException.
				JSONArray filterArray = (JSONArray) filterValuesObj.get(key);
				ArrayList<FilterDetails> listFilterDetails = new ArrayList<FilterDetails>();				
				for (int i = 0; filterArray!=null && i < filterArray.length(); i++) {
					JSONObject filterObj = filterArray.getJSONObject(i);
					// Keys are matched case-insensitively. Only PolicyList and GroupList read
					// their own name field; every other key reads Name. Each element must have ID
					// and the chosen name field, or getString throws.
					if (key.equalsIgnoreCase("PolicyList")) {
						filterDetails = new FilterDetails(filterObj.getString("ID"),
								filterObj.getString("PolicyName"));
					} else if (key.equalsIgnoreCase("GroupList")) {
						filterDetails = new FilterDetails(filterObj.getString("ID"),
								filterObj.getString("GroupName"));
					} else {
						filterDetails = new FilterDetails(filterObj.getString("ID"),
								filterObj.getString("Name"));
					}
					listFilterDetails.add(filterDetails);
				} //end for
				mapFilters.put(key, listFilterDetails);
			}
			
			mResult.setFilterWebResponse(mapFilters);
		}

		//Site list
		if (rootObj.has("SiteList")) {
			JSONArray siteListArray = rootObj.getJSONArray("SiteList");

			for (int i = 0; i < siteListArray.length(); i++) {
				JSONObject siteInfoObj = siteListArray.getJSONObject(i);
				SiteInfo siteInfo = new SiteInfo();
				siteInfo.parse(siteInfoObj);
				webResponseDataList.add(siteInfo);
			}
		}

		//Workstation list
		if (rootObj.has("Workstations")) {
			JSONArray workstationsArray = rootObj.getJSONArray("Workstations");

			for (int i = 0; i < workstationsArray.length(); i++) {
				JSONObject workstationObj = workstationsArray.getJSONObject(i);
				WorkstationDetails workstationDeatils = new WorkstationDetails();
				workstationDeatils.parse(workstationObj);
				webResponseDataList.add(workstationDeatils);
			}
			
			//DF new action supported
			if (rootObj.has("IsDFNewActionSupported")) {
				boolean bValue = rootObj.getBoolean("IsDFNewActionSupported");
				SecurityMgr.setPrefsNewDFActionSupported(mContext, bValue);
			} else {
				SecurityMgr.setPrefsNewDFActionSupported(mContext, false);
			}
		}

		//Alert list
		if (rootObj.has("Alerts")) {
			JSONArray alertListArray = rootObj.getJSONArray("Alerts");

			for (int i = 0; i < alertListArray.length(); i++) {
				JSONObject alertObj = alertListArray.getJSONObject(i);
				AlertInfo alertInfo = new AlertInfo();
				alertInfo.parse(alertObj);
				webResponseDataList.add(alertInfo);
			}
			
			if (rootObj.has("IsReviewedAlertsRemains")) {
				boolean reviewedAlertRemains = rootObj.getBoolean("IsReviewedAlertsRemains");
				SecurityMgr.updateReviewedAlertsRemains(mContext, reviewedAlertRemains);
			}

			if (rootObj.has("NewAlertCount")) {
				int alertCount = rootObj.getInt("NewAlertCount");
				SecurityMgr.updateAlertCount(mContext, alertCount);
			}
		}
		
		//New alert count returned with error id 112
		if ((mResult.getErrorId() == 112) && (rootObj.has("NewAlertCount"))) {
			int alertCount = rootObj.getInt("NewAlertCount");
			SecurityMgr.updateAlertCount(mContext, alertCount);
		}
		
		//Alert counts
		if (rootObj.has("AlertCounts")) {
			JSONArray alertCountListArray = rootObj.getJSONArray("AlertCounts");
			ArrayList<AlertCounts> listAlertCounts = new ArrayList<AlertCounts>();
			
			for (int i = 0; i < alertCountListArray.length(); i++) {
				JSONObject alertCountObj = alertCountListArray.getJSONObject(i);
				listAlertCounts.add(new AlertCounts(alertCountObj));				
			}
			
			// Alert counts go only to SecurityMgr and are not added to the returned data list.
			SecurityMgr.updateAlertCounts(mContext, listAlertCounts);
		}

		//Groups
		if (rootObj.has("GroupList")) {
			JSONArray groupListArray = rootObj.getJSONArray("GroupList");

			for (int i = 0; i < groupListArray.length(); i++) {
				JSONObject groupDetailObj = groupListArray.getJSONObject(i);
				GroupDetails groupDetails = new GroupDetails();
				groupDetails.parse(groupDetailObj);
				webResponseDataList.add(groupDetails);
			}
		}
		
		//Policies
		if (rootObj.has("PolicyList")) {
			JSONArray policyListArray = rootObj.getJSONArray("PolicyList");

			for (int i = 0; i < policyListArray.length(); i++) {
				JSONObject policyDetailsObj = policyListArray.getJSONObject(i);
				PolicyDetails policyDetails = new PolicyDetails();
				policyDetails.parse(policyDetailsObj);
				webResponseDataList.add(policyDetails);
			}
		}
		
		//Tag list
		String tagKey = null;
		// TagList wins when both keys exist; Tags is read only when TagList is absent.
		if (rootObj.has("TagList")) {
			tagKey = "TagList";
		} else if (rootObj.has("Tags")) {
			tagKey = "Tags";
		}
		
		if (tagKey != null) {
			JSONArray tagListArray = rootObj.getJSONArray(tagKey);

			for (int i = 0; i < tagListArray.length(); i++) {
				JSONObject tagItemObj = tagListArray.getJSONObject(i);
				TagItem tagItem = new TagItem();
				tagItem.parse(tagItemObj);
				webResponseDataList.add(tagItem);
			}
		}

		//Get site Info
		SecurityMgr.getFromPrefsSiteInfo(mContext);
		
		//Product list
		if (rootObj.has("LProdVerInfos")) {
			JSONArray prodListArray = rootObj.getJSONArray("LProdVerInfos");

			for (int i = 0; i < prodListArray.length(); i++) {
				JSONObject prodDetailsObj = prodListArray.getJSONObject(i);
				ProductDetails prodDetails = new ProductDetails();
				prodDetails.parse(prodDetailsObj);
				webResponseDataList.add(prodDetails);
			}
		}
		
		//EC profile list
		if (rootObj.has("ECPList")) {
			JSONArray ecProfileListArray = rootObj.getJSONArray("ECPList");

			for (int i = 0; i < ecProfileListArray.length(); i++) {
				JSONObject ecProfileDetailsObj = ecProfileListArray.getJSONObject(i);
				ECProfileDetails ecProfileDetails = new ECProfileDetails();
				ecProfileDetails.parse(ecProfileDetailsObj);
				webResponseDataList.add(ecProfileDetails);
			}
		}
		
		//Workstation Details
		if (rootObj.has("ComputerDetails")) {
			// This is a single object, not an array, so it adds one ComputerDetails to the list.
			// Like the Workstations block, it resets the new-action flag to false when
			// IsDFNewActionSupported is absent.
			JSONObject workstationDeatilsObj = rootObj.getJSONObject("ComputerDetails");
			ComputerDetails computerDetails = new ComputerDetails();
			computerDetails.parse(workstationDeatilsObj);
			webResponseDataList.add(computerDetails);
			
			//DF new action supported
			if (rootObj.has("IsDFNewActionSupported")) {
				boolean bValue = rootObj.getBoolean("IsDFNewActionSupported");
				SecurityMgr.setPrefsNewDFActionSupported(mContext, bValue);
			} else {
				SecurityMgr.setPrefsNewDFActionSupported(mContext, false);
			}
		}
		
		// Set even when the list is empty, so after a parse that completes, getWebResponseDataList
		// does not return null.
		mResult.setWebResponseDataList(webResponseDataList);
	}

	public Result getResult() {
		return mResult;
	}

}
