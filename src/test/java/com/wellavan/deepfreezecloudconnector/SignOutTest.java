/*
 * Signs out through PreferencesActivity's logout entry, found by its label, with and without a
 * network. setUp resets Console, signs in and marks the network validated before each test.
 * clickSignOut() performs the click and hands over to signedOut(), which SignOutOnErrorTest also
 * calls. signedOut() waits for the LoginActivity intent on the application shadow, checks its
 * logout extra, and checks that the saved user name and sites are cleared.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign out from the preferences (online: the console is told first; offline: at once). */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Console.reset();
		Console.signIn(context);
		Console.validatedNetwork(context);
	}

	@Test
	public void signOutUnregistersClearsDataAndShowsSignedOut() throws Exception {
		Intent login = clickSignOut();
		// Online, the console is sent RegisterDevice with AppState 0 and the signed-out user's
		// email.
		assertEquals(0, Console.last("RegisterDevice").getInt("AppState"));
		assertEquals(Console.USER, Console.last("RegisterDevice").getString("UserEmail"));

		// Built from the returned intent so the logout extra reaches the sign-in screen, which
		// then shows the success message.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		Console.waitFor(() -> Console.dialogText(activity) != null);
		assertEquals(activity.getString(R.string.wrn_success), Console.dialogText(activity));
	}

	@Test
	public void signOutWithoutNetworkSignsOutAtOnce() throws Exception {
		// With no active network, sign-out must still reach the sign-in screen without sending
		// RegisterDevice.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		clickSignOut();
		assertEquals(0, Console.received("RegisterDevice").length());
	}

	/** Clicks Sign out in the preferences; returns the sign-in screen's intent. */
	private Intent clickSignOut() throws Exception {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Console.withText(activity.getWindow().getDecorView(), activity.getString(R.string.ab_logout)).performClick();
		return signedOut(context);
	}

	/** Waits for the sign-in screen; checks it carries the logged-out mark and the saved data are gone. */
	static Intent signedOut(Application context) throws Exception {
		// The sign-in screen is started from the application, and peek waits for it without taking
		// it off the queue.
		Console.waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
		Intent login = shadowOf(context).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("com.wellavan.deepfreezecloudconnector.logout", false));
		assertEquals("", SecurityMgr.getFromPrefs(context, "__USERNAME__", ""));
		assertTrue(SecurityMgr.getFromPrefsSiteInfos(context).isEmpty());
		return login;
	}
}
