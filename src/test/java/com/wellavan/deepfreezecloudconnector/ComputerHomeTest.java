/*
 * Exercises ManageComputerHome for the site that Console.signIn selects: paging of the computer
 * list, the product bar, the group and tag filter screens, opening from an alert, and recovery
 * when the selected site is unknown to the server. Each test builds the activity, then polls with
 * Console.waitFor until the wrapped adapter holds the expected row count, then checks the rows and
 * the request bodies the test server recorded. The static helpers at the end are also imported by
 * ComputerDetailsTest and ComputerSearchTest.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The computers home of the selected site, its filters, and the computer tapped. */
@RunWith(RobolectricTestRunner.class)
public class ComputerHomeTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Console.reset();
		Console.signIn(context);
	}

	@Test
	public void showsAllComputersOverTwoPagesAndTapOpensDetails() throws Exception {
		ManageComputerHome home = Robolectric.buildActivity(ManageComputerHome.class).setup().get();
		ListView list = home.findViewById(R.id.lvComputers);
		// Eleven rows come over two GetComputers pages, "0 - 10" and "10 - 20", the second holding
		// only the eleventh computer.
		Console.waitFor(() -> rows(list).getCount() == 11);

		JSONArray pages = Console.received("GetComputers");
		assertEquals(2, pages.length());
		assertEquals("0 - 10", pages.getJSONObject(0).getString("Range"));
		assertEquals("10 - 20", pages.getJSONObject(1).getString("Range"));
		assertEquals(Console.SITE_1, pages.getJSONObject(0).getString("SiteID"));
		View kiosk = row(list, 0);
		assertEquals("KIOSK-01", text(kiosk, R.id.txtComputerName));
		assertEquals(View.VISIBLE, kiosk.findViewById(R.id.txtOffline).getVisibility());
		View lab = row(list, 2);
		assertEquals("LAB-A-01", text(lab, R.id.txtComputerName));
		assertEquals("Frozen", text(lab, R.id.txtComputerStatus));
		assertEquals(View.GONE, lab.findViewById(R.id.txtOffline).getVisibility());
		// Row 10 is the last and comes from the second page; like KIOSK-01 it shows the offline
		// label.
		assertEquals("STAFF-03", text(row(list, 10), R.id.txtComputerName));
		assertEquals(View.VISIBLE, row(list, 10).findViewById(R.id.txtOffline).getVisibility());

		// The position counts header views and the id is the bare index; the tap first fetches
		// GetComputerDetailsEx for WksId 1001, then starts the details screen.
		list.performItemClick(lab, 2 + list.getHeaderViewsCount(), 2);
		Console.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(ComputerDetailsLayout.class.getName(), details.getComponent().getClassName());
		assertEquals("1001", Console.last("GetComputerDetailsEx").getString("WksId"));
		// The computer goes across as a JSON string, and the product filter as -1, the same value
		// the product bar's "-1" tag uses for all products.
		JSONObject computer = new JSONObject(details.getStringExtra("com.wellavan.deepfreezecloudconnector.ComputerDetails"));
		assertEquals("LAB-A-01", computer.getString("MachineName"));
		assertEquals(-1, details.getIntExtra("com.wellavan.deepfreezecloudconnector.ProductFilter", 0));
	}

	@Test
	public void productBarFiltersAndTagsNarrowTheList() throws Exception {
		ManageComputerHome home = Robolectric.buildActivity(ManageComputerHome.class).setup().get();
		ListView list = home.findViewById(R.id.lvComputers);
		Console.waitFor(() -> rows(list).getCount() == 11);

		// Product buttons are found by a tag holding the product number as a string: "16" narrows
		// the list to three rows and sends ProductFilter 16, and "-1" brings back all eleven.
		home.findViewById(android.R.id.content).findViewWithTag("16").performClick();
		Console.waitFor(() -> rows(list).getCount() == 3);
		assertEquals(16, Console.last("GetComputers").getInt("ProductFilter"));
		home.findViewById(android.R.id.content).findViewWithTag("-1").performClick();
		Console.waitFor(() -> rows(list).getCount() == 11);

		// Filters: FilterActivity opened from the menu, "Lab A" picked, Done
		shadowOf(home).clickMenuItem(Menu.FIRST + 1);
		// FilterActivity is built from this same intent, so the loop asserts that each filter
		// category's values came along as an extra.
		Intent filterIntent = shadowOf(home).getNextStartedActivity();
		for (String key : new String[] {"GroupList", "PolicyList", "FWA", "DFE", "WSE", "AEE", "AVE", "PSE"}) {
			assertNotNull(key, filterIntent.getSerializableExtra(key));
		}
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, filterIntent).setup().get();
		Console.withText(filter.getWindow().getDecorView(), "Lab A").performClick();
		Console.withText(filter.getWindow().getDecorView(), filter.getString(R.string.btn_done)).performClick();
		// The activities are built separately, so the filter's result intent is handed to the home
		// by hand; the reload then sends GroupId 1 and lists three rows.
		shadowOf(home).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		Console.waitFor(() -> rows(list).getCount() == 3);
		assertEquals(1, Console.last("GetComputers").getInt("GroupId"));

		// Tag filter: FilterTagLayout opened with the site's tags, "Projector" picked, Done
		shadowOf(home).clickMenuItem(Menu.FIRST + 2);
		Console.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent tagIntent = shadowOf(home).getNextStartedActivity();
		FilterTagLayout tags = Robolectric.buildActivity(FilterTagLayout.class, tagIntent).setup().get();
		((View) Console.withText(tags.getWindow().getDecorView(), "Projector").getParent()).performClick();
		shadowOf(tags).clickMenuItem(R.id.itemFilterTagDone);
		// Same hand-off as for the group filter; "Projector" is tag id 2, sent in TagIds, and only
		// LAB-A-02 remains.
		shadowOf(home).receiveResult(tagIntent, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
		Console.waitFor(() -> rows(list).getCount() == 1);
		assertEquals(2, Console.last("GetComputers").getJSONArray("TagIds").getInt(0));
		assertEquals("LAB-A-02", text(row(list, 0), R.id.txtComputerName));
	}

	@Test
	public void openedFromAlertShowsOnlyItsComputers() throws Exception {
		// AlertId goes in as a long and ProductFilter as an int; the request echoes AlertId 104
		// and only the alert's two computers, KIOSK-01 and STAFF-03, are listed.
		Intent intent = new Intent(context, ManageComputerHome.class).putExtra("AlertId", 104L).putExtra("ProductFilter", 128);
		ManageComputerHome home = Robolectric.buildActivity(ManageComputerHome.class, intent).setup().get();
		ListView list = home.findViewById(R.id.lvComputers);
		Console.waitFor(() -> rows(list).getCount() == 2);
		assertEquals(104, Console.last("GetComputers").getLong("AlertId"));
		assertEquals("KIOSK-01", text(row(list, 0), R.id.txtComputerName));
		assertEquals("STAFF-03", text(row(list, 1), R.id.txtComputerName));
	}

	@Test
	public void unknownSiteShowsMessageThenReloadsTheDefaultSite() throws Exception {
		// Copies the saved site list, adds a site with an id the server does not know and selects
		// it, so the home's first load ends in the not-available message.
		ArrayList<WebResponseData> sites = new ArrayList<WebResponseData>(SecurityMgr.getFromPrefsSiteInfos(context));
		SiteInfo gone = new SiteInfo();
		gone.parse(new JSONObject().put("SiteID", "5E1A0001-7C3B-4D2E-9F10-00000000DEAD").put("SiteName", "Gone").put("Version", "8.6"));
		sites.add(gone);
		SecurityMgr.saveToPrefsSiteInfos(context, sites);
		SecurityMgr.saveToPrefs(context, "__SELECTED_SITE__", gone.getSiteID());

		ManageComputerHome home = Robolectric.buildActivity(ManageComputerHome.class).setup().get();
		Console.waitFor(() -> dialog(home) != null);
		assertEquals(home.getString(R.string.err_current_site_not_available), Console.dialogText(home));
		// With no filter values yet, the filter screen still opens
		shadowOf(home).clickMenuItem(Menu.FIRST + 1);
		Robolectric.buildActivity(FilterActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		// OK on the message makes the home fall back to SITE_1, reload its eleven rows and save
		// SITE_1 as the selected site.
		dialog(home).getDialog().findViewById(R.id.button_dialog_ok).performClick();
		ListView list = home.findViewById(R.id.lvComputers);
		Console.waitFor(() -> rows(list).getCount() == 11);
		assertEquals(Console.SITE_1, SecurityMgr.getFromPrefs(context, "__SELECTED_SITE__", ""));
	}

	/**
	 * The home's list has header views, so its adapter is a HeaderViewListAdapter; the wrapped
	 * adapter counts and indexes computer rows only.
	 */
	static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static View row(ListView list, int i) {
		// A null convertView makes the adapter inflate a fresh row, so a row can be checked even
		// when the ListView has not laid it out.
		return rows(list).getView(i, null, list);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static DialogFragment dialog(FragmentActivity activity) {
		// Message dialogs are registered under the lbl_error string as fragment tag; null while
		// none is shown.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.lbl_error));
	}
}
