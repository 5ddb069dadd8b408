/*
 * Checks that when LoginActivity is started with an app-shortcut action and remembered sign-in
 * turned on, the first activity it starts is the shortcut's screen. setUp clears the test server's
 * state and fills the sign-in preferences, and screenAfterSignIn builds the activity, waits for a
 * started activity and returns its class name.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Started from an app shortcut, the remembered sign-in opens the shortcut's screen instead of home. */
@RunWith(RobolectricTestRunner.class)
public class AppShortcutsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Console.reset();
		Console.signIn(context);
		// Stores 1 under the auto-login key, the state both tests need so LoginActivity moves on
		// without a user.
		SecurityMgr.saveToPrefsInt(context, "__AUTOLOGIN__", 1);
	}

	@Test
	public void scanShortcutOpensScanner() throws Exception {
		assertEquals(QRCScannerActivity.class.getName(), screenAfterSignIn(R.string.app_shortcut_action_scan_qr_code));
	}

	@Test
	public void alertsShortcutOpensAlerts() throws Exception {
		assertEquals(AlertsActivity.class.getName(), screenAfterSignIn(R.string.app_shortcut_action_alerts));
	}

	private String screenAfterSignIn(int action) throws Exception {
		Intent shortcut = new Intent(context, LoginActivity.class).setAction(context.getString(action));
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, shortcut).setup().get();
		// The start follows asynchronous work, so the looper is pumped until an intent is queued;
		// peek leaves it queued for the get on the next line.
		Console.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}
}
