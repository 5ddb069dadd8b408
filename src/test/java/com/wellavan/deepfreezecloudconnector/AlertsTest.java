/*
 * Drives the alerts screen on an 800dp-tall screen, which leaves room for every row read by ids(),
 * since that reads only laid-out child views. Each test signs in, opens AlertsActivity and waits
 * for the expected alert ids. It then sends raw MotionEvents or clicks, and checks the rows shown
 * and the GetAlerts and AlertAction requests Console records.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wellavan.deepfreezecloudconnector.parser.AlertInfo;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The alerts screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AlertsTest {

	private ActivityController<AlertsActivity> controller;
	private AlertsActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Console.reset();
		Console.signIn(RuntimeEnvironment.getApplication());
	}

	private void open(List<Long> expected) throws Exception {
		controller = Robolectric.buildActivity(AlertsActivity.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.lvAlerts);
		// The shown ids must equal the expected list exactly, in order.
		Console.waitFor(() -> ids().equals(expected));
	}

	/** Ids of the alert rows shown. */
	private List<Long> ids() {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows tagged with an AlertInfo count, so headers, footers and a message row are
			// skipped.
			if (list.getChildAt(i).getTag() instanceof AlertInfo) {
				ids.add(((AlertInfo) list.getChildAt(i).getTag()).getId());
			}
		}
		return ids;
	}

	private View row(int position) {
		// Adds the header count and subtracts the first visible position to get a child index; the
		// result is null when the row is not laid out.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** A finger put down at (x, y) on the list, moved by (dx, dy) and lifted. */
	private void drag(float x, float y, float dx, float dy) throws Exception {
		// All three events share one down time. The UP point decides tap, swipe or pull in the
		// list's dispatchTouchEvent.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private float middle(int position) {
		return row(position).getTop() + row(position).getHeight() / 2f;
	}

	private void confirm() throws Exception {
		// The dialog is looked up by the lbl_error string used as its fragment tag, and its
		// button_dialog_ok1 accepts it.
		Console.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.lbl_error)) != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(activity.getString(R.string.lbl_error));
		dialog.getDialog().findViewById(R.id.button_dialog_ok1).performClick();
	}

	/** The last of the first n requests of this API the console received. */
	private static JSONObject waitForRequests(String api, int n) throws Exception {
		Console.waitFor(() -> {
			try {
				return Console.received(api).length() >= n;
			} catch (Exception e) {
				// Console.received may throw a checked exception, which the lambda cannot, so it
				// is rethrown unchecked.
				throw new RuntimeException(e);
			}
		});
		// Index n - 1 picks the nth request, so callers pass the running count of that API's
		// requests.
		return Console.received(api).getJSONObject(n - 1);
	}

	@Test
	public void viewsListAllUnreadAndReviewedAlerts() throws Exception {
		open(Arrays.asList(101L, 102L, 103L, 104L, 105L));
		assertEquals(0, Console.last("GetAlerts").getInt("AlertType"));
		activity.findViewById(R.id.rbUnreadAlerts).performClick();
		Console.waitFor(() -> ids().equals(Arrays.asList(101L, 104L)));
		assertEquals(1, Console.last("GetAlerts").getInt("AlertType"));
		activity.findViewById(R.id.rbReviewedAlerts).performClick();
		Console.waitFor(() -> ids().equals(Arrays.asList(103L, 105L)));
		assertEquals(2, Console.last("GetAlerts").getInt("AlertType"));
		assertEquals(activity.getString(R.string.lbl_delete_all_reviewed),
				((TextView) activity.findViewById(R.id.alertAction)).getText().toString());
	}

	@Test
	public void swipeRightReviewsTheAlert() throws Exception {
		open(Arrays.asList(101L, 102L, 103L, 104L, 105L));
		// 120 px sideways with no vertical movement passes the slop, so row 1 (alert 102) gets an
		// LR swipe.
		drag(list.getWidth() / 2f, middle(1), 120, 0);
		Console.waitFor(() -> row(1).findViewById(R.id.btnReview).isShown());
		// A zero-length drag is a tap; 10 px from the left edge it must land on the shown review
		// button to send Action 1.
		drag(10, middle(1), 0, 0);
		JSONObject action = waitForRequests("AlertAction", 1);
		assertEquals(1, action.getInt("Action"));
		assertEquals(102, action.getLong("AlertId"));
	}

	@Test
	public void swipeLeftDeletesTheAlertAfterConfirm() throws Exception {
		open(Arrays.asList(101L, 102L, 103L, 104L, 105L));
		// -120 px is an RL swipe on row 2 (alert 103), after which the delete button near the
		// right edge is tapped.
		drag(list.getWidth() / 2f, middle(2), -120, 0);
		Console.waitFor(() -> row(2).findViewById(R.id.btnDelete).isShown());
		drag(list.getWidth() - 10, middle(2), 0, 0);
		confirm();
		JSONObject action = waitForRequests("AlertAction", 1);
		assertEquals(2, action.getInt("Action"));
		assertEquals(103, action.getLong("AlertId"));
		Console.waitFor(() -> ids().equals(Arrays.asList(101L, 102L, 104L, 105L)));
	}

	@Test
	public void marksAllReviewedThenDeletesAllReviewed() throws Exception {
		open(Arrays.asList(101L, 102L, 103L, 104L, 105L));
		// In the all-alerts view this sends a bulk review (Action 1, AlertId -1) with no dialog;
		// in the reviewed view it sends a bulk delete only after confirm.
		activity.findViewById(R.id.alertAction).performClick();
		JSONObject action = waitForRequests("AlertAction", 1);
		assertEquals(1, action.getInt("Action"));
		assertEquals(-1, action.getLong("AlertId"));

		activity.findViewById(R.id.rbReviewedAlerts).performClick();
		Console.waitFor(() -> ids().size() == 5);
		activity.findViewById(R.id.alertAction).performClick();
		confirm();
		// This is the second AlertAction request overall, so n is 2.
		action = waitForRequests("AlertAction", 2);
		assertEquals(2, action.getInt("Action"));
		assertEquals(-1, action.getLong("AlertId"));
	}

	@Test
	public void tapMarksReadThenOpensHomeForTheAlert() throws Exception {
		open(Arrays.asList(101L, 102L, 103L, 104L, 105L));
		// A zero-length drag on row 0 is a tap, which must first send Action 0 for alert 101 and
		// then start ManageComputerHome for it.
		drag(list.getWidth() / 2f, middle(0), 0, 0);
		JSONObject action = waitForRequests("AlertAction", 1);
		assertEquals(0, action.getInt("Action"));
		assertEquals(101, action.getLong("AlertId"));
		Console.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ManageComputerHome.class.getName(), home.getComponent().getClassName());
		assertEquals(101, home.getLongExtra("AlertId", 0));
	}

	@Test
	public void pullDownAsksForTheAlertsAgain() throws Exception {
		open(Arrays.asList(101L, 102L, 103L, 104L, 105L));
		// Opening makes one GetAlerts request, so a second one shows the pull caused a reload.
		assertEquals(1, Console.received("GetAlerts").length());
		drag(list.getWidth() / 2f, middle(0), 0, 200);
		waitForRequests("GetAlerts", 2);
	}

	@Test
	public void notificationForAnotherSiteWhileOpenShowsThatSite() throws Exception {
		open(Arrays.asList(101L, 102L, 103L, 104L, 105L));
		// A NotifMeantFor extra delivered to the running activity must replace the list with the
		// alerts of the site it names.
		controller.newIntent(new Intent(activity, AlertsActivity.class).putExtra("NotifMeantFor", "admin@example.com|Library Branch|1"));
		Console.waitFor(() -> ids().equals(Arrays.asList(201L)));
	}

	@Test
	public void noReviewedAlertsShowsTheMessageRow() throws Exception {
		// Selects another site before opening, one whose only alert is 201.
		SecurityMgr.saveToPrefs(RuntimeEnvironment.getApplication(), "__SELECTED_SITE__",
				"5E1A0001-7C3B-4D2E-9F10-00000000A002");
		open(Arrays.asList(201L));
		activity.findViewById(R.id.rbReviewedAlerts).performClick();
		// With no reviewed alerts, a single non-alert row must show wrn_no_reviewed_alerts, and no
		// error dialog may open.
		Console.waitFor(() -> row(0) != null && !(row(0).getTag() instanceof AlertInfo));
		assertEquals(activity.getString(R.string.wrn_no_reviewed_alerts),
				((TextView) row(0).findViewById(R.id.tvAlertTitle)).getText().toString());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.lbl_error)) == null);
	}
}
