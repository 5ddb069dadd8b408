/*
 * Signs in, saves unread alert counts, then builds ManageComputerHome under Robolectric and opens
 * its slide panel by clicking the home menu item, waiting until the menu container is shown. Each
 * test starts from that open panel. The first test reads the panel's header, version and site
 * list, and checks that its entries start the Scan QR Code, Alerts and Preferences screens. The
 * other tests pick a site and wait for the computers to reload, check that a destroyed
 * AlertsActivity leaves the receiver count unchanged, and check the error dialog that unfolding
 * the site list shows with no network.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.webapi.WebApiHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

/** The slide-out panel of a slider screen (here the computers home). */
@RunWith(RobolectricTestRunner.class)
public class SlidePanelTest {

	/**
	 * The ID the test expects to be saved as the selected site after the only row of the site list
	 * is picked, and then sent as SiteID in the next GetComputers request.
	 */
	private static final String SITE_2 = "5E1A0001-7C3B-4D2E-9F10-00000000A002";
	private final Context context = RuntimeEnvironment.getApplication();
	private ManageComputerHome home;

	@Before
	public void setUp() throws Exception {
		Console.reset();
		Console.signIn(context);
		// the unread counts as GetUnreadAlertCounts saves them (the other site has one)
		JSONObject body = new JSONObject().put("UserEmail", Console.USER)
				.put("PasswordHash", SecurityMgr.sha1(Console.PASSWORD)).put("AppType", "DMC").put("Version", "3.9");
		// The counts are fetched and saved before the activity is built, so they are already in
		// the prefs when the panel first draws; the test later expects the row of the other site
		// to show "1". The password hash uses SecurityMgr.sha1, whose format SecurityMgrTest
		// checks.
		SecurityMgr.updateAlertCounts(context, (ArrayList) new WebApiHelper(context, DeepFreezeUtils.createWebRequestParam(
				SecurityMgr.getFromPrefs(context, "__WEB_API_URL__", ""), "/GetUnreadAlertCounts", body.toString()))
				.InvokeWebMethod().getWebResponseData());
		// The camera feature is declared before the activity is built. The first test expects the
		// Scan QR Code entry to start QRCScannerActivity.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views can be found and clicked.
		home = Robolectric.buildActivity(ManageComputerHome.class).setup().get();
		// The panel opens from the home (up) menu item. The wait that follows keeps every test
		// from starting before flMenuContainer is shown.
		shadowOf(home).clickMenuItem(android.R.id.home);
		Console.waitFor(() -> home.findViewById(R.id.flMenuContainer).isShown());
	}

	/**
	 * Casts the view to TextView, so an id whose view is not a TextView throws ClassCastException
	 * instead of failing an assertion.
	 */
	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedActivity takes one intent off the shadow's queue, so calls made one after
	 * another each see the intent of their own click. If no activity was started, the intent is
	 * null and the extra read throws. The default false makes a missing SiteExpanded extra fail
	 * the check.
	 */
	private String started(int entry) {
		home.findViewById(entry).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("SiteExpanded", false));
		return intent.getComponent().getClassName();
	}

	@Test
	public void showsUserSitesVersionAndEntriesOpenTheirScreens() throws Exception {
		assertEquals("Ada Admin", text(R.id.txtUserName));
		assertEquals(Console.USER, text(R.id.txtEmail));
		assertEquals("Main Campus", text(R.id.txtSelectedSiteName));
		assertEquals("V 3.9", text(R.id.app_version));
		ListView sites = home.findViewById(R.id.lvSiteSelector);
		// Exactly one row is expected: the selected site, "Main Campus", is shown in the header
		// and not in the list, so the list holds only "Library Branch".
		Console.waitFor(() -> sites.isShown() && sites.getChildCount() == 1);
		View other = sites.getChildAt(0);
		assertEquals("Library Branch", ((TextView) other.findViewById(R.id.txtSiteName)).getText().toString());
		// "1" is the unread count of the other site that setUp saved before the activity was
		// built.
		assertEquals("1", ((TextView) other.findViewById(R.id.tvNotification)).getText().toString());

		assertEquals(QRCScannerActivity.class.getName(), started(R.id.layoutScanQRCode));
		assertEquals(AlertsActivity.class.getName(), started(R.id.layoutAlerts));
		assertEquals(PreferencesActivity.class.getName(), started(R.id.layoutPreferences));
	}

	@Test
	public void pickingTheOtherSiteSwitchesAndReloadsComputers() throws Exception {
		ListView sites = home.findViewById(R.id.lvSiteSelector);
		Console.waitFor(() -> sites.getChildCount() == 1);
		// Clicks row 0 through the list's item-click path, passing its view, its position and its
		// adapter id, as a tap on that row would.
		sites.performItemClick(sites.getChildAt(0), 0, sites.getItemIdAtPosition(0));

		// Checked right after the click and before any wait, so the test expects the selection to
		// be saved during the click itself.
		assertEquals(SITE_2, SecurityMgr.getFromPrefs(context, "__SELECTED_SITE__", ""));
		// Two conditions are awaited together: the last GetComputers request carries SITE_2, and
		// GetSiteList has been received twice in all, once for the first load and once after the
		// switch.
		Console.waitFor(() -> {
			try {
				JSONObject last = Console.last("GetComputers");
				return last != null && SITE_2.equals(last.getString("SiteID")) && Console.received("GetSiteList").length() == 2;
			} catch (Exception e) {
				// getString throws the checked JSONException, which the predicate lambda cannot
				// declare, so it is wrapped and rethrown.
				throw new RuntimeException(e);
			}
		});
		// Checked only after the reload wait, since the header is expected to show the new site's
		// name once the computers are loaded again.
		assertEquals("Library Branch", text(R.id.txtSelectedSiteName));
	}

	@Test
	public void closedScreenLeavesNoAlertCountReceiver() {
		// Reads LocalBroadcastManager's private receiver map by reflection. This map is a live
		// view, so the size read after destroy sees every receiver added or removed in the
		// meantime.
		Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(context), "mReceivers");
		// The home screen stays open, so its own receivers are part of this baseline. Only a
		// receiver that AlertsActivity leaves behind changes the size.
		int open = receivers.size();
		Robolectric.buildActivity(AlertsActivity.class).setup().pause().stop().destroy();
		assertEquals(open, receivers.size());
	}

	@Test
	public void offlineSiteListUnfoldShowsNoNetwork() throws Exception {
		// With no active network info, the app finds no connection when it next checks.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// the first tap folds the open site list, the second unfolds it and asks for the sites
		home.findViewById(R.id.selectedSite).performClick();
		// The first tap folds the list, and this wait must end before the second tap. Otherwise
		// both taps could land while the list is still open.
		Console.waitFor(() -> !home.findViewById(R.id.lvSiteSelector).isShown());
		home.findViewById(R.id.selectedSite).performClick();
		// The error dialog is looked up by its tag, which is the text of the lbl_error string
		// resource.
		Console.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.lbl_error)) != null);
		DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager()
				.findFragmentByTag(home.getString(R.string.lbl_error));
		assertEquals(home.getString(R.string.err_no_internet_connection),
				((TextView) dialog.getDialog().findViewById(R.id.textview_dialog_text)).getText().toString());
	}
}
