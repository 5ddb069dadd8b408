/*
 * Registers this device's Firebase messaging token with the server as WorkManager work that runs
 * only with a network connection. register enqueues a unique "RegIntentService" work request,
 * optionally carrying the token. startWork uses that token directly or asks Firebase for one, then
 * stores it, reports it to the server via MainService and subscribes to the topics. The shared
 * mFuture is what WorkManager waits on, so every path must set it exactly once.
 */
package com.wellavan.deepfreezecloudconnector.firebase;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.wellavan.deepfreezecloudconnector.MainService;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class RegistrationIntentService extends ListenableWorker {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    private SettableFuture<Result> mFuture = null;

    public RegistrationIntentService(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    public static void register(Context applicationContext){
        // The empty token makes startWork fetch the current token from Firebase.
        register(applicationContext, "");
    }

    public static void register(Context context, String token){
        DeepFreezeLogger.LogE("DMA", "##### Going to register device");
        Data inputData = (new Data.Builder()).putString("FCMToken", token).build();
        Constraints constraints = (new Constraints.Builder()).setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest oneTimeWorkRequest = (new OneTimeWorkRequest.Builder(RegistrationIntentService.class))
                .setInputData(inputData).setConstraints(constraints).build();

        WorkManager workManager = WorkManager.getInstance(context);
        // With APPEND_OR_REPLACE, a new request runs after any registration already queued. If
        // that chain has failed or been cancelled, the new request replaces it instead.
        workManager.enqueueUniqueWork("RegIntentService",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                oneTimeWorkRequest);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {

        try {
            // Created on each run. It is completed synchronously by updateToken, or later by the
            // Firebase callback in queryTokenAndUpdate.
            mFuture = SettableFuture.create();
            Data inputData = getInputData();
            String token = null;
            if (inputData != null && inputData.getString("FCMToken") != null) {
                token = inputData.getString("FCMToken");
                DeepFreezeLogger.LogE("FCMToken", "Token received in input data");
            }
            if(TextUtils.isEmpty(token)){
                queryTokenAndUpdate(getApplicationContext());
            } else {
                updateToken(getApplicationContext(), token);
            }

        } catch (IOException e) {
            // Only updateToken declares IOException. If it throws, the work ends with that
            // exception instead of a result.
            mFuture.setException(e);
        }
        return mFuture;
    }

    private void queryTokenAndUpdate(final Context appContext) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(getBackgroundExecutor(), new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        String token = null;
                        try {
                            if (task.isSuccessful() && task.getResult() != null) {
                                token = task.getResult();
                                updateToken(appContext, token);
                            }
                            if (TextUtils.isEmpty(token)) {
                                // No token: this work fails, and has ended before another attempt is enqueued
                                mFuture.set(Result.failure());
                                // None sent before either: schedule another registration attempt
                                if (SecurityMgr.getFromPrefsInt(appContext,
                                        SecurityMgr.SENT_TOKEN_TO_SERVER, 0) != 1) {
                                    // Waits five seconds, then enqueues a fresh request with an
                                    // empty token. Because this work has already failed, the
                                    // append-or-replace policy lets the new request start a new
                                    // chain, and it queries Firebase again.
                                    Thread.sleep(5000);
                                    register(getApplicationContext());
                                }
                            }
                        }catch (Exception e){
                            DeepFreezeLogger.LogE("DMA", "queryTokenAndUpdate", e);
                            if(!TextUtils.isEmpty(token)) {
                                // If the failure happened after a token arrived, the token is
                                // saved anyway so it is not lost.
                                SecurityMgr.saveToPrefs(appContext,
                                        SecurityMgr.GCM_TOKEN_KEY,
                                        token);
                            }
                            mFuture.setException(e);
                        }
                    }
                });
    }

    private void updateToken(Context appContext, String token) throws IOException {
        DeepFreezeLogger.LogE("DMA", "Going to store RegID");
        // The token is stored even when empty. Server registration and topic subscription run only
        // for a non-empty token, yet the work still ends in success.
        SecurityMgr.saveToPrefs(appContext, SecurityMgr.GCM_TOKEN_KEY, token);
        if(!TextUtils.isEmpty(token)) {
            // Token is stored in preferences; register this device with the server
            sendRegistrationTokenToServer();
            // Subscribe to topic channels
            subscribeTopics();
        }
        mFuture.set(Result.success());
    }

    private void sendRegistrationTokenToServer() {
        MainService.registerDeviceToOurServer(getApplicationContext());
    }

    /**
     * Subscribes to each topic in TOPICS.
     */
    private void subscribeTopics() throws IOException {
        for (String topic : TOPICS) {
            // Subscribes to every topic in TOPICS (currently just "global").
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

}
