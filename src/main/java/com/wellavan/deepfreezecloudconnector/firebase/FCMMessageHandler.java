/*
 * Receives Firebase Cloud Messaging data messages and turns them into local notifications through
 * DeepFreezeUtils.startNotification. A notification is raised only when the payload has an ID, a
 * Message and a MeantFor, and site info is stored in preferences. The MeantFor site name then
 * decides whether MainService refreshes only the alert count or the whole site list. Token
 * refreshes are passed to RegistrationIntentService.
 */
package com.wellavan.deepfreezecloudconnector.firebase;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.wellavan.deepfreezecloudconnector.MainService;
import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

public class FCMMessageHandler extends FirebaseMessagingService {

    private static final String TAG = "FCMMessageHandler";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // The stamp is in seconds since the epoch, taken when the message arrives rather than from
        // the payload.
        int id = -1;String message = null,messageMeantfor = null;long messageStamp = System.currentTimeMillis()/1000;
        try {
            Map<String, String> data = remoteMessage.getData();
            if (data.size() > 0) {
                message = data.containsKey("Message")?data.get("Message"):null;
                // A non-numeric ID throws NumberFormatException. The catch below logs it, and no
                // notification is shown.
                id = data.containsKey("ID")?Integer.parseInt(data.get("ID")):-1;
                messageMeantfor = data.containsKey("MeantFor")?data.get("MeantFor"):null;
            }

            SiteInfo loSiteInfo = SecurityMgr.getFromPrefsSiteInfo(getApplicationContext());
            // A stored SiteInfo is required, so messages that arrive before any site info is saved
            // are dropped.
            if(id != -1 && !TextUtils.isEmpty(message) && !TextUtils.isEmpty(messageMeantfor) &&
                    loSiteInfo != null)
                sendNotifications(getApplicationContext(), id, message, messageMeantfor, messageStamp);

        } catch (Exception e){
            DeepFreezeLogger.LogE(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void sendNotifications(final Context context, final int id,
                                   final String message, final String messageMeantFor,
                                   final long messageStamp){

        DeepFreezeUtils.startNotification(context, id, message, messageMeantFor, messageStamp);

        // The second '|'-separated field names the site; a known site only needs its alert count refreshed
        boolean loSiteNotFound = true;
        if (!TextUtils.isEmpty(messageMeantFor)) {
            // split takes a regex, and a bare "|" would split between every character. Quoting it
            // makes "x|SiteA|y" give "SiteA" at index 1.
            String[] arr = messageMeantFor.split(Pattern.quote("|"));
            if(arr.length >= 2){
                String loSiteName = arr[1];
                ArrayList<SiteInfo> loSiteInfos = SecurityMgr.getFromPrefsSiteInfos(getApplicationContext());
                for (SiteInfo loSite : loSiteInfos) {
                    // The match is exact and case-sensitive; a payload with fewer than two fields,
                    // or a name that matches no saved site, falls through to a full site list
                    // refresh.
                    if (loSite.getSiteName().equals(loSiteName)) {
                        loSiteNotFound = false;
                        MainService.updateAlertsCount(context);
                        break;
                    }
                }
            }
        }
        if(loSiteNotFound) {
            MainService.updateSiteList(context);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DeepFreezeLogger.LogE("DMA", "onNewToken");
        // Enqueues registration with the new token, so the worker uses it without asking Firebase
        // again.
        RegistrationIntentService.register(getApplicationContext(), token);
    }
}
