/*
 * Shows the current site's alerts in a swipeable list that can be filtered to all, unread or
 * reviewed alerts, and lets the user mark alerts read or reviewed, delete them, or jump to the
 * workstations behind an alert. Each list load sends a /GetAlerts request whose body carries the
 * stored credentials, the site, a row range and the filter. Alert changes go out through
 * alertAction calls, and this activity handles their /AlertAction results. Both kinds of result
 * come back to onTaskCompleted, which tells them apart by URL suffix. An /AlertAction success
 * triggers a reload. The adapter draws rows straight from mAlertList, which holds either AlertInfo
 * rows or a single DummyWebResponseData placeholder that carries a warning text.
 */
package com.wellavan.deepfreezecloudconnector;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.deepfreezecloudconnector.parser.AlertInfo;
import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;
import com.wellavan.deepfreezecloudconnector.util.ConnectionDetector;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.view.AlertListView;
import com.wellavan.deepfreezecloudconnector.view.AlertListView.Action;
import com.wellavan.deepfreezecloudconnector.view.AlertRadioGroup;
import com.wellavan.deepfreezecloudconnector.view.CListView;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequest;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequestListener;
import com.wellavan.deepfreezecloudconnector.webapi.WebRequestParams;
import com.wellavan.deepfreezecloudconnector.webapi.WebResponseResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Acts as the list's pull-to-refresh listener, the web request completion listener, the dialog
 * button listener and the row gesture listener, so every user action and server reply arrives
 * through this class.
 */
public class AlertsActivity extends SliderBaseActivity implements CListView.OnRefreshListListener,
        AsyncWebRequestListener, MessageDialogFragment.MessageDialogListener, AlertListView.AlertItemListener {
    private static final String TAG = "AlertsActivity";

    private AlertRadioGroup mrgAlertType = null;
    private TextView mAlertAction = null;
    private AlertListView mAlertsListView;
    /**
     * The adapter has no list of its own and reads the mAlertList field on every call, so
     * replacing or changing that field shows up only after notifyDataSetChanged.
     */
    private AlertListAdapter mAdapter = new AlertListAdapter();
    private ArrayList<WebResponseData> mAlertList = new ArrayList<WebResponseData>();
    /**
     * At most one of these is true at a time; they block a second pull-to-refresh until
     * onTaskCompleted or the offline branch of getNewAlertList clears them, and mRefreshBottom
     * also widens the requested range.
     */
    private boolean mRefreshTop = false;
    private boolean mRefreshBottom = false;
    /**
     * Holds the id passed with action 2 once the delete dialog is confirmed; -1 is used when every
     * reviewed alert is to be deleted.
     */
    private long deleteAlertId = 0;

    /**
     * Static, so the last loaded site id is shared by all instances and outlives a single
     * activity; onNewIntent compares against it to skip reloading the same site.
     */
    private static String mCurrentSiteId = "";
    /**
     * Set only when an unread alert is tapped, so that the /AlertAction completion for it opens
     * the workstation view and is then cleared.
     */
    private AlertInfo currentAlert = null;

    /**
     * Sent as AlertType in each request: 0 for all, 1 for unread, 2 for reviewed, following the
     * radio button handler below.
     */
    private int alertType = 0;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.alerts_layout);
            setActionBarTitle(getWindow().getContext(), R.string.ab_title_alerts);

            // Clears every posted notification on entry, since opening the list puts its alerts in
            // view.
            DeepFreezeUtils.ClearAllNotifications(getWindow().getContext());
            mAlertAction = (TextView) findViewById(R.id.alertAction);

            mrgAlertType = (AlertRadioGroup) findViewById(R.id.rgAlertType);
            mrgAlertType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Resets the action label first so that only the reviewed filter ends with the
                    // delete label; onAlertActionClicked later picks its action by comparing
                    // against this text.
                    mAlertAction.setText(R.string.lbl_mark_all_reviewed);
                    switch (checkedId) {
                        case R.id.rbAllAlerts:
                            alertType = 0;
                            break;
                        case R.id.rbUnreadAlerts:
                            alertType = 1;
                            break;
                        case R.id.rbReviewedAlerts:
                            alertType = 2;
                            mAlertAction.setText(R.string.lbl_delete_all_reviewed);
                            break;
                        default:
                            alertType = 0;
                            break;
                    }
                    // Each filter change reloads from the server with the visible progress bar,
                    // because filtering is done by the request's AlertType rather than locally.
                    getNewAlertList(false, null);
                }
            });

            mAlertsListView = (AlertListView) findViewById(R.id.lvAlerts);
            if (mAlertsListView != null) {
                mAlertsListView.setAdapter(mAdapter);
                mAlertsListView.setItemsCanFocus(false);

                mAlertsListView.setRefreshListener(this);
                mAlertsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                mAlertsListView.setHeaderDividersEnabled(false);
                mAlertsListView.setFooterDividersEnabled(false);

                mAlertsListView.setItemListener(this);
            }

            // The first load runs after the adapter and listeners are attached, so the completion
            // handler can update the list safely.
            getNewAlertList(false, null);

        }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any refresh flags left set, so that a refresh cut short before onTaskCompleted
        // does not block pull-to-refresh for good.
        mRefreshBottom = false;
        mRefreshTop = false;
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent (intent);
        SiteInfo s = SecurityMgr.getFromPrefsSiteInfo(getApplicationContext());
        // Reloads only when the stored site differs from the one last loaded, and passes it in so
        // getNewAlertList does not have to read preferences again.
        if ((s != null) && (!s.getSiteID().equalsIgnoreCase(mCurrentSiteId)))
            getNewAlertList(false, s);
        return;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.wellavan.deepfreezecloudconnector.view.CListView.OnRefreshListListener
	 * #onRefreshTop()
	 */
    @Override
    public void onRefreshTop() {
        // The guard lets only one top or bottom refresh run at a time; further pulls are ignored
        // until the request completes.
        if (!mRefreshTop && !mRefreshBottom) {
            if (mAlertsListView != null) {
                mAlertsListView.showTopAnimation(true);
            }
            mRefreshTop = true;
            getNewAlertList(true, null);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.wellavan.deepfreezecloudconnector.view.CListView.OnRefreshListListener
     * #onRefreshBottom()
     */
    @Override
    public void onRefreshBottom() {
        if (!mRefreshTop && !mRefreshBottom) {
            if (mAlertsListView != null) {
                mAlertsListView.showBottomAnimation(true);
            }
            mRefreshBottom = true;
            getNewAlertList(true, null);
        }
    }

    protected void getNewAlertList(boolean hideBarProgress, SiteInfo s) {
        // Offline devices skip the request entirely and get a placeholder row plus an error dialog
        // instead.
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (cd.IsConnectedtoInternet()) {
            try {

                if (s == null)
                    s = SecurityMgr.getFromPrefsSiteInfo(getApplicationContext());

                // With no stored site there is nothing to query, so the method returns quietly and
                // leaves the list and refresh flags as they are.
                if( s == null )
                  return;

                mCurrentSiteId = s.getSiteID();

                String uid = SecurityMgr.getFromPrefs(getApplicationContext( ),SecurityMgr.PREFS_LOGIN_USERNAME_KEY,"");
                String pwd = SecurityMgr.getFromPrefs(getApplicationContext(),SecurityMgr.PREFS_LOGIN_PASSWORD_KEY,"");

                JSONObject jsonObj = new JSONObject();
                // A bottom refresh asks for one row beyond what is already loaded, so that the
                // range rounding below moves up to the next page of 100.
                int size = mRefreshBottom ? mAlertList.size() + 1 : mAlertList.size();
                // Worked values: 0 to 10 rows gives 10; 11 gives 100; 100 gives 100, but a bottom
                // refresh at 100 gives 101 and so 200; 150 gives 200.
                if (size <= 10) {
                    size = 10;
                } else {
                    size = 100 * (int) Math.ceil((double) size / 100);
                }

                jsonObj.accumulate("UserEmail", uid);
                jsonObj.accumulate("PasswordHash", pwd);
                jsonObj.accumulate("AppType", "DMC");
                jsonObj.accumulate("Version", BuildConfig.APP_VERSION);
                jsonObj.accumulate("SiteID", s.getSiteID());
                // The server receives the range as text such as "0 - 100", and it always starts at
                // row 0, so each load replaces the whole list rather than appending to it.
                jsonObj.accumulate("Range", String.format(Locale.getDefault(), "0 - %d", size));
                jsonObj.accumulate("AlertType", alertType);

                String webApiUrl = SecurityMgr.getFromPrefs(getApplicationContext(),SecurityMgr.PREFS_WEB_API_URL,"");
                WebRequestParams requestParams = DeepFreezeUtils.createWebRequestParam(webApiUrl, "/GetAlerts", jsonObj.toString());
                AsyncWebRequest task = new AsyncWebRequest(this);
                task.setOnTaskCompleteListener(this);
                // Pull-to-refresh requests pass true because the list shows its own top or bottom
                // animation instead of the progress bar.
                if (hideBarProgress){
                    task.hideProgressBar();
                }
                task.execute(requestParams);
            } catch (Exception e) {
                DeepFreezeLogger.LogE(TAG, e.getMessage());
            }
        } else {
            // The offline path must clear the flags and animations itself because onTaskCompleted
            // never runs for a request that was not sent.
            mRefreshBottom = false;
            mRefreshTop = false;
            if (mAlertsListView != null) {
                mAlertsListView.showTopAnimation(false);
                mAlertsListView.showBottomAnimation(false);
            }

            // The placeholder row holds the warning text; the adapter detects it by class and
            // draws it centred with no swipe menus.
            mAlertList.clear();
            mAlertAction.setVisibility(View.INVISIBLE);
            mAlertList.add((new DeepFreezeUtils()).new DummyWebResponseData(getNoAlertWarningMessage()));

            mAdapter.notifyDataSetChanged();
            // Dialog data 0 is not handled in onDialogPositiveClick, so confirming this dialog
            // only dismisses it.
            DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_failed), getResources().getString(R.string.err_no_internet_connection), 0, this);
        }
    }

    String getNoAlertWarningMessage()
    {
        String msg = this.getResources().getString(R.string.wrn_no_alerts_to_review);
        int checkedId = mrgAlertType.getCheckedRadioButtonId();
        // The reviewed filter gets its own empty-list text; the all and unread filters share the
        // default warning.
        if( checkedId == R.id.rbReviewedAlerts )
          msg = this.getResources().getString(R.string.wrn_no_reviewed_alerts);
        return msg;
    }

    @Override
    public synchronized void onTaskCompleted(WebResponseResult result) {
        // Runs for every completed request, success or failure, so the refresh state is always
        // released here.
        mRefreshBottom = false;
        mRefreshTop = false;
        if (mAlertsListView != null) {
            mAlertsListView.showTopAnimation(false);
            mAlertsListView.showBottomAnimation(false);
        }

        if (result.getResultId() == WebResponseResult.EResult.OK) {
            // A successful alert action changes server state, so the list is fetched again to show
            // it.
            if (result.getWebApiUrl().endsWith("/AlertAction")) {
                getNewAlertList(false, null);
            }

            if (result.getWebApiUrl().endsWith("/GetAlerts")) {
                // The list reference is replaced by the response data rather than merged, in line
                // with each request always starting at row 0.
                mAlertList = result.getWebResponseData();
                boolean bReviewedAlertRemains = SecurityMgr.getReviewedAlertsRemains(this, mCurrentSiteId);
                int checkedId = mrgAlertType.getCheckedRadioButtonId();
                // The bulk action label stays hidden under the all filter unless the stored flag
                // for this site says reviewed alerts remain; the unread and reviewed filters
                // always show it.
                if( checkedId == R.id.rbAllAlerts && !bReviewedAlertRemains )
                  mAlertAction.setVisibility(View.INVISIBLE);
                else
                  mAlertAction.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }
        }
        updateNotificationCount();
        showHomeNavigationIcon();

        // When the action came from tapping an unread alert, navigation to its workstations takes
        // over and the error dialog handling below is skipped.
        if (result.getWebApiUrl().endsWith("/AlertAction")) {
            if (currentAlert != null) {
                filterWorkstationsByAlert(currentAlert);
                currentAlert = null;
                return;
            }
        }

        int dialogAction;
        int errid=0;
        if (result.getResultId() == WebResponseResult.EResult.ERROR) {
            errid = result.getResult().getErrorId();
            // Dialog data 1 makes a positive click in onDialogPositiveClick log the user out.
            if (DeepFreezeUtils.needLogout(errid)) {
                dialogAction = 1;
            } else {
                dialogAction = 0;
                // Error id 112 is handled by showing the empty-list placeholder with no dialog.
                if( errid == 112 )
                {
                  mAlertList = new ArrayList<WebResponseData>();
                  mAlertList.add((new DeepFreezeUtils()).new DummyWebResponseData(getNoAlertWarningMessage()));
                  mAlertAction.setVisibility(View.INVISIBLE);
                  mAdapter.notifyDataSetChanged();
                  return;
                }
            }
            // Errors that reach this point, whether they need logout or not, are reported in a
            // dialog whose title and text come from the result.
            DeepFreezeUtils.showMessageDialog(DeepFreezeUtils.getMessageTitle(result), DeepFreezeUtils.getMessageFromResult(
                    getApplicationContext(), result), dialogAction, this);
        }
    }

    /**
     * Adapter for list items in alert list
     */
    private class AlertListAdapter extends BaseAdapter {
        @Override
        public int getCount( ) {
            return mAlertList.size();
        }

        @Override
      public long getItemId(int i) {
            return i;
        }

        @Override
      public Object getItem(int i) {
            return mAlertList.get(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View ret = view;

            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                ret = layoutInflater.inflate(R.layout.alert_notif_item, viewGroup, false);
            }

            TextView alertTitle = (TextView) ret.findViewById(R.id.tvAlertTitle);
            TextView alertMessage = (TextView) ret.findViewById(R.id.tvAlertMessage);
            TextView alertTime = (TextView) ret.findViewById(R.id.tvAlertTime);

            // Rows are told apart by runtime class: a DummyWebResponseData placeholder gets a
            // plain centred message, and every other row is cast to AlertInfo.
            Class<?> cls = mAlertList.get(i).getClass();
            if (cls == DeepFreezeUtils.DummyWebResponseData.class) {
                alertTitle.setSingleLine(false);
                alertTitle.setText(mAlertList.get(0).toString());
                alertTitle.setTextColor(getResources().getColor(R.color.txt_color_black));
                alertTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                alertMessage.setText("");
                alertTime.setVisibility(View.GONE);

                alertTitle.setTypeface(Typeface.DEFAULT);
                alertTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                LinearLayout lmenu = (LinearLayout) ret.findViewById(R.id.btnReview);
                LinearLayout rmenu = (LinearLayout) ret.findViewById(R.id.btnDelete);
                RelativeLayout mainLayout = (RelativeLayout) ret.findViewById(R.id.llAlert);

                lmenu.setVisibility(View.GONE);
                rmenu.setVisibility(View.GONE);
                // Recycled views may still be shifted by an earlier swipe, so the placeholder
                // resets the content position and hides both menus.
                mainLayout.setX(0);
            } else {
                final AlertInfo alert = (AlertInfo) mAlertList.get(i);
                alertTitle.setText(alert.getProductName());
                // Alerts not yet reviewed are drawn in bold across title, message and time.
                alertTitle.setTypeface(alert.isReviewedAlert() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
                alertTitle.setGravity(Gravity.NO_GRAVITY);

                int color = AlertsActivity.this.getResources().getColor(R.color.alertWksName);
                // The colour resource value is put into the font tag as a decimal integer, and any
                // <a> tags in the description are turned into the same coloured font span before
                // Html.fromHtml renders it.
                String message = String.format(Locale.getDefault(), "%s: <font color=\"%d\">%s</font>",
                    alert.getDescription(), color, alert.getWorkstationName());

                alertMessage.setText(Html.fromHtml(message.replace("<a>",
                        String.format(Locale.getDefault(), "<font color=\"%d\">", color))
                    .replace("</a>", "</font>")));

                alertMessage.setTypeface(alert.isReviewedAlert() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

                alertTime.setText(GetAlertTime(alert.getLogTime()));
                alertTime.setVisibility(View.VISIBLE);
                alertTime.setTypeface(alert.isReviewedAlert() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

                LinearLayout lmenu = (LinearLayout) ret.findViewById(R.id.btnReview);
                LinearLayout rmenu = (LinearLayout) ret.findViewById(R.id.btnDelete);
                RelativeLayout mainLayout = (RelativeLayout) ret.findViewById(R.id.llAlert);

                // The review flag wins over the delete flag; the content slides right by
                // alert_review_width to reveal the review button, or left by the same width to
                // reveal delete.
                if (alert.isShowReview()) {
                    lmenu.setVisibility(View.VISIBLE);
                    rmenu.setVisibility(View.GONE);
                    mainLayout.setX(AlertsActivity.this.getResources().getDimension(R.dimen.alert_review_width));
                } else if (alert.isShowDelete()) {
                    lmenu.setVisibility(View.GONE);
                    rmenu.setVisibility(View.VISIBLE);
                    mainLayout.setX(0 - AlertsActivity.this.getResources().getDimension(R.dimen.alert_review_width));
                } else {
                    lmenu.setVisibility(View.GONE);
                    rmenu.setVisibility(View.GONE);
                    mainLayout.setX(0);
                }
                ret.requestLayout();
            }

            // The row's data is stored as the view tag, presumably for the list view's gesture
            // handling.
            ret.setTag(mAlertList.get(i));
            return ret;
        }

        @SuppressLint("SimpleDateFormat")
        String GetAlertTime(String time) {
            String alertTime = "";
            try {
                // Log times are parsed as zone-less ISO timestamps read in UTC, for example
                // "2020-01-02T03:04:05".
                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                        Locale.getDefault());
                originalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The parsed moment is placed in a calendar in the device zone, so the day
                // comparisons below use local dates.
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                cal.setTime(originalFormat.parse(time));

                Calendar now = Calendar.getInstance();
                Calendar yesterday = (Calendar) now.clone();
                yesterday.add(Calendar.DAY_OF_YEAR, -1);
                // Today shows only the time, yesterday uses the localized yesterday text with the
                // time filled in, and older dates add day, month and two-digit year.
                if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                        && now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
                    alertTime = DateFormat.format("hh:mm aa", cal).toString();
                } else if (yesterday.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                        && yesterday.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
                    alertTime = AlertsActivity.this.getResources().getString(R.string.yesterday,
                            DateFormat.format("hh:mm aa", cal).toString());
                } else {
                    alertTime = DateFormat.format("dd-MMM-yy, hh:mm aa", cal).toString();
                }
            } catch (ParseException e) {
                // A timestamp that cannot be parsed leaves the row's time empty rather than
                // failing the row.
                e.printStackTrace();
            }

            return alertTime;
        }
    }

    /*************************************************
     * Handle user actions on alerts listview
     ************************************************/

    @Override
    public void onDialogPositiveClick(int data) {
        // The data value identifies which dialog was confirmed: 1 comes from errors that need
        // logout, and 9001 comes from both delete confirmations.
        switch (data) {
            case 1: // Logout
                DeepFreezeUtils.performLogOut(this);
                break;
            case 9001: // Delete alert confirmation
                // Action 2 with the remembered id deletes one alert, or every reviewed alert when
                // the id is -1; the result arrives in onTaskCompleted and triggers a reload.
                DeepFreezeUtils.alertAction(getApplicationContext(), 2, deleteAlertId, this);
                break;
        }
    }

    @Override
    public void onDialogCancelClick(int data) {
    }

    // Maps an alert's product code to the workstation product filter flag
    public static int getProductFilterFromProductCode(String prodCode)
    {
                // Each known product code maps to a single bit flag, and some pairs of codes share
                // one flag; unknown codes fall through to -1.
                switch(prodCode) {
                    case "WSE":
                        return 0x2;
                    case "AEE":
                        return 0x4;
                    case "SUC":
                        return 0x8;
                    case "AVB":
                    case "AVE":
                        return 0x10;
                    case "PSE":
                        return 0x20;
                    case "DFE":
                    case "DFM":
                        return 0x80;
                  }
                return -1;
    }

    void filterWorkstationsByAlert(AlertInfo a) {
        Intent intent = new Intent(getApplicationContext(), ManageComputerHome.class);
        // Passes the product name, its filter flag and the alert id to ManageComputerHome so it
        // can narrow its list to this alert.
        intent.putExtra("Product", a.getProductName());
        intent.putExtra("ProductFilter", getProductFilterFromProductCode(a.getProductCode()));
        intent.putExtra("AlertId", a.getId());
        try {
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // extras sent are always the current alert's.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            // If the pending intent was cancelled before it could be sent, the activity is started
            // directly so the navigation still happens.
            startActivity(intent);
        }
    }

    @Override
    public void OnItemClick(View v, int position, Action action) {
        // Gestures on the placeholder row are ignored, since it has no alert behind it.
        if ((mAlertList.get(position)).getClass() == DeepFreezeUtils.DummyWebResponseData.class)
            return;

        AlertInfo selectedAlert = (AlertInfo) mAlertList.get(position);
        // Rows are matched by alert id; every other row has both menus closed, so only the touched
        // row can show a swipe menu.
        for (WebResponseData w : mAlertList) {
            AlertInfo a = (AlertInfo) w;
            if (a.getId() == selectedAlert.getId()) {
                // A left-to-right swipe first closes an open delete menu, and otherwise opens the
                // review menu, but only for alerts not yet reviewed.
                if (action == Action.LR) {
                    if (a.isShowDelete()) {
                        a.setShowDelete(false);
                    } else if (!a.isReviewedAlert()) {
                        a.setShowReview(true);
                    }
                }
                // A right-to-left swipe first closes an open review menu, and otherwise opens the
                // delete menu, which is offered even for reviewed alerts.
                if (action == Action.RL) {
                    if (a.isShowReview()) {
                        a.setShowReview(false);
                    } else {
                        a.setShowDelete(true);
                    }
                }
            } else {
                a.setShowDelete(false);
                a.setShowReview(false);
            }
        }

        mAdapter.notifyDataSetChanged();

        // A plain tap acts only when no menu is open on that row, so a tap on a revealed row does
        // not also navigate.
        if (action == Action.None) {
            if (!selectedAlert.isShowReview() && !selectedAlert.isShowDelete()) {
                if (!selectedAlert.isReadAlert()) {
                    // An unread alert is first sent action 0 and remembered, and the navigation
                    // happens in onTaskCompleted once that request finishes; already read alerts
                    // navigate at once.
                    currentAlert = selectedAlert;
                    DeepFreezeUtils.alertAction(getApplicationContext(), 0, selectedAlert.getId(), this);
                } else
                    filterWorkstationsByAlert(selectedAlert);
            }
        }
    }

    @Override
    public void OnReviewClick(View v, int position) {
        // Action 1 with the row's alert id is the same action code that the mark-all path sends
        // with id -1.
        AlertInfo a = (AlertInfo) mAdapter.getItem(position);
        DeepFreezeUtils.alertAction(getApplicationContext(), 1, a.getId(), this);
    }

    @Override
    public void OnDeleteClick(View v, int position) {
        AlertInfo a = (AlertInfo) mAdapter.getItem(position);
        // The id is stored rather than acted on, because the delete request is sent only from
        // onDialogPositiveClick after confirmation.
        deleteAlertId = a.getId();
        DeepFreezeUtils.showMessageDialog(getString(R.string.lbl_delete_alertTitle),
                getString(R.string.lbl_delete_alert_confirmation), 9001, true, this);
    }

    /**
     * The bulk action is ignored when the list holds only the placeholder, since there are no
     * alerts to act on.
     */
    public void onAlertActionClicked(View v) {
        // check before posting alert action
        if ((mAlertList.size() == 1)
                && (mAlertList.get(0).getClass() == DeepFreezeUtils.DummyWebResponseData.class)) {
            return;
        }

        // The choice follows the label text set by the filter handler: the mark-all label sends
        // action 1 for id -1, and the delete label asks for confirmation first.
        if (mAlertAction.getText().equals(getResources().getString(R.string.lbl_mark_all_reviewed))) {
            DeepFreezeUtils.alertAction(getApplicationContext(), 1, -1, AlertsActivity.this);
        } else {
            // Setting -1 before the dialog makes the confirmed action 2 apply to all reviewed
            // alerts rather than to one alert.
            deleteAlertId = -1;
            DeepFreezeUtils.showMessageDialog(getString(R.string.lbl_delete_alertTitle),
                    getString(R.string.lbl_delete_all_alert_confirmation), 9001, true,
                    this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returns true without adding items, so the menu is shown but stays empty.
        return true;
    }
}
