/*
 * Shows one computer's details and offers actions on it, sending each chosen action to the web API
 * and reacting to the reply. onCreate parses the computer JSON passed in the launching intent and
 * fills the text views, while showRebootButton derives an action code from the suffix of the
 * unique id held by DataManager and hides or relabels the reboot button. Each click handler sets
 * the shared fields mActionId and mPartialUrl and then calls postData, which builds the JSON body
 * and starts an AsyncWebRequest whose reply arrives in onTaskCompleted. mActionId is read again
 * when the reply arrives to choose the notification text, so a click made before then changes that
 * text. Tagging runs in two rounds: /GetTagList opens AddTagDialog, and its result in
 * onActivityResult posts the chosen tags to /ExecuteMobileAction.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.wellavan.deepfreezecloudconnector.parser.ComputerDetails;
import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;
import com.wellavan.deepfreezecloudconnector.util.ConnectionDetector;
import com.wellavan.deepfreezecloudconnector.util.DataManager;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.view.ParcelableTagItem;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequest;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequestListener;
import com.wellavan.deepfreezecloudconnector.webapi.WebRequestParams;
import com.wellavan.deepfreezecloudconnector.webapi.WebResponseResult;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageOptionsActivity extends ActionBarBaseActivity implements MessageDialogFragment.MessageDialogListener, AsyncWebRequestListener {
	private static final String TAG                    = "ManageOptionsActivity";
	/**
	 * Endpoint path of the pending request, set by each click handler and by onActivityResult
	 * before postData; it also decides which getEntityParams overload builds the body.
	 */
	private String              mPartialUrl            = null;
	private DataManager         mDataManager           = DataManager.getInstance();
	/**
	 * Unique id cached by showRebootButton from DataManager via getData(4); sent as UniqueID by
	 * the action overload of getEntityParams.
	 */
	private String              mUniqueId              = "";
	/**
	 * Action code of the pending request: -1 makes postData return without sending, 0 is tagging,
	 * 1004 is set by onRefreshPolicy, and 2001 or 2002 come from the unique id suffix.
	 */
	private int                 mActionId              = -1;
	/**
	 * Parsed computer details; the machine name is also used in the action notification text.
	 */
	private ComputerDetails     mWksInfo               = new ComputerDetails();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.manage_options_layout);
		setActionBarTitle(getWindow().getContext(), R.string.ab_title_manage_ur_comp);
		centerAlignTitle();
		updateBackButton();
		showRebootButton();
		Bundle bundle = getIntent().getExtras();
		String computerDetailsJson = bundle.getString("ComputerDetails");
		// The launching intent must carry the computer as a JSON string under "ComputerDetails";
		// if it does not parse, the error is only logged and the text views keep their layout
		// defaults.
		try {
			final JSONObject jsonObj = new JSONObject(computerDetailsJson);
			mWksInfo.parse(jsonObj);
			updateComputerInfo(mWksInfo);
		} catch (JSONException e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the unique id each time the activity returns to the foreground, so the button
		// follows the current DataManager value.
		showRebootButton();
	}

	/**
	 * Hides the reboot button when the unique id gives action -1, and otherwise labels it by the
	 * action: 2002 gets the thawed text and 2001 the frozen text.
	 */
	private void showRebootButton() {
		mUniqueId = mDataManager.getData(4);
		Button btnRebootThawed = (Button) findViewById(R.id.btn_reboot);
		if ( null != btnRebootThawed) {
			int actionId = getDeepFreezeActionId();
			btnRebootThawed.setVisibility(actionId == -1 ? View.GONE : View.VISIBLE);
			if (btnRebootThawed.getVisibility() != View.GONE)
				btnRebootThawed.setText(actionId == 2002 ? R.string.btn_reboot_thawed : R.string.btn_reboot_frozen);
		}
	}

	/**
	 * Maps the last two characters of mUniqueId, in either case, to an action code: an id ending
	 * in "d1" gives 2002, one ending in "D2" gives 2001, and one ending in "D0", any other pair,
	 * or shorter than two characters gives -1. It reads mUniqueId, so showRebootButton must have
	 * run first.
	 */
	private int getDeepFreezeActionId() {
		int actionId = -1;
		if ( mUniqueId.length() < 2 )
			return actionId;
		String idSuffix = mUniqueId.substring(mUniqueId.length() - 2);
		switch ( idSuffix ) {
		case "D2" :
		case "d2" :
			actionId = 2001;
		break;
		case "D1" :
		case "d1" :
			actionId = 2002;
		break;
		case "D0" :
		case "d0" :
		default :
			actionId = -1;
		}
		return actionId;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are added.
		return true;
	}

	/**
	 * Sends the action derived from the current unique id; an id giving -1 sends nothing, and the
	 * null list is never read because the action is not 0.
	 */
	public void onRebootThawed(View v) {
		DeepFreezeUtils.skipOnClick(v);
		mActionId = getDeepFreezeActionId();
		mPartialUrl = "/RegisterMobileAction";
		postData(null);
	}

	/**
	 * First round of tagging: action 0 with /GetTagList uses the no-argument getEntityParams, so
	 * the null list is never read.
	 */
	public void onTagComputer(View v) {
		DeepFreezeUtils.skipOnClick(v);
		mActionId = 0;
		mPartialUrl = "/GetTagList";
		postData(null);
	}

	/**
	 * Sends action 1004 through /RegisterMobileAction with no tag data.
	 */
	public void onRefreshPolicy(View v) {
		DeepFreezeUtils.skipOnClick(v);
		mActionId = 1004;
		mPartialUrl = "/RegisterMobileAction";
		postData(null);
	}

	@Override
	public void onDialogPositiveClick(int okAction) {
		switch (okAction) {
		case 2: {
			if ( !DeepFreezeUtils.updateSiteList(this, TAG, this) ) {
				DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_failed),
						getResources().getString(R.string.err_no_internet_connection),
				0, this);
			}
		}
		break;
		case 1: {
			DeepFreezeUtils.performLogOut(this);
		}
		break;
		default:
			break;
		}
	}

	@Override
	public void onDialogCancelClick(int cancelAction) {
	}

	@Override
	public void onTaskCompleted(WebResponseResult webRspResult) {
		try {
			if ( webRspResult.getResultId() == WebResponseResult.EResult.OK ) {
				ArrayList<WebResponseData> lstData = webRspResult.getWebResponseData();
				if ( webRspResult.getWebApiUrl().contains("/ExecuteMobileAction") || webRspResult.getWebApiUrl().contains("/RegisterMobileAction")) {
					// Display Notification Per action
					String strNotif = null;
					// mActionId is read now, not taken from the response, so it holds the value
					// from the latest click.
					if (mActionId == 1004 )
						strNotif = getResources().getString(R.string.btn_refresh_policy);
					else if (mActionId == 0 )
						strNotif = getResources().getString(R.string.lbl_add_tag);
					else if (mActionId == 2002 )
						strNotif = getResources().getString(R.string.btn_reboot_thawed);
					else if (mActionId == 2001 )
						strNotif = getResources().getString(R.string.btn_reboot_frozen);

					// Actions without a label, such as -1, post no notification, but the scanner
					// below still starts.
					if (strNotif != null) {
						strNotif = getResources().getString(R.string.action_message_single, strNotif, mWksInfo.getMachineName());
						DeepFreezeUtils.startNotification(getApplicationContext(), strNotif);
					}
					// Start QRScanner
					Intent intent = new Intent(getApplicationContext(), QRCScannerActivity.class);
					// NEW_TASK with CLEAR_TASK removes this activity and the rest of its task, so
					// back does not return here.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
				if (webRspResult.getWebApiUrl().contains("/GetTagList")) {
					// The current tags go to AddTagDialog under request code 1; the user's choice
					// comes back through onActivityResult.
					ArrayList<ParcelableTagItem> lstTags = DeepFreezeUtils.convertTagList(lstData);
					Intent intent = new Intent(getApplicationContext(), AddTagDialog.class);
					intent.putExtra("com.wellavan.deepfreezecloudconnector.ExistingTagList", lstTags);
					startActivityForResult(intent, 1);
				}
				// A URL ending in '/' is treated as a site list reply: each entry must be a
				// SiteInfo, the list is sorted with WebResponseDataComparator, and the first
				// default site after sorting becomes the selected site, or null when none is
				// default.
				if ( webRspResult.getWebApiUrl().trim().endsWith("/") ) {
					ArrayList<WebResponseData> lstSites = webRspResult.getWebResponseData();
					Collections.sort(lstSites, new DeepFreezeUtils().new WebResponseDataComparator());
					String siteID = null;
					for(int iIndex=0; iIndex < lstSites.size(); iIndex++) {
						SiteInfo siteInfo = (SiteInfo)lstSites.get(iIndex);
						if ( siteInfo.isDefaultSite() ) {
							siteID = siteInfo.getSiteID();
							break;
						}
					}
					// The full list and the selected id are saved before ManageComputerHome opens
					// with the load animation.
					SecurityMgr.saveToPrefsSiteInfos(getApplicationContext(), lstSites);
					SecurityMgr.saveToPrefs(getApplicationContext(), SecurityMgr.PREFS_SELECTED_SITE_KEY, siteID);
					final Bundle bndl = ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), R.anim.load_activity, 0).toBundle();
					ActivityCompat.startActivity(this, new Intent(getApplicationContext(), ManageComputerHome.class), bndl);
				}
			} else if ( webRspResult.getResultId() == WebResponseResult.EResult.ERROR ) {
				// The error id picks the dialog's OK code: errors needing logout use 1, error 70
				// uses 2 so OK refetches the site list, and error 64 skips the dialog and opens
				// AddTagDialog without existing tags. Any other error shows the server message
				// with code 0, which does nothing on OK.
				int nErrorId = webRspResult.getResult().getErrorId();
				int action = 0;
				if (DeepFreezeUtils.needLogout(nErrorId)) {
					action = 1;
				} else if ( nErrorId == 70 ) {
					DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_error), getResources().getString(R.string.err_current_site_not_available),
							2, this);
					return;
				} else if ( nErrorId == 64 ) {
					Intent intent = new Intent(getApplicationContext(), AddTagDialog.class);
					startActivityForResult(intent, 1);
					return;
				}
				DeepFreezeUtils.showMessageDialog(DeepFreezeUtils.getMessageTitle(webRspResult), DeepFreezeUtils.getMessageFromResult(getApplicationContext(), webRspResult), action, this);
			}
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}

	/**
	 * Body for /GetTagList: credentials from prefs, the unique id read fresh from DataManager, and
	 * EntityID cut from characters 33 to 64 of that id. The id needs at least 65 characters or
	 * substring throws, which postData catches and logs. All-hex input is regrouped 8-4-4-4-rest,
	 * e.g. 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef.
	 */
	private String getEntityParams() throws JSONException {
		JSONObject jsGroup = new JSONObject();
		jsGroup.accumulate("UserEmail",				SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_LOGIN_USERNAME_KEY, ""));
		jsGroup.accumulate("PasswordHash",			SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_LOGIN_PASSWORD_KEY, ""));
		String uniqueId = mDataManager.getData(4);
		String entityID = (uniqueId).substring(33, 65).replaceFirst("([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]+)"
				, "$1-$2-$3-$4-$5");
		jsGroup.accumulate("UniqueID",				uniqueId);
		jsGroup.accumulate("EntityID",				entityID);
		jsGroup.accumulate("EntityType",			0);

		return jsGroup.toString();
	}

	/**
	 * Body for /RegisterMobileAction and /ExecuteMobileAction: credentials, mUniqueId and
	 * mActionId. Only action 0 adds ActionData with one Tags entry per item, so lstTagItems must
	 * be non-null then and may be null for any other action.
	 */
	private String getEntityParams(ArrayList<ParcelableTagItem> lstTagItems) throws JSONException {
		JSONObject jsGroup = new JSONObject();
		jsGroup.accumulate("UserEmail",				SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_LOGIN_USERNAME_KEY, ""));
		jsGroup.accumulate("PasswordHash",			SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_LOGIN_PASSWORD_KEY, ""));
		jsGroup.accumulate("UniqueID",				mUniqueId);
		jsGroup.accumulate("ActionID",				mActionId);
		if ( mActionId == 0 ) {
			JSONArray arrayTags = new JSONArray();
			for (ParcelableTagItem tagItem : lstTagItems ) {
				JSONObject actionData = new JSONObject();
				actionData.accumulate("TagName",		tagItem.getTagItem().getTagName());
				actionData.accumulate("TagType",		tagItem.getTagItem().getTagType());
				actionData.accumulate("Status",			tagItem.getTagItem().getTagStatus());
				actionData.accumulate("TagId",			tagItem.getTagItem().getTagId());
				arrayTags.put(actionData);
			}
			JSONObject tagList = new JSONObject();
			tagList.accumulate("Tags",					arrayTags);
			jsGroup.accumulate("ActionData",			tagList);
		}

		return jsGroup.toString();
	}

	private void postData(ArrayList<ParcelableTagItem> lstTagItems) {
		// -1 means the unique id gave no action; nothing is sent and no dialog appears.
		if (mActionId == -1) { return; }
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		if (cd.IsConnectedtoInternet()) {
			try {
				// /GetTagList takes the no-argument body; every other path takes the action body
				// with the given tags.
				String entityParam = mPartialUrl.equalsIgnoreCase("/GetTagList") ? getEntityParams() : getEntityParams(lstTagItems);
				WebRequestParams params = DeepFreezeUtils.createWebRequestParam(SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_WEB_API_URL, ""),
						mPartialUrl, entityParam);
				AsyncWebRequest mTask = new AsyncWebRequest(this);
				// The listener is set before execute so the reply reaches onTaskCompleted.
				mTask.setOnTaskCompleteListener(this);
				mTask.execute(params);
			} catch (Exception e) {
				DeepFreezeLogger.LogE(TAG, e.getMessage());
			}
		} else {
			// Without a connection a failure dialog with code 0 is shown, and mActionId and
			// mPartialUrl stay as the click set them.
			DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_failed), 
					          getResources().getString(R.string.err_no_internet_connection), 
					          0,
					          this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code with RESULT_OK is handled here, and AddTagDialog is the only activity
		// started for a result in this class. A null or empty list sends nothing; otherwise the
		// chosen tags go to /ExecuteMobileAction as action 0.
		if ( resultCode == RESULT_OK ) {
			ArrayList<ParcelableTagItem> lstTags = data.getParcelableArrayListExtra("com.wellavan.deepfreezecloudconnector.TagList");
			if ( null != lstTags && lstTags.size() > 0 ) {
				mActionId = 0;
				mPartialUrl = "/ExecuteMobileAction";
				postData(lstTags);
			}
		}
	}

	/**
	 * Each line is its label followed by the value; minEms is the label length plus 8, so a
	 * 10-character label asks for at least 18 ems. The status line adds the status length instead,
	 * so getDFEStatus must return non-null here.
	 */
	private void updateComputerInfo(ComputerDetails computerDtls) {
		TextView tvComputer = (TextView) findViewById(R.id.txt_computer_name);
		if ( null != tvComputer ) {
			String inText = String.format("%s%s", getString(R.string.comp_name), computerDtls.getMachineName());
			tvComputer.setText(inText);
			tvComputer.setMinEms(getString(R.string.comp_name).length()+8);
		}
		TextView tvPolicyName = (TextView) findViewById(R.id.txt_policy);
		if ( null != tvPolicyName ) {
			String inText = String.format("%s%s", getString(R.string.comp_policy), computerDtls.getPolicyName());
			tvPolicyName.setText(inText);
			tvPolicyName.setMinEms(getString(R.string.comp_policy).length()+8);
		}
		TextView tvGroupName = (TextView) findViewById(R.id.txt_group);
		if ( null != tvGroupName ) {
			String inText = String.format("%s%s", getString(R.string.comp_group), computerDtls.getGroupName());
			tvGroupName.setText(inText);
			tvGroupName.setMinEms(getString(R.string.comp_group).length()+8);
		}
		TextView tvDFStatus = (TextView) findViewById(R.id.txt_status);
		if ( null != tvDFStatus ) {
			String inText = String.format("%s%s", getString(R.string.comp_status), computerDtls.getDFEStatus());
			tvDFStatus.setText(inText);
			tvDFStatus.setMinEms(getString(R.string.comp_status).length()+computerDtls.getDFEStatus().length());
		}
	}
}
