/*
 * Drives the computer details screen the way a user reaches it: open builds the home, waits for
 * its eleven rows, taps one and builds ComputerDetailsLayout from the intent the home started.
 * Tests then read the detail views, switch the product, run a menu action and check the requests
 * the test server recorded and the notification the app posted. The helpers dialog, row, rows and
 * text are shared from ComputerHomeTest.
 */
package com.wellavan.deepfreezecloudconnector;

import static com.wellavan.deepfreezecloudconnector.ComputerHomeTest.dialog;
import static com.wellavan.deepfreezecloudconnector.ComputerHomeTest.row;
import static com.wellavan.deepfreezecloudconnector.ComputerHomeTest.rows;
import static com.wellavan.deepfreezecloudconnector.ComputerHomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The details of a computer tapped on the home, and an action taken from its menu. */
@RunWith(RobolectricTestRunner.class)
public class ComputerDetailsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Console.reset();
		Console.signIn(context);
	}

	@Test
	public void showsDetailsAndActionPostsNotification() throws Exception {
		// Row 3 is LAB-A-02, whose workstation id 1002 appears in the action request below.
		ComputerDetailsLayout details = open(3);
		View root = details.getWindow().getDecorView();
		assertEquals("Lab A", text(root, R.id.txtGroup));
		assertEquals("Lab Policy", text(root, R.id.txtPolicy));
		assertEquals("10.0.1.12", text(root, R.id.txtIPAddress));
		assertEquals("Windows 11 Education", text(root, R.id.txtOperatingSystem));
		View tags = details.findViewById(R.id.tvl_Tagview);
		assertNotNull(Console.withText(tags, "Room 101"));
		assertNotNull(Console.withText(tags, "Projector"));

		// The product filter bar reloads the computer for that product
		root.findViewWithTag("128").performClick();
		// The reload for product 128 is asynchronous, so the test waits for the thawed-for row;
		// two GetComputerDetailsEx requests means the first load plus this reload.
		Console.waitFor(() -> details.findViewById(R.id.ll_thawed_for).getVisibility() == View.VISIBLE);
		assertEquals(2, Console.received("GetComputerDetailsEx").length());
		assertEquals("2 days", text(root, R.id.txtthawed_for));
		// each thaw space in its flag's colour, red for flag 1
		Spanned spaces = (Spanned) ((TextView) details.findViewById(R.id.txtthaw_spaces)).getText();
		String[] lines = {"D:", "E:", "F:"};
		int[] colours = {Color.BLACK, Color.RED, Color.RED};
		for (int i = 0; i < lines.length; i++) {
			// indexOf gives the label's start and +1 points inside it, so the one-character range
			// holds the label's span; for "D:" at offset 0 the query is 1 to 2, and getUnderlying
			// unwraps it to the ForegroundColorSpan.
			int middle = spaces.toString().indexOf(lines[i]) + 1;
			CharacterStyle span = spaces.getSpans(middle, middle + 1, CharacterStyle.class)[0];
			assertEquals(colours[i], ((ForegroundColorSpan) span.getUnderlying()).getForegroundColor());
		}

		// The action is sent asynchronously, so the test waits for the notification before reading
		// the ExecuteMobileAction body with ActionID 2002 and WksId 1002.
		shadowOf(details).clickMenuItem(R.id.action_RebootThawed);
		Console.waitFor(() -> notificationText() != null);
		JSONObject action = Console.last("ExecuteMobileAction");
		assertEquals(2002, action.getInt("ActionID"));
		assertEquals("1002", action.getJSONArray("Workstations").getJSONObject(0).getString("WksId"));
		assertEquals(details.getString(R.string.action_message_single, details.getString(R.string.btn_reboot_thawed), "LAB-A-02"),
				notificationText());
	}

	@Test
	public void actionOnOfflineComputerShowsPartialMessage() throws Exception {
		// Row 0 is KIOSK-01, shown offline on the home, so the restart reaches 0 of 1 computers;
		// the dialog says so and the single-computer notification is still posted.
		ComputerDetailsLayout details = open(0);
		shadowOf(details).clickMenuItem(R.id.itemRestart);
		Console.waitFor(() -> dialog(details) != null);
		assertEquals("The action reached 0 of 1 computers; the others are offline.", Console.dialogText(details));
		assertEquals(details.getString(R.string.action_message_single, details.getString(R.string.lbl_restart), "KIOSK-01"),
				notificationText());
	}

	/** Taps the row on the home and starts the details screen as the home asks. */
	private ComputerDetailsLayout open(int index) throws Exception {
		ManageComputerHome home = Robolectric.buildActivity(ManageComputerHome.class).setup().get();
		ListView list = home.findViewById(R.id.lvComputers);
		Console.waitFor(() -> rows(list).getCount() == 11);
		// The position passed to performItemClick counts the list's header views, while the id
		// argument is the bare row index.
		list.performItemClick(row(list, index), index + list.getHeaderViewsCount(), index);
		Console.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(ComputerDetailsLayout.class, intent).setup().get();
	}

	private String notificationText() {
		ShadowNotificationManager manager = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// Returns null while nothing is posted so waitFor can poll; otherwise the EXTRA_TEXT of
		// the first notification.
		return manager.getAllNotifications().isEmpty() ? null
				: String.valueOf(manager.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
