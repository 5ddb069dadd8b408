/*
 * Clicks the sign-up and forgot-password links on LoginActivity and checks that each starts an
 * ACTION_VIEW intent carrying the exact portal page address, so a browser opens it rather than an
 * in-app screen. Each read takes the started intent off the queue, so the second read sees only
 * the forgot-password intent.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sign-up and forgot-password links open the portal's pages in the browser. */
@RunWith(RobolectricTestRunner.class)
public class SignUpLinksTest {

	@Test
	public void linksOpenPortalPagesInBrowser() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.sign_up).performClick();
		Intent signUp = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, signUp.getAction());
		assertEquals("https://portal.example/Cloud/en/m/signup", signUp.getDataString());

		activity.findViewById(R.id.forgot_password).performClick();
		Intent forgot = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forgot.getAction());
		assertEquals("https://portal.example/en/Account/ForgotPassword", forgot.getDataString());
	}
}
