/*
 * Feeds a push message straight to FCMMessageHandler and follows it through the posted
 * notification, the popup and the popup's two buttons. push() creates the service and calls
 * onMessageReceived with ID, Message and MeantFor data; MeantFor joins a user, a site name and a
 * last field with "|". notifications() gives the shadow of the system NotificationManager so tests
 * can count what was posted. PushAlertsUnknownSiteTest reuses both helpers.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.wellavan.deepfreezecloudconnector.firebase.FCMMessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push alert for a known site, its notification and its popup. */
@RunWith(RobolectricTestRunner.class)
public class PushAlertsTest {

	/**
	 * Package-private and static so that the unknown-site test can send the same message.
	 */
	static void push(String meantFor) {
		Robolectric.buildService(FCMMessageHandler.class).create().get().onMessageReceived(
				new RemoteMessage.Builder("x@fcm").addData("ID", "7").addData("Message", "LAB-A-02 restarted thawed")
						.addData("MeantFor", meantFor).build());
	}

	static ShadowNotificationManager notifications() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}

	@Test
	public void alertForKnownSiteNotifiesPopsUpAndRefreshesCounts() throws Exception {
		Console.reset();
		Context context = RuntimeEnvironment.getApplication();
		Console.signIn(context);
		Console.validatedNetwork(context);
		// The site name is Main Campus, the one this path treats as known; the unknown-site test
		// sends New Site instead.
		push("admin@example.com|Main Campus|1");

		Notification notification = notifications().getAllNotifications().get(0);
		assertEquals("LAB-A-02 restarted thawed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The popup is started from the application, not an activity, so it is read from the
		// application's shadow.
		Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlertPopupActivity.class.getName(), popup.getComponent().getClassName());
		// The counts are refreshed asynchronously, so the test polls until Console has received
		// GetUnreadAlertCounts. Checked exceptions are wrapped because the lambda cannot throw
		// them.
		Console.waitFor(() -> {
			try {
				return Console.last("GetUnreadAlertCounts") != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A single GetSiteList request means an alert for a known site does not fetch the site
		// list again.
		assertEquals(1, Console.received("GetSiteList").length()); // the sign-in's only

		AlertPopupActivity shown = Robolectric.buildActivity(AlertPopupActivity.class, popup).setup().get();
		assertEquals("LAB-A-02 restarted thawed", ((TextView) shown.findViewById(R.id.tvMessage)).getText().toString());
		// Open must start AlertsActivity with MeantFor passed on unchanged, finish the popup and
		// clear the notification.
		Console.withText(shown.getWindow().getDecorView(), shown.getString(R.string.btn_open)).performClick();
		Intent alerts = shadowOf(shown).getNextStartedActivity();
		assertEquals(AlertsActivity.class.getName(), alerts.getComponent().getClassName());
		assertEquals("admin@example.com|Main Campus|1", alerts.getStringExtra("NotifMeantFor"));
		assertTrue(shown.isFinishing());
		assertEquals(0, notifications().size());

		// A second identical push posts a new notification. The Close button is checked on a popup
		// rebuilt from the first intent, and it also clears the notification.
		push("admin@example.com|Main Campus|1");
		assertEquals(1, notifications().size());
		shown = Robolectric.buildActivity(AlertPopupActivity.class, popup).setup().get();
		Console.withText(shown.getWindow().getDecorView(), shown.getString(R.string.btn_close)).performClick();
		assertTrue(shown.isFinishing());
		assertEquals(0, notifications().size());
	}
}
