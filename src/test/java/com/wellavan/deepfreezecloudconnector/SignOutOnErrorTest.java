/*
 * Signs in, replaces the saved password hash so the console refuses it, and opens
 * ManageComputerHome, which shows the console's message in a dialog tagged with the lbl_error
 * string. Pressing the dialog's OK must leave the same signed-out state that SignOutTest.signedOut
 * checks, and the last RegisterDevice request must carry AppState 0.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.fragment.app.Fragment;

import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign out from an error that needs logout: the console no longer takes the saved password. */
@RunWith(RobolectricTestRunner.class)
public class SignOutOnErrorTest {

	@Test
	public void refusedPasswordSignsOutAfterMessage() throws Exception {
		Console.reset();
		Application context = RuntimeEnvironment.getApplication();
		Console.signIn(context);
		SecurityMgr.saveToPrefs(context, "__PASSWORD__", SecurityMgr.sha1("OldSecret"));
		Console.validatedNetwork(context);
		ManageComputerHome home = Robolectric.buildActivity(ManageComputerHome.class).setup().get();
		// The refusal arrives asynchronously, so the test polls until the home screen shows a
		// message.
		Console.waitFor(() -> Console.dialogText(home) != null);
		assertEquals("The user name or password is incorrect.", Console.dialogText(home));

		Fragment dialog = home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.lbl_error));
		dialog.getView().findViewById(R.id.button_dialog_ok).performClick();
		SignOutTest.signedOut(context);
		assertEquals(0, Console.last("RegisterDevice").getInt("AppState"));
	}
}
