/*
 * Signs in, then overwrites the saved password with the SHA-1 hash of a different string so that
 * later requests no longer match. It then hands a new token to FCMMessageHandler. The test waits
 * until Console has received RegisterDevice and the saved token has been emptied, then checks that
 * the sent flag is still 0.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.wellavan.deepfreezecloudconnector.firebase.FCMMessageHandler;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration on a console error: a token the console refuses (password changed since sign-in) is dropped. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationRejectedTest {

	@Test
	public void refusedTokenIsDropped() throws Exception {
		Console.reset();
		Context context = RuntimeEnvironment.getApplication();
		Console.signIn(context);
		// This runs after sign-in, so only the requests made from here on carry the mismatched
		// hash.
		SecurityMgr.saveToPrefs(context, "__PASSWORD__", SecurityMgr.sha1("OldSecret"));
		Console.validatedNetwork(context);
		Robolectric.buildService(FCMMessageHandler.class).create().get().onNewToken("tok");

		Console.waitFor(() -> registerDeviceReceived() && SecurityMgr.getFromPrefs(context, "__GCM_TOKEN__", "").isEmpty());
		assertEquals(0, SecurityMgr.getFromPrefsInt(context, "__SENT_TOKEN_TO_SERVER__", 0));
	}

	/**
	 * Wraps Console's checked exception so the check can be used inside the waitFor lambda.
	 */
	private static boolean registerDeviceReceived() {
		try {
			return Console.received("RegisterDevice").length() > 0;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
