/*
 * Covers two more paths through the push handler, using PushAlertsTest's helpers: an alert for a
 * site not yet known while popups are turned off, and an alert with no one signed in. setUp only
 * resets Console, so each test decides whether it signs in.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.wellavan.deepfreezecloudconnector.util.NotificationSettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push alert for a site the app does not know yet, and one arriving signed out. */
@RunWith(RobolectricTestRunner.class)
public class PushAlertsUnknownSiteTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Console.reset();
	}

	@Test
	public void alertForUnknownSiteNotifiesWithoutPopupAndRefreshesSites() throws Exception {
		Console.signIn(context);
		Console.validatedNetwork(context);
		// Popups are turned off in saved settings, so the alert must post a notification but start
		// no activity.
		new NotificationSettingsManager(context).setDisplayAlertPopup(false);
		PushAlertsTest.push("admin@example.com|New Site|1");

		assertEquals(1, PushAlertsTest.notifications().size());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The count reaching 2 means the unknown site caused a second site-list fetch after the
		// sign-in's.
		Console.waitFor(() -> {
			try {
				return Console.received("GetSiteList").length() == 2;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void alertWhileSignedOutPostsNothing() throws Exception {
		// This test never calls Console.signIn, and the message must then neither post a
		// notification nor start a screen.
		PushAlertsTest.push("admin@example.com|Main Campus|1");

		assertEquals(0, PushAlertsTest.notifications().size());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
