/*
 * Covers ComputerSearchActivity as the home's first menu item starts it: a query submitted through
 * its SearchView, a result list with section header rows, selection mode entered by long press,
 * and product menu actions run on the selection. settle waits out the progress dialog of the
 * repeat search the screen makes when its menu changes, and picker finds the group chooser.
 * Request bodies and the posted notification are checked against the test server.
 */
package com.wellavan.deepfreezecloudconnector;

import static com.wellavan.deepfreezecloudconnector.ComputerHomeTest.dialog;
import static com.wellavan.deepfreezecloudconnector.ComputerHomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Search from the home, select computers and act on them from the product's menu. */
@RunWith(RobolectricTestRunner.class)
public class ComputerSearchTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Console.reset();
		Console.signIn(context);
	}

	@Test
	public void searchSelectAndMoveToGroupPostsActionAndNotification() throws Exception {
		ComputerSearchActivity search = open();
		// Choosing the computers search makes the query go out with SearchType 0, as asserted
		// below.
		shadowOf(search).clickMenuItem(R.id.itemComputers);
		// Seven rows are one section header at row 0 and six computers, which is why row 1 is
		// LAB-A-01 and the selection message counts out of 6.
		ListView list = search(search, "lab", 7);
		JSONObject asked = Console.last("SearchComputers");
		assertEquals(0, asked.getInt("SearchType"));
		assertEquals("lab", asked.getString("SearchText"));
		assertEquals(search.getString(R.string.lbl_computers), text(row(list, 0), R.id.lblSearchItem));
		assertEquals("LAB-A-01", text(row(list, 1), R.id.lblSearchItem));

		// Long press: selection mode; one computer ticked, then all, then cleared, then one again
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		settle();
		assertEquals(View.VISIBLE, search.findViewById(R.id.layout_selection).getVisibility());
		row(list, 2).findViewById(R.id.chk_computer).performClick();
		// One tick reads "1 of 6"; Select All, Clear, Select All then leave all six selected for
		// the action.
		assertEquals(search.getString(R.string.lbl_selected_message, 1, 6), text(search.getWindow().getDecorView(), R.id.textSelectionMessage));
		search.findViewById(R.id.btnSelectAll).performClick();
		search.findViewById(R.id.btnClear).performClick();
		search.findViewById(R.id.btnSelectAll).performClick();

		// The DFE menu's move to group: the group picker, then the action on every selected computer
		search.getWindow().getDecorView().findViewWithTag("128").performClick();
		settle();
		// Move to group in product 128's menu first searches with SearchType 4 to fill the group
		// picker.
		shadowOf(search).clickMenuItem(R.id.itemMoverToGroup);
		Console.waitFor(() -> picker(search) != null);
		assertEquals(4, Console.last("SearchComputers").getInt("SearchType"));
		ListView groups = picker(search).getDialog().findViewById(R.id.lvSitePicker);
		// Picker row 1 is the group with id 2, sent in ActionData with ActionID 2 for all six
		// selected workstations.
		groups.performItemClick(groups.getChildAt(1), 1, 1);
		Console.waitFor(() -> notificationText() != null);
		JSONObject action = Console.last("ExecuteMobileAction");
		assertEquals(2, action.getInt("ActionID"));
		assertEquals("2", action.getJSONObject("ActionData").getString("GroupId"));
		assertEquals(6, action.getJSONArray("Workstations").length());
		assertEquals(search.getString(R.string.action_message_multiple, search.getString(R.string.lbl_move_to_group), 6),
				notificationText());
	}

	@Test
	public void actionWithoutSelectionOrOnOfflineComputerShowsMessage() throws Exception {
		ComputerSearchActivity search = open();
		// "staff" gives six rows; after Select All the action covers three computers, per the
		// messages below.
		ListView list = search(search, "staff", 6);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		settle();
		search.getWindow().getDecorView().findViewWithTag("128").performClick();
		settle();
		shadowOf(search).clickMenuItem(R.id.action_RebootThawed);
		Console.waitFor(() -> dialog(search) != null);
		// Selection mode is on but nothing is ticked, so the action stops at a warning and no
		// ExecuteMobileAction is sent at all.
		assertEquals(search.getString(R.string.wrn_select_aleast_one_computer), Console.dialogText(search));
		assertNull(Console.last("ExecuteMobileAction"));

		search.findViewById(R.id.btnSelectAll).performClick();
		shadowOf(search).clickMenuItem(R.id.action_RebootThawed);
		Console.waitFor(() -> notificationText() != null);
		// Of three selected computers two are online: the dialog reports 2 of 3, while the
		// notification still counts all 3.
		assertEquals("The action reached 2 of 3 computers; the others are offline.", Console.dialogText(search));
		assertEquals(search.getString(R.string.action_message_multiple, search.getString(R.string.btn_reboot_thawed), 3),
				notificationText());
	}

	/** The search screen as the home's search menu starts it. */
	private ComputerSearchActivity open() {
		ManageComputerHome home = Robolectric.buildActivity(ManageComputerHome.class).setup().get();
		shadowOf(home).clickMenuItem(Menu.FIRST);
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(ComputerSearchActivity.class, intent).setup().get();
	}

	/** Submits the query in the search field and waits for the rows (section headers included). */
	private ListView search(ComputerSearchActivity search, String query, int rows) throws Exception {
		((SearchView) search.mMenuItem.getActionView()).setQuery(query, true);
		ListView list = search.findViewById(R.id.lvSearchView);
		// The count includes section header rows, so callers pass headers plus results.
		Console.waitFor(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	/** Lets a search that the screen sends again by itself (on a new menu) finish. */
	private static void settle() throws Exception {
		// Also passes at once when no dialog was ever shown, since the latest dialog is then not a
		// ProgressDialog.
		Console.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static View row(ListView list, int i) {
		// Reads the list's adapter without unwrapping, so positions include section header rows.
		return list.getAdapter().getView(i, null, list);
	}

	private static DialogFragment picker(ComputerSearchActivity search) {
		// The picker's fragment tag is the class's toString, "class " followed by the full name.
		return (DialogFragment) search.getSupportFragmentManager().findFragmentByTag(ListPickerFragment.class.toString());
	}

	private String notificationText() {
		ShadowNotificationManager manager = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		return manager.getAllNotifications().isEmpty() ? null
				: String.valueOf(manager.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
