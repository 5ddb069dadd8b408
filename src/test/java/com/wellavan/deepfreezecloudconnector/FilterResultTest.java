/*
 * Checks what FilterActivity returns when Done is pressed. setUp signs in, asks GetComputers for
 * the first page to get the filter values for each category, and passes each list as an extra with
 * ProductFilter -1, as the home does. One test picks the first option of several groups and reads
 * DisplaySelectedFilterList; the other presses Done with nothing picked and expects the message
 * dialog with the activity left open.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wellavan.deepfreezecloudconnector.parser.FilterDetails;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.view.ParcelableTagItem;
import com.wellavan.deepfreezecloudconnector.view.TagItem;
import com.wellavan.deepfreezecloudconnector.webapi.WebApiHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

/** What FilterActivity hands back: one entry per category picked, in the categories' order. */
@RunWith(RobolectricTestRunner.class)
public class FilterResultTest {

	private FilterActivity activity;

	@Before
	public void setUp() throws Exception {
		Console.reset();
		Context context = RuntimeEnvironment.getApplication();
		Console.signIn(context);
		// the filter values of GetComputers, passed on as the home screen does
		JSONObject body = new JSONObject().put("UserEmail", Console.USER)
				.put("PasswordHash", SecurityMgr.sha1(Console.PASSWORD)).put("AppType", "DMC")
				.put("Version", BuildConfig.APP_VERSION).put("SiteID", Console.SITE_1).put("Range", "0 - 10");
		// getFilterWebResponse maps each category key to its FilterDetails list, and each list is
		// put in the intent under that key for FilterActivity to build its radio groups.
		Map<String, ArrayList<FilterDetails>> values = new WebApiHelper(context, DeepFreezeUtils.createWebRequestParam(
				SecurityMgr.getFromPrefs(context, "__WEB_API_URL__", ""), "/GetComputers", body.toString()))
				.InvokeWebMethod().getResult().getFilterWebResponse();
		Intent intent = new Intent(context, FilterActivity.class).putExtra("ProductFilter", -1);
		for (Map.Entry<String, ArrayList<FilterDetails>> list : values.entrySet()) {
			intent.putExtra(list.getKey(), list.getValue());
		}
		activity = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
	}

	/**
	 * The first option of a radio group; its view id is what comes back as the tag id.
	 */
	private RadioButton first(int group) {
		return (RadioButton) ((RadioGroup) activity.findViewById(group)).getChildAt(0);
	}

	/**
	 * Each returned item must carry the category name plus the picked button's id and text.
	 */
	private void assertTag(RadioButton picked, String category, ParcelableTagItem item) {
		TagItem tag = item.getTagItem();
		assertEquals(category, tag.getTagFilterName());
		assertEquals(picked.getId(), tag.getTagId());
		assertEquals(picked.getText().toString(), tag.getTagName());
	}

	@Test
	public void pickedFiltersComeBackByCategory() {
		RadioButton general = first(R.id.rg_general), group = first(R.id.rg_groups), df = first(R.id.rg_df);
		// Clicked against category order, DF status first, to show that the result keeps category
		// order (general, groups, DF status), not click order.
		df.performClick();
		general.performClick();
		group.performClick();
		// a second click on a picked filter takes it back
		first(R.id.rg_policies).performClick();
		// The second click takes the policy back, so three items return, not four.
		first(R.id.rg_policies).performClick();
		Console.withText(activity.getWindow().getDecorView(), activity.getString(R.string.btn_done)).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		ArrayList<ParcelableTagItem> filters = shadowOf(activity).getResultIntent()
				.getParcelableArrayListExtra("DisplaySelectedFilterList");
		assertEquals(3, filters.size());
		assertTag(general, "General", filters.get(0));
		assertTag(group, "GroupId", filters.get(1));
		assertTag(df, "DFStatus", filters.get(2));
	}

	@Test
	public void noFilterPickedAsksForOne() throws Exception {
		Console.withText(activity.getWindow().getDecorView(), activity.getString(R.string.btn_done)).performClick();
		Console.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.lbl_error)) != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(activity.getString(R.string.lbl_error));
		assertEquals(activity.getString(R.string.please_select_at_least_one_filter),
				((TextView) dialog.getDialog().findViewById(R.id.textview_dialog_text)).getText().toString());
		// With nothing picked the activity stays open behind the message and sets no result.
		assertFalse(activity.isFinishing());
	}
}
