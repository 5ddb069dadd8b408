package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.webapi.WebApiHelper;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the console stand-in of stubs/console, reached through the settings the start uses. */
public final class Console {

	static final String USER = "admin@example.com";
	static final String PASSWORD = "Secret123";
	static final String SITE_1 = "5E1A0001-7C3B-4D2E-9F10-00000000A001";
	private static final String BASE = "http://127.0.0.1:8089/";

	private Console() {
	}

	/** Reloads the console's data and forgets the requests it received. */
	static void reset() throws Exception {
		call("POST", "_reset");
	}

	/** Bodies of the requests the console received for this API, oldest first. */
	static JSONArray received(String api) throws Exception {
		JSONArray all = new JSONArray(call("GET", "_requests"));
		JSONArray bodies = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("Api").equals(api)) {
				bodies.put(all.getJSONObject(i).get("Body"));
			}
		}
		return bodies;
	}

	static JSONObject last(String api) throws Exception {
		JSONArray bodies = received(api);
		return bodies.length() == 0 ? null : bodies.getJSONObject(bodies.length() - 1);
	}

	/** Runs the main looper (its clock moving on) until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(30);
		}
		fail("condition not reached");
	}

	/** What a sign-in leaves in the preferences: credentials, API URL, sites and the selected site. */
	static void signIn(Context context) throws Exception {
		String hash = SecurityMgr.sha1(PASSWORD);
		String api = BASE + "api/";
		JSONObject body = new JSONObject().put("UserEmail", USER).put("PasswordHash", hash)
				.put("AppType", "DMC").put("Version", "3.9");
		SecurityMgr.saveToPrefs(context, "__USERNAME__", USER);
		SecurityMgr.saveToPrefs(context, "__PASSWORD__", hash);
		SecurityMgr.saveToPrefs(context, "__WEB_API_URL__", api);
		SecurityMgr.saveToPrefsSiteInfos(context, new WebApiHelper(context,
				DeepFreezeUtils.createWebRequestParam(api, "/GetSiteList", body.toString()))
				.InvokeWebMethod().getWebResponseData());
		SecurityMgr.saveToPrefs(context, "__SELECTED_SITE__", SITE_1);
	}

	/** Marks the host's network validated, as WorkManager's network constraint wants before it runs work. */
	static void validatedNetwork(Context context) {
		ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
	}

	/** The text of the message dialog the activity shows, or null. */
	static String dialogText(FragmentActivity activity) {
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.lbl_error));
		View view = dialog == null ? null : dialog.getView();
		return view == null ? null : ((TextView) view.findViewById(R.id.textview_dialog_text)).getText().toString();
	}

	/** The first view under root that shows this text (a button, a row, a panel entry). */
	static View withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String call(String method, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
		connection.setRequestMethod(method);
		if (method.equals("POST")) {
			connection.setDoOutput(true);
			connection.getOutputStream().close();
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
