/*
 * Signs in through LoginActivity's fields and its Sign in button, which is found by its label, and
 * checks what is saved and which screen or message follows. The first test goes through the
 * two-site picker, then builds a second LoginActivity to see the saved credentials sign in with no
 * input. signIn() fills the fields and waits for a message dialog, so the error tests can read its
 * text with Console.dialogText.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign in from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() throws Exception {
		Console.reset();
	}

	@Test
	public void signInWithTwoSitesPicksOneAndOpensHomeThenRemembersOnNextStart() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.txtUserName)).setText(Console.USER);
		((EditText) activity.findViewById(R.id.txtPassword)).setText(Console.PASSWORD);
		// Ticking "Remember me" is what later makes __AUTOLOGIN__ read 1.
		activity.findViewById(R.id.chk_save_credentials).performClick();
		Console.withText(activity.getWindow().getDecorView(), activity.getString(R.string.btn_sign_in)).performClick();

		// Sign-in runs asynchronously, and the site picker appears once the answer lists two
		// sites.
		Console.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SitePicker") != null);
		Context context = RuntimeEnvironment.getApplication();
		// The saved API address is compared exactly, including the trailing slash.
		assertEquals("http://127.0.0.1:8089/api/", SecurityMgr.getFromPrefs(context, "__WEB_API_URL__", ""));
		assertEquals(2, SecurityMgr.getFromPrefsSiteInfos(context).size());
		assertEquals(1, SecurityMgr.getFromPrefsInt(context, "__AUTOLOGIN__", 0));

		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SitePicker");
		ListView list = picker.getDialog().findViewById(R.id.lvSitePicker);
		// Position 1 picks the second site; getChildAt(1) is the row view passed along with it.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertNotNull(home);
		assertEquals(ManageComputerHome.class.getName(), home.getComponent().getClassName());

		// Next start: "Remember me" signs in by itself and opens home
		Console.reset();
		// After a second Console.reset, this screen must sign in from saved data alone and send
		// the saved user in GetSiteList.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// peek leaves the intent queued, so getNextStartedActivity can still read it afterwards.
		Console.waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
		assertEquals(ManageComputerHome.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Console.USER, Console.last("GetSiteList").getString("UserEmail"));
	}

	@Test
	public void emptyUserNameShowsMessage() throws Exception {
		LoginActivity activity = signIn("", Console.PASSWORD);
		assertEquals(activity.getString(R.string.err_enter_username), Console.dialogText(activity));
		// Zero requests shows that an empty user name is rejected before anything is sent.
		assertEquals(0, Console.received("GetSiteList").length());
	}

	@Test
	public void wrongPasswordShowsConsoleMessageAndClearsSavedData() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Signing in first leaves saved data, so the test can see that a refused password clears
		// it.
		Console.signIn(context);
		LoginActivity activity = signIn(Console.USER, "wrong");
		// The dialog shows the console's own message text unchanged.
		assertEquals("The user name or password is incorrect.", Console.dialogText(activity));
		assertEquals("", SecurityMgr.getFromPrefs(context, "__USERNAME__", ""));
		assertTrue(SecurityMgr.getFromPrefsSiteInfos(context).isEmpty());
	}

	@Test
	public void noNetworkShowsMessage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// With null active network info the app counts as offline, and no GetSiteList request may
		// be sent.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		LoginActivity activity = signIn(Console.USER, Console.PASSWORD);
		assertEquals(activity.getString(R.string.err_no_internet_connection), Console.dialogText(activity));
		assertEquals(0, Console.received("GetSiteList").length());
	}

	/** Fills the fields, clicks Sign in and waits for the message dialog. */
	private static LoginActivity signIn(String user, String password) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.txtUserName)).setText(user);
		((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
		Console.withText(activity.getWindow().getDecorView(), activity.getString(R.string.btn_sign_in)).performClick();
		// dialogText stays null until the message dialog is shown.
		Console.waitFor(() -> Console.dialogText(activity) != null);
		return activity;
	}
}
