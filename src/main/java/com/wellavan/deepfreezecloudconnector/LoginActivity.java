/*
 * Runs the sign-in screen: it picks manual or automatic login, sends the credentials with an async
 * web request, and routes the returned site list to the right next screen. onCreate decides
 * between them. When the auto-login preference is set and stored site info exists, signIn runs at
 * once with the stored username and password hash; otherwise the user submits the form through
 * onLogin. The response arrives in onTaskCompleted, which saves the API URL and sorts the sites.
 * It then goes home, auto-selects a single site, opens a picker, or shows an error dialog. The
 * fields mbAutoLogin, mUsername, mPassword, mSelectedSiteId and mNewSiteList carry state between
 * these callbacks.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;
import com.wellavan.deepfreezecloudconnector.util.ConnectionDetector;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.NotificationSettingsManager;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequest;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequestListener;
import com.wellavan.deepfreezecloudconnector.webapi.WebRequestParams;
import com.wellavan.deepfreezecloudconnector.webapi.WebResponseResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements
				MessageDialogFragment.MessageDialogListener, AsyncWebRequestListener, ListPickerFragment.OnItemSelectedListener
{
	private static final String TAG="LoginActivity";
	/**
	 * Holds a hash, never plain text: either the stored value in auto-login mode or the sha1 of
	 * the typed password; it is saved to prefs after a successful response.
	 */
	private String mPassword;
	private String mUsername;
	/**
	 * Kept only when auto-login finds its stored site missing, so onDialogPositiveClick can save
	 * the list after the user dismisses the error.
	 */
	private ArrayList<WebResponseData> mNewSiteList;

	/**
	 * Set from prefs in onCreate and forced to false by onLogin; it decides whether signIn reads
	 * prefs or the form, and whether onTaskCompleted looks for the stored site.
	 */
	private boolean mbAutoLogin = false;
	/**
	 * Non-null only while the "site not available" dialog is pending; onDialogPositiveClick treats
	 * it as the signal to save and go home, then clears it.
	 */
	private String mSelectedSiteId = null;

    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		// No field is written to the bundle, so this activity's state is not carried across
		// recreation.
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Both extras are removed right after reading, so later reads of this same intent return
        // false.
        Boolean isLoggedOut = getIntent().getBooleanExtra("com.wellavan.deepfreezecloudconnector.logout",false);
        Boolean hideLogoutMsg = getIntent().getBooleanExtra("com.wellavan.deepfreezecloudconnector.hidelogoutmessage",false);
        getIntent().removeExtra("com.wellavan.deepfreezecloudconnector.logout");
        getIntent().removeExtra("com.wellavan.deepfreezecloudconnector.hidelogoutmessage");
        DeepFreezeUtils.ClearAllNotifications(getApplicationContext());
        new NotificationSettingsManager(getApplicationContext()).init();

        // A launch on top of an existing task finishes at once unless it came from a logout, which
        // must show this screen even when it is not the task root.
        if (!isTaskRoot() && !isLoggedOut) {
            finish();
            return;
        }
        // Window features must be requested before setContentView is called.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getIntent().getBooleanExtra("com.wellavan.deepfreezecloudconnector.stop",false))
        {
            finish();
        }
        else {
            setContentView(R.layout.login_main_layout);

			if (DeepFreezeUtils.isTabletDevice(getApplicationContext())) {
				TextView txt = (TextView) findViewById(R.id.forgot_password);
				if (txt != null) {
					// setTextAppearance also applies the style's text color, so the link color is
					// set again after it.
					txt.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
					txt.setTextColor(getResources().getColor(R.color.login_link_btns));
				}
				txt = (TextView) findViewById(R.id.sign_up);
				if (txt != null) {
					txt.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
					txt.setTextColor(getResources().getColor(R.color.login_link_btns));
				}
			}
			mbAutoLogin = SecurityMgr.getFromPrefsInt(getApplicationContext(), SecurityMgr.PREFS_AUTO_LOGIN, 0) == 1;
            SiteInfo loginSiteInfo = SecurityMgr.getFromPrefsSiteInfo(this.getApplicationContext());
            // Auto-login needs both the flag and stored site info; with the flag on but no site
            // info, the user is logged out instead.
            if (mbAutoLogin && loginSiteInfo != null) {
                this.signIn();
            }
            else if (mbAutoLogin) {
                DeepFreezeUtils.logOutUser(getApplicationContext());
            }
		}
        // This check also runs on the stop-extra path, after finish has been called.
        if (isLoggedOut && !hideLogoutMsg) {
            DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.ab_logout), getResources().getString(R.string.wrn_success), 0, this);
        }
	}

    private void signIn() {
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (cd.IsConnectedtoInternet()) {
            // The base request targets the API-URL endpoint; the site-list body and content type
            // are copied into it at step 135, and both objects go to execute.
            WebRequestParams webparams = new WebRequestParams("https://portal.example", "/Api/GetApiUrl");
            webparams.setWebMethod(WebRequestParams.WebMethod.GET);
            WebRequestParams params = null;

            // Prefs are read first; for a manual login both values are overwritten from the form.
            mUsername = SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_LOGIN_USERNAME_KEY, "");
            mPassword = SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_LOGIN_PASSWORD_KEY, "");

            try {
                if (!mbAutoLogin) {
                    mUsername = getEditTextData(R.id.txtUserName);
                    mPassword = SecurityMgr.sha1(getEditTextData(R.id.txtPassword));
                    params = getSignInNewUserParams(mUsername, mPassword);
                }
                else {
                    // In auto mode a body is built only if either stored value is longer than one
                    // character. With two empty strings, params stays null and the request runs
                    // with no entity data.
                    if (mUsername.length() > 1 || mPassword.length() > 1) {
                        params = getSignInNewUserParams(mUsername, mPassword);
                        this.setEditTextData(R.id.txtUserName, mUsername);
                        this.setEditTextData(R.id.txtPassword, "");
                    }
                }
                AsyncWebRequest webRequest = new AsyncWebRequest(this);
                webRequest.setOnTaskCompleteListener(this);
                if (params != null) {
                    webparams.setEntityData(params.getEntityData(), params.getContentType());
                }
                webRequest.execute(webparams, params);
            } catch (UnsupportedEncodingException | JSONException e) {
                DeepFreezeLogger.LogE(TAG, e.getMessage());
            }
        } else {
            DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_failed), getResources().getString(R.string.err_no_internet_connection), 0, this);
        }
    }


    /**
     * Returns an empty string when the view is missing, so callers can test length without a null
     * check.
     */
    private String getEditTextData(int resId) {
		EditText editTextinput = (EditText)findViewById(resId);
        if (editTextinput != null) {
            return editTextinput.getText().toString();
        }
        return "";
	}

    private void setEditTextData(int resId, String value) {
        EditText editTextinput = (EditText)findViewById(resId);
        if (editTextinput != null) {
            editTextinput.setText(value);
        }
    }

	public void onLogin(View view)
	{
        DeepFreezeUtils.skipOnClick(view);
		// Both the username and the password must be entered before signing in
		String username = getEditTextData(R.id.txtUserName);
		String password = getEditTextData(R.id.txtPassword);
        // Both fields must be non-empty. The username message wins when the username is empty; for
        // example, user "a" with an empty password gets err_enter_password.
        if ((username.length() > 0) && (password.length() > 0)) {
            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
            if (cd.IsConnectedtoInternet()) {
                // Forces manual mode so signIn takes the form values and hashes the typed
                // password.
                this.mbAutoLogin = false;
                signIn();
            } else {
                DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_failed), getResources().getString(R.string.err_no_internet_connection), 0, this);
            }
        }
        else {
            String message = getResources().getString(R.string.err_enter_password);
            if (username.length() <= 0)
                message = getResources().getString(R.string.err_enter_username);
			DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_error), message, 0, this);
        }
	}

    public void onSignUp(View view)
    {
        try {
            DeepFreezeUtils.skipOnClick(view);
            // The locale is the second path segment here; with locale "en" the path is
            // /Cloud/en/m/signup.
            String url = "https://portal.example" + String.format("/Cloud/%s/m/signup", DeepFreezeUtils.getSelectedLocale());
            Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intentWeb);
        } catch (Exception ex) {
            DeepFreezeLogger.LogE(TAG, ex.getMessage());
        }
    }

    public void onForgotPassword(View view)
    {
       try {
           DeepFreezeUtils.skipOnClick(view);
           // Unlike sign-up, the locale is the first path segment: host, then "/" and the locale,
           // then /Account/ForgotPassword.
           Intent intentWeb = new Intent( Intent.ACTION_VIEW,Uri.parse(String.format("%s/%s%s","https://portal.example",DeepFreezeUtils.getSelectedLocale(),"/Account/ForgotPassword")));
           startActivity(intentWeb);
       } catch (Exception ex) {
           DeepFreezeLogger.LogE(TAG, ex.getMessage());
       }
    }

    private WebRequestParams getSignInNewUserParams( String username, String password ) throws JSONException
    {
        // The empty first argument leaves the base address to the request that receives this
        // entity data.
        return DeepFreezeUtils.createWebRequestParam("", "/GetSiteList",createEntityData(username, password));
    }

    private String createEntityData(String username, String password ) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        // Each key is added only once to a fresh object, so accumulate stores plain values rather
        // than arrays.
        jsonObj.accumulate("UserEmail", username);
        jsonObj.accumulate("PasswordHash", password);
        jsonObj.accumulate("AppType", "DMC");
        jsonObj.accumulate("Version", BuildConfig.APP_VERSION);
        return jsonObj.toString();
    }

    /**
     * Before navigating, this asks MainService for device registration (code 1) and an alerts
     * count update (code 5).
     */
    private void startHomeActivity() {

        // Register the device to GCM services
        MainService.registerDeviceToGCM(getApplicationContext());
        MainService.updateAlertsCount(getApplicationContext());
        Intent intent;
        boolean scanOnLaunch = SecurityMgr.getFromPrefsInt(getApplicationContext(), SecurityMgr.PREFS_SCAN_ON_LAUNCH_KEY, 0) == 1;
        String shortcutAction = getShortcutAction();
        // Precedence: scan-on-launch pref or the scan shortcut opens the scanner; the alerts
        // shortcut opens alerts; anything else opens home. A null action simply fails
        // equalsIgnoreCase.
        if (scanOnLaunch || getString(R.string.app_shortcut_action_scan_qr_code).equalsIgnoreCase(shortcutAction)) {
            intent = new Intent(getApplicationContext(), QRCScannerActivity.class);
        } else {
            if( getString(R.string.app_shortcut_action_alerts).equalsIgnoreCase(shortcutAction)) {
                intent = new Intent(getApplicationContext(), AlertsActivity.class);
            } else {
                intent = new Intent(getApplicationContext(), ManageComputerHome.class);
                //Pass the received app shortcut action to the home activity
                if(!TextUtils.isEmpty(shortcutAction)) {
                    intent.putExtra("AppShortcutAction", shortcutAction);
                }
            }
        }
        startActivity(intent);
    }

    @Override
	public void onDialogCancelClick(int buttonId)
	{
	}

    @Override
       public void onDialogPositiveClick(int buttonId) {
        // Only the unavailable-site dialog sets mSelectedSiteId; other dialogs (errors, no
        // connection, logout) just clear the password field here.
        if (mSelectedSiteId != null) {
            SecurityMgr.saveToPrefsSiteInfos(this.getApplicationContext(), mNewSiteList);
            SecurityMgr.saveToPrefs(this.getApplicationContext(), SecurityMgr.PREFS_SELECTED_SITE_KEY, mSelectedSiteId);
            startHomeActivity();
        }
        mSelectedSiteId = null;
        this.setEditTextData(R.id.txtPassword, "");
       }

    @Override
	public void onTaskCompleted(WebResponseResult result)
	{
        try {
            // On error the prefs are left untouched; the user is logged out only when the error id
            // requires it, and the method stops after the dialog.
            if (result.getResultId() == WebResponseResult.EResult.ERROR) {
                if ( DeepFreezeUtils.needLogout(result.getResult().getErrorId())) {
                    DeepFreezeUtils.logOutUser(this.getApplicationContext());
                }
                DeepFreezeUtils.showMessageDialog(DeepFreezeUtils.getMessageTitle(result), DeepFreezeUtils.getMessageFromResult(getApplicationContext(), result), 0, this);
                return;
            }
            // The API URL is saved before the list is checked, even when the list is empty.
            SecurityMgr.saveToPrefs(this.getApplicationContext(), SecurityMgr.PREFS_WEB_API_URL, result.getWebApiUrl());
            ArrayList<WebResponseData> siteList = result.getWebResponseData();
            // A null or empty list ends processing silently, with no dialog.
            if (siteList != null && siteList.size() > 0) {
                // Sorting fixes the order used both by the picker and by the index-0 fallback.
                Collections.sort(siteList, new DeepFreezeUtils().new WebResponseDataComparator());
                String preferredSite = null;
                boolean valid = false;
                if (mbAutoLogin) {
                    SiteInfo loginSiteInfo = SecurityMgr.getFromPrefsSiteInfo(this.getApplicationContext());
                    // The loop stops at the first match with the stored site and records the last
                    // default site seen before that. For example, with [A(default), B] and stored
                    // site C, valid stays false and preferredSite is A.
                    for (int i = 0; i < siteList.size(); i++) {
                        SiteInfo siteInfo = (SiteInfo) siteList.get(i);
                        if (loginSiteInfo != null && loginSiteInfo.getSiteID().equalsIgnoreCase(siteInfo.getSiteID())) {
                            valid = true;
                            break;
                        }
                        if (siteInfo.isDefaultSite()) {
                            preferredSite = siteInfo.getSiteID();
                        }
                    }
                    if (preferredSite == null)
                        preferredSite = ((SiteInfo) siteList.get(0)).getSiteID();
                }
                // In this branch credentials and the auto-login flag are not saved again; the
                // preferred site and list wait for onDialogPositiveClick.
                if (mbAutoLogin && !valid) {
                    DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_error), getResources().getString(R.string.err_current_site_not_available), 0, this);
                    mSelectedSiteId = preferredSite;
                    mNewSiteList = siteList;
                } else {
                    ToggleButton toggleButton = (ToggleButton) findViewById(R.id.chk_save_credentials);
                    if (toggleButton != null)
                        SecurityMgr.saveToPrefsInt(this.getApplicationContext(), SecurityMgr.PREFS_AUTO_LOGIN, toggleButton.isChecked() ? 1 : 0);
                    SecurityMgr.saveToPrefs(this.getApplicationContext(), SecurityMgr.PREFS_LOGIN_USERNAME_KEY, mUsername);
                    SecurityMgr.saveToPrefs(this.getApplicationContext(), SecurityMgr.PREFS_LOGIN_PASSWORD_KEY, mPassword);
                    SecurityMgr.saveToPrefsSiteInfos(getApplicationContext(), siteList);

                    final String gcmToken = SecurityMgr.getFromPrefs(this.getApplicationContext(), SecurityMgr.GCM_TOKEN_KEY,"");

                    // The token is only submitted to the server when one has already been stored.
                    if( !TextUtils.isEmpty(gcmToken)){
                        //Submit the GCM token to the server
                        MainService.registerDeviceToOurServer(getApplicationContext());
                    }
                    // valid can only be true in auto-login mode; the previously selected site
                    // stays in prefs.
                    if (valid) {
                        startHomeActivity();
                    } else {
                        // A single site is selected without asking; with more than one, the
                        // picker's choice arrives in onItemSelected.
                        if (siteList.size() == 1) {
                            SiteInfo siteInfo = (SiteInfo) siteList.get(0);
                            if (siteInfo != null) {
                                SecurityMgr.saveToPrefs(this.getApplicationContext(), SecurityMgr.PREFS_SELECTED_SITE_KEY, siteInfo.getSiteID());
                                startHomeActivity();
                            }
                        } else {
                            ListPickerFragment siteFragment=new ListPickerFragment();
                            siteFragment.setItemListWithHeaderFooter(siteList,"","-");
                            showFragment(siteFragment);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            DeepFreezeLogger.LogE(TAG, ex.getMessage());
        }
	}

    private void showFragment(ListPickerFragment siteFragment) {
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        // Retaining the instance keeps the picker alive across configuration changes.
        siteFragment.setRetainInstance(true);
        siteFragment.show(fragTransaction,"SitePicker");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onItemSelected(WebResponseData item) {
        // The cast relies on the list entries being SiteInfo, as onTaskCompleted also assumes.
        SecurityMgr.saveToPrefs(this.getApplicationContext(), SecurityMgr.PREFS_SELECTED_SITE_KEY, ((SiteInfo)item).getSiteID());
        startHomeActivity();
    }

    /**
     * Get the action of the intent that started this activity, e.g. an app shortcut action.
     * @return the intent action
     */
    private String getShortcutAction()
    {
        // Returns null when the intent has no action; the empty string is only for a missing
        // intent. Callers handle both through equalsIgnoreCase and TextUtils.isEmpty.
        return getIntent() != null ? getIntent().getAction() : "";
    }
}
