/*
 * Runs background jobs through WorkManager. The static startSynchronization queues a one-shot
 * request carrying an action number, and startWork maps that number to a web call: registering or
 * unregistering the device, fetching the site list, or fetching unread alert counts. Each call
 * goes through AsyncWebRequest with this worker as listener. onTaskCompleted then stores results
 * in preferences, may chain an alert-count request, and completes the future that startWork
 * returned. The fields mFuture and bLogout are set per run and read again in the callback. Every
 * path completes with Result.success(), failures included.
 */
package com.wellavan.deepfreezecloudconnector.util;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.wellavan.deepfreezecloudconnector.BuildConfig;
import com.wellavan.deepfreezecloudconnector.LoginActivity;
import com.wellavan.deepfreezecloudconnector.R;
import com.wellavan.deepfreezecloudconnector.firebase.RegistrationIntentService;
import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequest;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequestListener;
import com.wellavan.deepfreezecloudconnector.webapi.WebRequestParams;
import com.wellavan.deepfreezecloudconnector.webapi.WebResponseResult;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncTaskHandler extends ListenableWorker implements AsyncWebRequestListener {

    public final static int ACTION_STARTGCMREGISTERSERVICE = 1;
    public final static int ACTION_SERVICE_RESTART = 2;
    public final static int ACTION_REGISTERDEVICE = 3;

    public final static int ACTION_UNREGISTERDEVICE = 4;
    public final static int ACTION_UPDATEALERTS = 5;
    /**
     * No constant has the value 6. Any number without a branch in handleSync, including -1 for a
     * missing extra, ends the work at once with success.
     */
    public final static int ACTION_UPDATESITES = 7;
    /**
     * True only during an unregister run; onTaskCompleted reads it to decide whether a
     * RegisterDevice reply ends in a logout.
     */
    private boolean bLogout = false;
    /**
     * Created anew in every startWork. Once it is set, further set calls on the SettableFuture
     * return false and change nothing.
     */
    private SettableFuture<Result> mFuture;

    private static final String TAG = "AsyncTaskHandler";

    public AsyncTaskHandler(Context context, WorkerParameters workerParameters)
    {
        super(context,workerParameters);
    }

    public static void startSynchronization(Context context, int actionName){
        startSynchronization(context, new Intent()
                .putExtra("ActionName", actionName));
    }

    public static void startSynchronization(Context context, Intent intent) {
        if (intent != null) {
            // A missing extra yields -1, which handleSync treats as a no-op.
            final int action = intent.getIntExtra("ActionName", -1);
            Data data = new Data.Builder().putInt("ActionName", action).build();
            Constraints constraints = null;
            // Both branches require a connected network; on API 24 and above the builder also sets
            // a content-trigger maximum delay of three seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                constraints = new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .setTriggerContentMaxDelay(3, TimeUnit.SECONDS)
                                .build();
            } else {
                constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            }
            // The work waits one second before running; if a retry is requested, it backs off
            // linearly in steps of 10 seconds.
            OneTimeWorkRequest mSyncWorkRequest =
                    new OneTimeWorkRequest.Builder(AsyncTaskHandler.class)
                            .addTag(TAG+action)//MUST (Data passing)
                            .setInputData(data)//MUST (Data passing)
                            .setInitialDelay(1, TimeUnit.SECONDS)
                            .setBackoffCriteria(
                                    BackoffPolicy.LINEAR,
                                    10,
                                    TimeUnit.SECONDS)
                            .setConstraints(constraints)
                            .build();

            WorkManager workManager = WorkManager.getInstance(context);
            // The unique name is per action, e.g. action 5 gives "AsyncTaskHandler5". APPEND
            // queues a new request behind any pending one with the same name, so runs of one
            // action are serial while different actions run independently.
            workManager.enqueueUniqueWork(
                    TAG+action, ExistingWorkPolicy.APPEND, mSyncWorkRequest);
        }
    }

    @Override
    public ListenableFuture<Result> startWork(){
        // Must exist before handleSync runs, because several branches complete it synchronously.
        mFuture = SettableFuture.create();
        int actionName = getInputData().getInt("ActionName", -1);
        handleSync(actionName);
        // The future is completed in onTaskCompleted once the web request finishes, or at once
        // when no request is sent.
        return mFuture;
    }

    private void handleSync(int actionName){
        // Reset on each run, so an earlier unregister run cannot mark this one as a logout.
        bLogout = false;
        if (actionName == ACTION_STARTGCMREGISTERSERVICE) {
            // No web request is sent here, so the work ends right after the call.
            RegistrationIntentService.register(getApplicationContext());
            mFuture.set(Result.success());
        } else if(actionName == ACTION_REGISTERDEVICE){
            // Promotes the worker to the foreground with notification id 1985 while the
            // registration request runs.
            setForegroundAsync(new ForegroundInfo(1985,
                    getForegroundNotification(actionName)));
            // App state 1: registered / foreground
            handleRegistrationToServer(1);
        } else if(actionName == ACTION_UNREGISTERDEVICE){
            bLogout = true;
            // App state 0: unregistered on logout
            handleRegistrationToServer(0);
        }else if(actionName == ACTION_UPDATEALERTS){
            handleGetUnreadAlertCounts();
        }else if(actionName == ACTION_UPDATESITES){
            handleUpdateSites();
        }else{
            // ACTION_SERVICE_RESTART sends no request
            mFuture.set(Result.success());
        }
    }

    private Notification getForegroundNotification(int actionName){
        return DeepFreezeUtils.getNotificationBuilder(getApplicationContext(),
                        "DeepFreezeAdministrator",
                        "Deep Freeze Administrator")
                        .setContentTitle(getApplicationContext().getString(R.string.app_name))
                        .setContentText("")
                        .setSmallIcon(R.drawable.ic_notification_silhouette)
                        // Set the Channel ID for Android O.
                        .setChannelId("DeepFreezeAdministrator")
                        .setColor(0x000E487D)
                        .build();
    }
    /**
     * Posts the saved credentials to the stored base URL plus "/GetSiteList". The reply reaches
     * onTaskCompleted, which saves the sites and chains an alert-count request. When offline, or
     * when building the request throws, nothing is sent and the work ends here with success.
     */
    private void handleUpdateSites(){
        Context context = getApplicationContext();
        ConnectionDetector cd = new ConnectionDetector(context);
        if(cd.IsConnectedtoInternet()){
            try{
                String username = SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_LOGIN_USERNAME_KEY, "");
                String pwd = SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_LOGIN_PASSWORD_KEY, "");
                JSONObject jsonPostData =   new JSONObject();
                jsonPostData.accumulate("UserEmail", username );
                jsonPostData.accumulate("PasswordHash", pwd );
                jsonPostData.accumulate("AppType", "DMC");
                jsonPostData.accumulate("Version", BuildConfig.APP_VERSION);
                String baseUrl = SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_WEB_API_URL, "");
                String api = "/GetSiteList";
                WebRequestParams webRequestParams = DeepFreezeUtils.createWebRequestParam(baseUrl, api, jsonPostData.toString());
                webRequestParams.setWebMethod(WebRequestParams.WebMethod.POST);
                AsyncWebRequest asyncWebRequest = new AsyncWebRequest(context);
                // Registering this worker as listener routes the reply into onTaskCompleted; the
                // future stays pending until then.
                asyncWebRequest.setOnTaskCompleteListener(this);
                asyncWebRequest.hideProgressBar();
                asyncWebRequest.execute(webRequestParams);
            }catch(Exception ex){
                DeepFreezeLogger.LogE(TAG, ex.getMessage());
                mFuture.set(Result.success());
            }
        }else{
            DeepFreezeLogger.LogE(TAG, context.getResources().getString(R.string.err_no_internet_connection));
            mFuture.set(Result.success());
        }
    }

    /**
     * Send the GCM registration token to our server for backend use.
     */
    private void handleRegistrationToServer(int appState) {
        Context context = getApplicationContext();
        ConnectionDetector cd = new ConnectionDetector(context);
        if(cd.IsConnectedtoInternet()){
            try{
                String username = SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_LOGIN_USERNAME_KEY, "");
                String pwd = SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_LOGIN_PASSWORD_KEY, "");
                String pushNotifToken = SecurityMgr.getFromPrefs(context, SecurityMgr.GCM_TOKEN_KEY, "");
                // The body adds the fixed OS value 1, the device id from Installation, the stored
                // token and appState, which is 1 when registering and 0 when unregistering.
                JSONObject jsonPostData =   new JSONObject();
                jsonPostData.accumulate("UserEmail", username );
                jsonPostData.accumulate("PasswordHash", pwd );
                jsonPostData.accumulate("AppType", "DMC");
                jsonPostData.accumulate("Version", BuildConfig.APP_VERSION);
                jsonPostData.accumulate("OS", 1);
                jsonPostData.accumulate("DeviceId", Installation.id(context));
                jsonPostData.accumulate("RegId", pushNotifToken);
                jsonPostData.accumulate("AppState", appState);

                String baseUrl = SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_WEB_API_URL, "");
                String api = "/RegisterDevice";
                WebRequestParams webRequestParams = DeepFreezeUtils.createWebRequestParam(baseUrl, api, jsonPostData.toString());
                webRequestParams.setWebMethod(WebRequestParams.WebMethod.POST);
                AsyncWebRequest asyncWebRequest = new AsyncWebRequest(context);
                asyncWebRequest.setOnTaskCompleteListener(this);
                asyncWebRequest.hideProgressBar();
                asyncWebRequest.execute(webRequestParams);

            }catch(Exception ex){
                DeepFreezeLogger.LogE(TAG, ex.getMessage());
                mFuture.set(Result.success());
                // On a failed build the sent-token flag is reset to 0 and the stored token is
                // emptied.
                SecurityMgr.saveToPrefsInt(context, SecurityMgr.SENT_TOKEN_TO_SERVER, 0);
                SecurityMgr.saveToPrefs(context, SecurityMgr.GCM_TOKEN_KEY, "");
            }
        }else{
            DeepFreezeLogger.LogE(TAG, context.getResources().getString(R.string.err_no_internet_connection));
            // Offline, nothing is sent and onTaskCompleted never runs, so an unregister run does
            // no logout in this run.
            mFuture.set(Result.success());
        }

    }

    /**
     * Posts the ids of all stored sites to "/GetUnreadAlertCounts", e.g. sites "a" and "b" give
     * "Sites": ["a","b"]. It needs both a stored site list and a connection; otherwise the work
     * ends at once. When it is called from onTaskCompleted, that callback completes the future
     * right after, so the later callback for this request cannot change the outcome.
     */
    private void handleGetUnreadAlertCounts(){
        Context context = getApplicationContext();
        ArrayList<SiteInfo> siteInfoList = SecurityMgr.getFromPrefsSiteInfos(context);
        ConnectionDetector cd = new ConnectionDetector(context);
        if(siteInfoList != null && cd.IsConnectedtoInternet()){
            try{
                String username = SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_LOGIN_USERNAME_KEY, "");
                String pwd = SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_LOGIN_PASSWORD_KEY, "");
                JSONArray sitesArray = new JSONArray();
                for(SiteInfo siteinfo:siteInfoList){
                    sitesArray.put(siteinfo.getSiteID());
                }
                JSONObject jsonPostData =   new JSONObject();
                jsonPostData.accumulate("UserEmail", username );
                jsonPostData.accumulate("PasswordHash", pwd );
                jsonPostData.accumulate("AppType", "DMC");
                jsonPostData.accumulate("Version", BuildConfig.APP_VERSION);
                jsonPostData.accumulate("Sites", sitesArray);

                String baseUrl = SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_WEB_API_URL, "");
                String api = "/GetUnreadAlertCounts";
                WebRequestParams webRequestParams = DeepFreezeUtils.createWebRequestParam(baseUrl, api, jsonPostData.toString());
                webRequestParams.setWebMethod(WebRequestParams.WebMethod.POST);
                AsyncWebRequest asyncWebRequest = new AsyncWebRequest(context);
                asyncWebRequest.setOnTaskCompleteListener(this);
                asyncWebRequest.hideProgressBar();
                asyncWebRequest.execute(webRequestParams);

            }catch(Exception ex){
                DeepFreezeLogger.LogE(TAG, ex.getMessage());
                mFuture.set(Result.success());
                // The same token-preference reset as in handleRegistrationToServer runs here when
                // building the request throws.
                SecurityMgr.saveToPrefsInt(context, SecurityMgr.SENT_TOKEN_TO_SERVER, 0);
                SecurityMgr.saveToPrefs(context, SecurityMgr.GCM_TOKEN_KEY, "");
            }
        }else{
            DeepFreezeLogger.LogE(TAG, context.getResources().getString(R.string.err_no_internet_connection));
            mFuture.set(Result.success());
        }
    }

    /**
     * Dispatches on the suffix of the request URL; one callback serves every request because each
     * handler registers this worker as listener.
     */
    @Override
    public void onTaskCompleted(WebResponseResult webResponseResult) {
        try {
            Context context = getApplicationContext();
            if(webResponseResult.getResultId() == WebResponseResult.EResult.OK){
                if(webResponseResult.getWebApiUrl().endsWith("/RegisterDevice")){
                    // An OK RegisterDevice reply sets the flag to 1 for registration and 0 for
                    // unregistration.
                    SecurityMgr.saveToPrefsInt(context, SecurityMgr.SENT_TOKEN_TO_SERVER, bLogout ? 0 : 1);
                    if(bLogout){
                        DeepFreezeUtils.logOutUser(context);
                        Intent intent = new Intent(context, LoginActivity.class);
                        // NEW_TASK is needed to start an activity from a non-activity context, and
                        // CLEAR_TASK removes screens left in that task. The extra marks the launch
                        // as a logout.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("com.wellavan.deepfreezecloudconnector.logout", true);
                        context.startActivity(intent);
                    }
                }else if(webResponseResult.getWebApiUrl().endsWith("/AlertAction")){
                    handleGetUnreadAlertCounts();
                }else if(webResponseResult.getWebApiUrl().endsWith("/GetSiteList")){
                    // The reply data is treated as a list of SiteInfo and sorted with the shared
                    // comparator before a site is chosen.
                    ArrayList<SiteInfo> siteInfoList =(ArrayList)webResponseResult.getWebResponseData();
                    Collections.sort(siteInfoList, new DeepFreezeUtils().new WebResponseDataComparator());
                    SiteInfo selectedSiteInfo = SecurityMgr.getFromPrefsSiteInfo(context);
                    boolean isselectedSiteInList = false;
                    String defaultSiteID = null;
                    // The loop stops at the saved selection; until then it remembers the last site
                    // marked as default. E.g. sorted [A, B (default), C] with saved selection X:
                    // there is no match, so B becomes the selection. With no default and no match,
                    // the first sorted site is used.
                    for(int i=0; i<siteInfoList.size(); i++){
                        SiteInfo siteinfo = siteInfoList.get(i);

                        if(selectedSiteInfo != null && selectedSiteInfo.getSiteID().equalsIgnoreCase(siteinfo.getSiteID())){
                            isselectedSiteInList = true;
                            break;
                        }else if(siteinfo.isDefaultSite()){
                            defaultSiteID = siteinfo.getSiteID();
                        }
                    }
                    if(defaultSiteID == null){
                        // An empty list makes get(0) throw. The outer catch logs it, so the sites
                        // are not saved and no alert request follows.
                        defaultSiteID = siteInfoList.get(0).getSiteID();
                    }
                    if(!isselectedSiteInList){
                        SecurityMgr.saveToPrefs(context, SecurityMgr.PREFS_SELECTED_SITE_KEY, defaultSiteID);
                    }
                    SecurityMgr.saveToPrefsSiteInfos(context, webResponseResult.getWebResponseData());
                    handleGetUnreadAlertCounts();
                } else {
                    // Any other OK reply, including GetUnreadAlertCounts, is announced with the
                    // local broadcast "notifaction.arrived" to receivers in this process.
                    Intent intent = new Intent("notifaction.arrived");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }else{
                // Failed replies from other URLs only complete the work; nothing is stored.
                if(webResponseResult.getWebApiUrl().endsWith("/RegisterDevice")){
                    SecurityMgr.saveToPrefsInt(context, SecurityMgr.SENT_TOKEN_TO_SERVER, 0);
                    // A failed unregister still logs the user out locally; a failed register
                    // clears the stored token instead.
                    if(bLogout){
                        DeepFreezeUtils.logOutUser(context);
                        //Bring the user to Login Screen
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("com.wellavan.deepfreezecloudconnector.logout", true);
                        context.startActivity(intent);
                    }else{
                        SecurityMgr.saveToPrefs(context, SecurityMgr.GCM_TOKEN_KEY, "");
                    }
                }
            }
        }catch(Exception exception){
            DeepFreezeLogger.LogE(TAG, exception.getMessage());
        }
        // Runs after every path, including the catch, so the work never stays pending once a reply
        // has arrived.
        mFuture.set(Result.success());
    }
}
