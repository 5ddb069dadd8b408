package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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

/** Job 1: sign in from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() throws Exception {
		Console.reset();
	}

	@Test
	public void signInWithTwoSitesPicksOneAndOpensHome() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.txtUserName)).setText(Console.USER);
		((EditText) activity.findViewById(R.id.txtPassword)).setText(Console.PASSWORD);
		activity.findViewById(R.id.chk_save_credentials).performClick();
		Console.withText(activity.getWindow().getDecorView(), activity.getString(R.string.btn_sign_in)).performClick();

		Console.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SitePicker") != null);
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("http://127.0.0.1:8089/api/", SecurityMgr.getFromPrefs(context, "__WEB_API_URL__", ""));
		assertEquals(2, SecurityMgr.getFromPrefsSiteInfos(context).size());
		assertEquals(1, SecurityMgr.getFromPrefsInt(context, "__AUTOLOGIN__", 0));

		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SitePicker");
		ListView list = picker.getDialog().findViewById(R.id.lvSitePicker);
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertNotNull(home);
		assertEquals(ManageComputerHome.class.getName(), home.getComponent().getClassName());
	}
}
