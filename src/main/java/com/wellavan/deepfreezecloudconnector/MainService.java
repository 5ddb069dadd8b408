/*
 * Provides static entry points that start this service with an integer action code and hand the
 * same intent to AsyncTaskHandler.startSynchronization; code 3 skips the service and goes straight
 * to the handler. The service itself does no work when started beyond raising its thread priority
 * and asking to be kept alive. When the task is removed it clears the selected site and
 * unregisters the device unless remember-me is on. On task removal and on destroy it broadcasts a
 * restart action.
 */
package com.wellavan.deepfreezecloudconnector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.wellavan.deepfreezecloudconnector.util.AsyncTaskHandler;
import com.wellavan.deepfreezecloudconnector.util.ConnectionDetector;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

public class MainService extends Service {

	public static final int NOTIFICATION_FOREGROUND = 1985;

	private static void startBackgroundService(Context context, int actionName)
	{
		// A null context is ignored, and any failure while starting is only logged.
		if (context != null)
		{
			try
			{
				Context appContext = context.getApplicationContext();
				Intent serviceIntent = new Intent(appContext, MainService.class);
				// -1 means no action code is attached to the intent.
				if(actionName != -1)
					serviceIntent.putExtra("ActionName", actionName);
				appContext.startService(serviceIntent);
				AsyncTaskHandler.startSynchronization(appContext, serviceIntent);
			}catch(Exception e)
			{
				DeepFreezeLogger.LogE("Tag", e.getLocalizedMessage());
			}
		}
	}
	public static void registerDeviceToGCM(Context context) {
		startBackgroundService(context,1);
	}
    public static void restartService(Context context)
    {
        startBackgroundService(context,2);
    }
    public static void registerDeviceToOurServer(Context context) {

        // Code 3 goes directly to the handler without starting the service.
        AsyncTaskHandler.startSynchronization(context, 3);
    }
	public static void unRegisterDeviceToOurServer(Context context)
	{

		startBackgroundService(context, 4);
	}

	public static void updateAlertsCount(Context context)
	{
		startBackgroundService(context,5);
	}

    public static void updateSiteList(Context context) {
        startBackgroundService(context, 7);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        try
        {
            // "Remember me" is the same preference flag that LoginActivity uses for auto-login.
            boolean rememberMe = (SecurityMgr.getFromPrefsInt(getApplicationContext(),SecurityMgr.PREFS_AUTO_LOGIN, 0) == 1);
            if(!rememberMe) {
                // Without remember-me the selected site is cleared, and unregistering is attempted
                // only when a connection exists; any exception is swallowed.
                SecurityMgr.saveToPrefs(getApplicationContext(),SecurityMgr.PREFS_SELECTED_SITE_KEY,"");
                ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
                if(cd.IsConnectedtoInternet())
                    unRegisterDeviceToOurServer(getApplicationContext());
            }
        }
        catch (Exception e){
        }
        //Ask for the service to be restarted
        Intent restartService = new Intent("com.wellavan.action.RESTART_SERVICE");
        sendBroadcast(restartService);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        //Ask for the service to be restarted
        Intent restartService = new Intent("com.wellavan.action.RESTART_SERVICE");
        sendBroadcast(restartService);
        super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try
		{
			// A negative value is a slightly higher priority than the platform default of 0.
			android.os.Process.setThreadPriority(-1);
		}
		catch (Exception e)
		{
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}

}
