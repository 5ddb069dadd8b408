/*
 * Screen for the selected site that asks the web API to register an install or launch action. Each
 * button stores its action id in mActionID and calls postData, which builds a JSON body from
 * stored preferences and sends it asynchronously; the reply comes back to onTaskCompleted. A
 * success opens the install screen, goes back, or, for a site-list reply, saves the sites and
 * opens the computer management screen. Failures show a dialog whose id decides what
 * onDialogPositiveClick does: 1 logs out, 2 refreshes the site list.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;
import com.wellavan.deepfreezecloudconnector.util.ConnectionDetector;
import com.wellavan.deepfreezecloudconnector.util.DataManager;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequest;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequestListener;
import com.wellavan.deepfreezecloudconnector.webapi.WebRequestParams;
import com.wellavan.deepfreezecloudconnector.webapi.WebResponseResult;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallOptionsActivity extends ActionBarBaseActivity implements MessageDialogFragment.MessageDialogListener,
                                                                             AsyncWebRequestListener {

    private static final String TAG = "InstallOptionsActivity";
	/**
	 * Shared singleton, read here only for the UniqueID field of the request body.
	 */
	private DataManager mDataManager = DataManager.getInstance();
    /**
     * Action sent to the server: 1 for install, 2 for launch, -1 until a button is pressed;
     * onTaskCompleted also reads it to choose where to go after success.
     */
    private Integer mActionID = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_options_layout);
		setActionBarTitle(getWindow().getContext(), R.string.ab_title_manage_ur_comp);
		centerAlignTitle();
		updateBackButton();

        SiteInfo mSelectedSite = SecurityMgr.getFromPrefsSiteInfo(getApplicationContext());

        TextView tvInstallOptions = (TextView) findViewById(R.id.btn_install);

        if (tvInstallOptions != null) {
            // The install option is hidden for sites of type DFStd.
            if (mSelectedSite.getSiteType() == SiteInfo.ESiteType.DFStd) {
                tvInstallOptions.setVisibility(View.GONE);
            }
        }

        TextView tvSiteName = (TextView) findViewById(R.id.tvSelectedSite);
        if (tvSiteName != null) {
            tvSiteName.setText(String.format("%s %s", getResources()
                    .getString(R.string.lbl_site), mSelectedSite.getSiteName()));
        }

    }

    /**
     * Builds the request body from the stored login username and password preferences, the
     * UniqueID value, the current mActionID and the stored site id, so mActionID must be set
     * before this runs. accumulate on a new key acts like put, giving one value per key.
     */
    private String getEntityParams() throws JSONException {
        JSONObject entity = new JSONObject();
        entity.accumulate("UserEmail", SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_LOGIN_USERNAME_KEY, ""));
        entity.accumulate("PasswordHash", SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_LOGIN_PASSWORD_KEY, ""));
        entity.accumulate("UniqueID", mDataManager.getData(4));
        entity.accumulate("ActionID", mActionID.toString());
		entity.accumulate("SiteID", SecurityMgr.getFromPrefsSiteInfo(getApplicationContext()).getSiteID());
        return entity.toString();
    }

    /**************************************************************************
     *
     * @Description: Click event for Install button
     * @param view
     */
    public void onInstall(View view) {
		DeepFreezeUtils.skipOnClick(view);
        // The id must be stored before postData, since getEntityParams reads it when building the
        // body.
        mActionID = 1;
        postData();
    }

    /**************************************************************************
     *
     * @Description: Click event for Launch button
     * @param view
     */
    public void onLaunch(View view) {
		DeepFreezeUtils.skipOnClick(view);
        mActionID = 2;
        postData();
    }

    private void postData() {
        boolean isNetworkConnected = (new ConnectionDetector(getApplicationContext())).IsConnectedtoInternet();

        // Without a connection no request is made; the dialog uses id 0, which
        // onDialogPositiveClick ignores.
        if (isNetworkConnected) {
            try {
                // Posts to the stored web API base URL with the RegisterMobileAction path; this
                // activity receives the result through onTaskCompleted.
                WebRequestParams params = DeepFreezeUtils.createWebRequestParam(SecurityMgr.getFromPrefs(getApplicationContext(),
                        SecurityMgr.PREFS_WEB_API_URL, ""), "/RegisterMobileAction", getEntityParams());
                AsyncWebRequest asyncWebRequest = new AsyncWebRequest(this);
                asyncWebRequest.setOnTaskCompleteListener(this);
                asyncWebRequest.execute(params);
            } catch (JSONException err) {
                DeepFreezeLogger.LogE(TAG, err.getMessage());
            }
        }
        else {
            DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_failed), getResources().getString(R.string.err_no_internet_connection), 0, this);
        }
    }

    /**************************************************************************
     *
     * @Description: Callback when user clicks OK button to dismiss a messagedialog
     * @param dialogID
     */
    @Override
    public void onDialogPositiveClick(int dialogID) {
        // Dialog ids come from onTaskCompleted: 1 after an error that needs logout, 2 after error
        // 70.
        switch (dialogID) {
            case 1:
                DeepFreezeUtils.performLogOut(this);
                break;

            case 2:
                // Refreshes the site list with this activity as listener; a false return is
                // reported as no internet connection.
                if (!DeepFreezeUtils.updateSiteList(this, TAG, this)) {
                    DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_failed), getResources().getString(R.string.err_no_internet_connection), 0, this);
                }
                break;
        }
    }
    /**************************************************************************
     *
     * @Description: Callback when user clicks Cancel button to dismiss a messagedialog
     * @param dialogID
     */
    @Override
    public void onDialogCancelClick(int dialogID) {

    }

    @Override
    public void onTaskCompleted(WebResponseResult webResponseResult) {
        try {
            if (webResponseResult.getResultId() == WebResponseResult.EResult.OK) {
                // A web API URL ending in "/" means the response carries the site list
                if (webResponseResult.getWebApiUrl().trim().endsWith("/")) {
					ArrayList<WebResponseData> sitelist = webResponseResult.getWebResponseData();
					// Sites are sorted before the default is looked up and before saving, so the
					// stored list keeps that order.
					Collections.sort(sitelist, (new DeepFreezeUtils()).new WebResponseDataComparator());
                    // The first default site in sorted order becomes the selected site; if none is
                    // marked default, null is saved.
                    String selectedSiteID = null;
					for (int i = 0; i < sitelist.size(); i++){
						SiteInfo s = ((SiteInfo)sitelist.get(i));
						if (s.isDefaultSite()) {
							selectedSiteID = s.getSiteID();
							break;
						}
					}
                    SecurityMgr.saveToPrefsSiteInfos(getApplicationContext(), sitelist);
                    SecurityMgr.saveToPrefs(getApplicationContext(), SecurityMgr.PREFS_SELECTED_SITE_KEY, selectedSiteID);
                    // Open the computer management screen with the refreshed site list
                    Bundle options = ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), R.anim.load_activity, 0).toBundle();
                    ActivityCompat.startActivity(this, new Intent(getApplicationContext(), ManageComputerHome.class), options);
                } else {
                    // Install clears the task and starts the agent install screen as its new root;
                    // launch, or any other id, just goes back.
                    if (mActionID == 1) {
                        Intent installIntent = new Intent(getApplicationContext(), InstallDFAgentActivity.class);
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(installIntent);
                    } else {
                        onBackPressed();
                    }
                }
            } else {
                // Dialog id is chosen from the error: 1 when the error calls for logout, 2 for
                // error 70, otherwise 0, which the positive-click handler ignores.
                int dialogType = 0;

                if (DeepFreezeUtils.needLogout(webResponseResult.getResult().getErrorId())) {
                    dialogType = 1;
                } else if (webResponseResult.getResult().getErrorId() == 70) {
                    dialogType = 2;
                    DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_error), getResources().getString(R.string.err_current_site_not_available), dialogType, this);
                    return;
                }
                DeepFreezeUtils.showMessageDialog(DeepFreezeUtils.getMessageTitle(webResponseResult)
                        , DeepFreezeUtils.getMessageFromResult(getApplicationContext(), webResponseResult)
                        , dialogType, this);
            }

        } catch (Exception e) {
            // Any exception while handling the result is logged and not rethrown, so the screen
            // stays as it was.
            DeepFreezeLogger.LogE(TAG, e.getMessage());
        }
    }

	/**
	 * Returns true without inflating anything, so this screen adds no action bar items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
