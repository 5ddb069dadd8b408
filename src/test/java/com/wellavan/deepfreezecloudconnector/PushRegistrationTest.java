/*
 * Hands a token to FCMMessageHandler.onNewToken after sign-in and polls until the saved sent flag
 * becomes 1, since registration is asynchronous. It then checks that the token was stored and that
 * the last RegisterDevice body carried it as RegId with AppState 1; the sign-out tests expect
 * AppState 0 on the same request.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.wellavan.deepfreezecloudconnector.firebase.FCMMessageHandler;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new push token is saved and registered with the console. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	@Test
	public void newTokenIsSavedAndRegistered() throws Exception {
		Console.reset();
		Context context = RuntimeEnvironment.getApplication();
		Console.signIn(context);
		Console.validatedNetwork(context);
		Robolectric.buildService(FCMMessageHandler.class).create().get().onNewToken("tok");

		Console.waitFor(() -> SecurityMgr.getFromPrefsInt(context, "__SENT_TOKEN_TO_SERVER__", 0) == 1);
		assertEquals("tok", SecurityMgr.getFromPrefs(context, "__GCM_TOKEN__", ""));
		JSONObject body = Console.last("RegisterDevice");
		assertEquals(1, body.getInt("AppState"));
		assertEquals("tok", body.getString("RegId"));
	}
}
