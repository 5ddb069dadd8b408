/*
 * Shows the slide-out settings panel: the signed-in user's name and email, the currently selected
 * site, a collapsible list of the other sites, and the app version. Site data lives in preferences
 * through SecurityMgr. The adapter rebuilds its rows from those preferences, while getNewSiteList
 * fetches fresh sites through AsyncWebRequest, and onTaskCompleted sorts and saves them, picks a
 * fallback selection and calls reloadSites. The expanded or collapsed state is held by the hosting
 * SliderBaseActivity, and updateScrollView, posted 50 ms after each adapter refresh, sizes the
 * list to match it. A local broadcast with action "notifaction.arrived" also refreshes the adapter
 * so alert counts redraw.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.util.CameraUtils;
import com.wellavan.deepfreezecloudconnector.util.ConnectionDetector;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.DisplayUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequest;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequestListener;
import com.wellavan.deepfreezecloudconnector.webapi.WebRequestParams;
import com.wellavan.deepfreezecloudconnector.webapi.WebResponseResult;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment implements AsyncWebRequestListener, MessageDialogFragment.MessageDialogListener {
    /**
     * Created in onCreateView only once the list view is found; reloadSites does nothing while it
     * is still null.
     */
    private SiteListAdapter         mAdapter;
    /**
     * Application context taken in onCreateView; used for preferences, connectivity checks and
     * registering the local broadcast receiver.
     */
    private Context                 mContext;
    /**
     * Host activity, cast in onCreateView; it owns the site-expanded flag and the navigation
     * methods this fragment calls back into.
     */
    private SliderBaseActivity      mActivity;
    private ListView                mListView;

    public static final String TAG = "SettingsFragment";

    /**
     * Inflated layout; the adapter and the click handlers look up header views in it, so it must
     * be assigned before the adapter is built.
     */
    private View rootView;

    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent notificationIntent) {
            // The action is matched ignoring case; a null intent, a null action or any other
            // action is ignored.
            if ((notificationIntent != null) &&  (notificationIntent.getAction() != null) && notificationIntent.getAction().equalsIgnoreCase("notifaction.arrived")) {
                // Rebuilds the rows from stored preferences and redraws them, so getView re-reads
                // each site's alert count.
                mAdapter.updateSiteList();
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        if (rootView != null) {
            mContext                = getActivity().getApplicationContext();
            mActivity               = (SliderBaseActivity)getActivity();

            IntentFilter notificationFilter = new IntentFilter("notifaction.arrived");
            // Registered with the application context each time the view is created, so updates
            // arrive while the panel is hidden too; unregistered when the view is destroyed.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mNotificationReceiver, notificationFilter);

            //Setup UserName, Email
            SiteInfo selectedSite = SecurityMgr.getFromPrefsSiteInfo(mContext);
            // A missing stored site gives two empty names, so the result is a single space; a site
            // with only a first name gives that name followed by a space.
            String userName = String.format("%s %s", (selectedSite != null ? selectedSite.getFirstName() : ""), (selectedSite != null ? selectedSite.getLastName() : "") );
            // The stored "__USERNAME__" value is shown as the email and is also what
            // getNewSiteList sends as UserEmail; empty if nothing is stored.
            String userEmail = SecurityMgr.getFromPrefs(mActivity.getApplicationContext(), SecurityMgr.PREFS_LOGIN_USERNAME_KEY, "");

            TextView   txtUserEmail = rootView.findViewById(R.id.txtEmail);
            if (txtUserEmail != null)
                txtUserEmail.setText(userEmail);

            TextView   txtUserName = rootView.findViewById(R.id.txtUserName);
            if (txtUserName != null) {
                txtUserName.setText(userName);
                txtUserName.requestFocus();
            }


            // The launching intent may carry SiteExpanded, which SliderBaseActivity adds when
            // opening another screen, so the new screen keeps the list open or closed as before; a
            // missing key reads as false.
            Bundle extras = mActivity.getIntent().getExtras();
            if (extras != null) {
                boolean bSiteExpanded = extras.getBoolean("SiteExpanded");
                mActivity.setSiteExpanded(bSiteExpanded);
            }

            //List view containing sites
            mListView = rootView.findViewById(R.id.lvSiteSelector);
            if (mListView != null) {
                // The constructor calls updateSiteList, which uses rootView and mListView, so both
                // must already be assigned at this point.
                mAdapter = new SiteListAdapter();
                mListView.setAdapter(mAdapter);

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the adapter list, which excludes the current site;
                        // if the lookup fails getSiteId returns an empty string, and that is
                        // stored as the selection.
                        SecurityMgr.saveToPrefs(mContext, SecurityMgr.PREFS_SELECTED_SITE_KEY, mAdapter.getSiteId(position));

                        // Fetches the site list again after the switch; onTaskCompleted then
                        // checks that the new selection exists in the returned list.
                        getNewSiteList();

                        // The flag tells ManageComputerHome the site changed; alert filtering is
                        // cleared there, and onComputersClicked either opens that screen or
                        // refreshes it in place.
                        mActivity.bSiteChanged = true;
                        if (mActivity.getClass() == ManageComputerHome.class)
                            ((ManageComputerHome) mActivity).mFilterByAlerts = false;
                        mActivity.onComputersClicked(view);
                    }
                });
            }

            TextView versionView = rootView.findViewById(R.id.app_version);
            if (versionView != null) {
                try {
                    PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                    // Shows versionName prefixed with "V "; if the package lookup fails the field
                    // keeps the text from the layout.
                    versionView.setText("V " + pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    //Ignore none existent package
                }
            }

            //Get new site list on site click
            RelativeLayout layoutCurrentSite = rootView.findViewById(R.id.selectedSite);
            if (layoutCurrentSite != null) {
                layoutCurrentSite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Three cases: a hidden chevron (at most one site) collapses and fetches a
                        // fresh list; an expanded list collapses and only redraws from
                        // preferences; a collapsed list expands and fetches so the opened list is
                        // current.
                        ImageView imgShowHideChevron = rootView.findViewById(R.id.imgShowMoreLess);
                        if (imgShowHideChevron.getVisibility() == View.GONE) {
                            mActivity.setSiteExpanded(false);
                            getNewSiteList();
                        }
                        else if (mActivity.siteExpanded()) {
                            mActivity.setSiteExpanded(false);
                            reloadSites();
                        }
                        else {
                            mActivity.setSiteExpanded(true);
                            getNewSiteList();
                        }
                    }
                });
            }

            //Hide camera based options
            if (!CameraUtils.hasCameraSupport(mContext)) {
                RelativeLayout layoutScanQRCode = rootView.findViewById(R.id.layoutScanQRCode);
                if (layoutScanQRCode != null)
                    layoutScanQRCode.setVisibility(View.GONE);
            }
        }

        // If inflation returned null, none of the setup above has run and null is returned.
        return rootView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mNotificationReceiver);
        super.onDestroyView();
    }

    /**
     * Returns true once the request has started, and false when offline (after showing a dialog)
     * or when building the JSON body fails. Both request params go to one AsyncWebRequest whose
     * completion is reported to onTaskCompleted.
     */
    public boolean getNewSiteList() {
        if (new ConnectionDetector(mContext).IsConnectedtoInternet()) {
            WebRequestParams locUrlWebRequestParam = new WebRequestParams("https://service.example", "/Api/GetApiUrl");
            locUrlWebRequestParam.setWebMethod(WebRequestParams.WebMethod.GET);
            try {
                // Credentials come from stored preferences and default to empty strings;
                // createEntityData sends them as UserEmail and PasswordHash.
                String userName = SecurityMgr.getFromPrefs(mContext, SecurityMgr.PREFS_LOGIN_USERNAME_KEY, "");
                String password = SecurityMgr.getFromPrefs(mContext, SecurityMgr.PREFS_LOGIN_PASSWORD_KEY, "");

                WebRequestParams siteListWebRequestParam = DeepFreezeUtils.createWebRequestParam("", "/GetSiteList", createEntityData(userName, password));
                AsyncWebRequest asyncWebRequest = new AsyncWebRequest(mActivity);
                asyncWebRequest.setOnTaskCompleteListener(this);

                //Set entity data
                if (siteListWebRequestParam != null)
                    locUrlWebRequestParam.setEntityData(siteListWebRequestParam.getEntityData(), siteListWebRequestParam.getContentType());

                //Execute web request
                asyncWebRequest.execute(locUrlWebRequestParam, siteListWebRequestParam);
                return true;
            } catch (JSONException e) {
                DeepFreezeLogger.LogE(TAG, e.getMessage());
            }
        }
        else {
            // Action type 0 means closing the dialog triggers nothing further.
            showMessageDialog(getResources().getString(R.string.lbl_failed), getResources().getString(R.string.err_no_internet_connection), 0);
        }

        return false;
    }

    /**
     * Builds a flat JSON body. accumulate on a new object acts like put here because each key is
     * added once; AppType and Version are fixed values.
     */
    private String createEntityData(String userName, String password) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.accumulate("UserEmail", userName);
        jsonObject.accumulate("PasswordHash", password);
        jsonObject.accumulate("AppType", "DMC");
        jsonObject.accumulate("Version", BuildConfig.APP_VERSION);

        return jsonObject.toString();
    }

    @Override
    public void onTaskCompleted(WebResponseResult webResponseResult) {
        // On error, the message is shown, and action type 1 is used when needLogout reports so,
        // which makes onDialogPositiveClick log the user out.
        if (webResponseResult.getResultId() == WebResponseResult.EResult.ERROR) {
            String errorMessage = DeepFreezeUtils.getMessageFromResult(mContext, webResponseResult);
            int nActionType = DeepFreezeUtils.needLogout(webResponseResult.getResult().getErrorId()) ? 1 : 0;

            showMessageDialog(getResources().getString(R.string.lbl_failed), errorMessage, nActionType);
        }
        else  {
            // Raw list of SiteInfo; a null or empty list changes nothing, so the stored sites and
            // selection stay as they were.
            ArrayList siteList = webResponseResult.getWebResponseData();
            if ((siteList != null) && (siteList.size() > 0)) {
                Collections.sort(siteList, new DeepFreezeUtils().new WebResponseDataComparator());

                SiteInfo selectedSiteInfo = SecurityMgr.getFromPrefsSiteInfo(mContext);
                boolean prefSiteFound = false;
                String defaultSiteId = null;

                // Scans the sorted list for the stored selection and stops at the first match;
                // until then it keeps the last default site seen. Example: sorted A(default), B, C
                // with B stored stops at B with defaultSiteId A, which goes unused because the
                // selection was found.
                for(int i=0; i<siteList.size(); i++) {
                    SiteInfo site = (SiteInfo) siteList.get(i);

                    if ((selectedSiteInfo != null) && selectedSiteInfo.getSiteID().equalsIgnoreCase(site.getSiteID())) {
                        prefSiteFound = true;
                        break;
                    }
                    else if (site.isDefaultSite())
                        defaultSiteId = site.getSiteID();
                }

                // With no default site before the stop point, the first site in sorted order
                // becomes the fallback.
                if (defaultSiteId == null)
                    defaultSiteId = ((SiteInfo) siteList.get(0)).getSiteID();

                // The full list is saved before the selection changes, so the adapter and the
                // navigation below read the new data.
                SecurityMgr.saveToPrefsSiteInfos(mContext, siteList);

                // If the stored site is gone, the user is told only while the panel is open; the
                // fallback site is then selected and the computers screen opened.
                if (!prefSiteFound) {
                    if (mActivity.settingViewIsVisble())
                        showMessageDialog(getResources().getString(R.string.lbl_error), getResources().getString(R.string.err_current_site_not_available), 0);
                    SecurityMgr.saveToPrefs(mContext, SecurityMgr.PREFS_SELECTED_SITE_KEY, defaultSiteId);
                    mActivity.onComputersClicked(null);
                }

                MainService.updateAlertsCount(mContext);
                // Redraws the panel from the preferences just saved.
                reloadSites();
            }
        }
    }

    /**
     * A null or empty message shows nothing. The dialog reports back through this fragment's
     * listener methods with the action type passed in; every dialog uses the lbl_error string as
     * its tag.
     */
    private void showMessageDialog(String title, String message, int nActionType) {
        if ((message != null) && (message.length() > 0)) {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            MessageDialogFragment newFragment = MessageDialogFragment.newInstance(title, message, nActionType, false, this);
            newFragment.show(ft, getResources().getString(R.string.lbl_error));
        }
    }

    /**
     * Redraws only from stored preferences without any network call; does nothing if the adapter
     * hasn't been created yet.
     */
    public void reloadSites() {
        if (mAdapter != null) {
            mAdapter.updateSiteList();
            mAdapter.notifyDataSetChanged();
        }
    }

    void updateScrollView() {
        // Returns early when there are no sites besides the current one, leaving list visibility
        // as updateSiteList set it.
        if (mActivity == null || mAdapter == null || mAdapter.getCount() < 1)
            return;

        // Found through the activity's window rather than rootView; the arrow points up while
        // expanded and down while collapsed.
        ImageView imgShowHideChevron = mActivity.findViewById(R.id.imgShowMoreLess);
        if (imgShowHideChevron != null)
            imgShowHideChevron.setImageResource(mActivity.siteExpanded() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

        if (mActivity.siteExpanded() == false) {
            mListView.setVisibility(View.GONE);
        }
        else {
            ViewGroup.LayoutParams params = mListView.getLayoutParams();
            int totalHeight = 0;

            // Row 0 is measured with unspecified specs and every row is assumed to
            // be that tall. Example: 3 rows of 120 px with 2 px dividers give 120*3 + 2*2 = 364.
            View item = mAdapter.getView(0, null, mListView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight   = item.getMeasuredHeight() * mAdapter.getCount() + mListView.getDividerHeight() * (mAdapter.getCount() - 1);
            params.height = totalHeight;

            RelativeLayout tvComputers = rootView.findViewById(R.id.tvComputers);
            RelativeLayout layoutFeedback = rootView.findViewById(R.id.layoutFeedback);
            LinearLayout llPrFooter = rootView.findViewById(R.id.llPrFooter);
            Point aPoint = DisplayUtils.getScreenResolution(mContext);
            // Space used by the rest of the panel: from the computers row top to the feedback row
            // bottom, plus the footer height, the list's top offset and a 10 px margin.
            float fStaticHeight = (layoutFeedback.getBottom() - tvComputers.getTop()) + llPrFooter.getMeasuredHeight() + mListView.getTop() + 10;

            // Caps the list at the screen height left over; e.g. a 1920 px screen with 1500 px of
            // static content caps a 600 px list at 420.
            if ((aPoint.y - fStaticHeight) < params.height)
                params.height = (int) (aPoint.y - fStaticHeight);

            mListView.setLayoutParams(params);
            rootView.requestLayout();
        }
    }

    @Override
    public void onDialogPositiveClick(int nActionType) {
        // Action type 1 (set for errors that need a logout) logs out on the positive button; other
        // types do nothing.
        if (nActionType == 1) {
            DeepFreezeUtils.performLogOut(mActivity);
        }
    }

    @Override
    public void onDialogCancelClick(int nActionType) {

    }

    /**
     * Backs the list of sites other than the current one; rows come from stored preferences, never
     * straight from a web response.
     */
    private class SiteListAdapter extends BaseAdapter {
        ArrayList<SiteInfo> mSiteList = new ArrayList<>();

        //Constructor
        SiteListAdapter() {
            updateSiteList();
        }

        /**
         * Any failure, including an out-of-range position, yields an empty string instead of
         * throwing.
         */
        String getSiteId(int nPosition) {
            try {
                SiteInfo selectedSite = (SiteInfo)getItem(nPosition);
                return selectedSite.getSiteID();
            }
            catch(Exception e) {
                return "";
            }
        }

        /**
         * Also updates the header: the selected site's name, and the site icon and chevron, shown
         * only when more than one site is stored; the list is visible only when expanded and there
         * are several sites. Ends by posting updateScrollView 50 ms later on a Handler bound to
         * the calling thread's looper.
         */
        void updateSiteList() {
            SiteInfo currentSite = SecurityMgr.getFromPrefsSiteInfo(mContext);
            // Copied into a new list so removing the current site leaves the list returned by
            // SecurityMgr untouched.
            ArrayList<SiteInfo> sites = new ArrayList<>(SecurityMgr.getFromPrefsSiteInfos(mContext));

            TextView txtSelectedSiteName = rootView.findViewById(R.id.txtSelectedSiteName);
            ImageView imgSiteSelected = rootView.findViewById(R.id.imgSiteSelected);
            ImageView imgShowHideChevron = rootView.findViewById(R.id.imgShowMoreLess);

            txtSelectedSiteName.setText(currentSite != null ? currentSite.getSiteName() : "");

            //Show chevron if site count is more than 1 site
            imgSiteSelected.setVisibility((sites.size() > 1) ? View.VISIBLE : View.GONE);
            imgShowHideChevron.setVisibility((sites.size() > 1) ? View.VISIBLE : View.GONE);
            mListView.setVisibility((mActivity.siteExpanded() && sites.size() > 1) ? View.VISIBLE : View.GONE);

            //Remove current site from the list
            for(int i=0; i<sites.size(); i++) {
                SiteInfo site = sites.get(i);

                // Ids match ignoring case; with no current site, every id is compared against an
                // empty string.
                if (site.getSiteID().equalsIgnoreCase(currentSite != null ? currentSite.getSiteID() : "")) {
                    sites.remove(i);
                }
            }

            // Clearing and refilling keeps the same list object that getCount, getItem and getView
            // read.
            mSiteList.clear();
            mSiteList.addAll(sites);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateScrollView();
                }
            }, 50);
        }

        @Override
        public int getCount() {
            return mSiteList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSiteList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated only when convertView is null.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.switch_site_layout, parent, false);
            }

            SiteInfo info = mSiteList.get(position);

            TextView txtName = convertView.findViewById(R.id.txtSiteName);
            if (txtName != null) {
                txtName.setText(info.getSiteName());

                //Set Alert notification
                View llNotification = convertView.findViewById(R.id.llNotification);
                String notification = SecurityMgr.getAlertCount(mContext, info.getSiteID());
                // A null alert count hides the badge; any other string is shown as it is.
                if (notification == null)
                    llNotification.setVisibility(View.GONE);
                else {
                    llNotification.setVisibility(View.VISIBLE);
                    TextView tvNotificationCount = convertView.findViewById(R.id.tvNotification);
                    tvNotificationCount.setText(notification);
                }
            }

            // The row's tag holds its SiteInfo.
            convertView.setTag(info);
            return convertView;
        }
    }
}
