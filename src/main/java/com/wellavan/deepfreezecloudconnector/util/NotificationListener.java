/*
 * Broadcast receiver that, on any intent received with a non-null context, passes that context to
 * DeepFreezeUtils.ClearAllNotifications.
 */
package com.wellavan.deepfreezecloudconnector.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationListener extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (context != null) {
			DeepFreezeUtils.ClearAllNotifications(context);
		}
	}
	
}
