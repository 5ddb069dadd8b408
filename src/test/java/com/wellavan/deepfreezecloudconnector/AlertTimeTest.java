/*
 * Checks the time text of an alert row. After Console.signIn, the alerts screen must show an old
 * alert with its full date and time. The adapter's private GetAlertTime is then called by
 * reflection with timestamps from today and yesterday.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;

/** An alert row's time: the time today, "Yesterday, time" the day before, else date and time. */
@RunWith(RobolectricTestRunner.class)
public class AlertTimeTest {

	@Before
	public void setUp() throws Exception {
		Console.reset();
	}

	@Test
	public void alertTimeTextByDay() throws Exception {
		// UTC as the default zone makes the day computed below with ZoneOffset.UTC agree with the
		// default time zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Console.signIn(RuntimeEnvironment.getApplication());
		AlertsActivity activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lvAlerts);
		// the console's alerts are old: a row of 2024-05-02T08:15:00 shows date and time
		Console.waitFor(() -> Console.withText(list, "02-May-24, 08:15 AM") != null);

		// mAdapter and GetAlertTime are private, so the test reaches them through reflection with
		// setAccessible.
		Field field = AlertsActivity.class.getDeclaredField("mAdapter");
		field.setAccessible(true);
		Object adapter = field.get(activity);
		Method time = adapter.getClass().getDeclaredMethod("GetAlertTime", String.class);
		time.setAccessible(true);
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		assertEquals("08:15 AM", time.invoke(adapter, today + "T08:15:00"));
		assertEquals("Yesterday, 08:05 PM", time.invoke(adapter, today.minusDays(1) + "T20:05:00"));
	}
}
