/*
 * Drives the preferences screen under Robolectric and checks two things: each row starts the
 * expected screen, and each choice ends up in saved settings. Before every test, Console is reset
 * and signs in. Each test builds a fresh PreferencesActivity with open(). click() performs a row's
 * click and asserts the class of the intent it started; later screens are built from that same
 * intent. Settings are checked by reading them back through a new NotificationSettingsManager or
 * through SecurityMgr, not only from the views.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.wellavan.deepfreezecloudconnector.util.NotificationSettingsManager;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preferences screen (sign out has its own test, SignOutTest). */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every case starts from Console's reset state with a signed-in
		// user.
		Console.reset();
		Console.signIn(context);
	}

	private PreferencesActivity open() {
		// setup() runs create, start and resume, so the rows are laid out and clickable when this
		// returns.
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	/** Clicks the row and answers the screen it started. */
	private static Intent click(PreferencesActivity preferences, int row, Class<?> expected) {
		preferences.findViewById(row).performClick();
		// The started intent is taken off the queue here. If the row starts nothing, started is
		// null and the next line throws NullPointerException instead of failing an assertion.
		Intent started = shadowOf(preferences).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void notificationSettingsRowOpensSettingsThatAreSaved() {
		Intent intent = click(open(), R.id.tvNotificationSettings, NotificationSettingsActivity.class);
		NotificationSettingsActivity settings = Robolectric.buildActivity(NotificationSettingsActivity.class, intent).setup().get();
		settings.findViewById(R.id.cbPlaySound).performClick();
		// A new manager is read after the click, so the assertion sees the stored value and not a
		// field of the activity.
		assertFalse(new NotificationSettingsManager(context).playSound());
		// the tone picker's Silent entry comes back without a URI, and is saved as no tone
		settings.findViewById(R.id.rlAlertTone).performClick();
		// Answers the picker's own intent with RESULT_OK and an empty Intent that carries no URI
		// extra, which is the Silent case.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		// The default passed is null, so an empty string here shows that a value was actually
		// written.
		assertEquals("", new NotificationSettingsManager(context).getAlertTone(null));
		String silent = settings.getString(R.string.settings_alert_tone_silent);
		assertEquals(silent, ((TextView) settings.findViewById(R.id.tvSelectedTone)).getText().toString());
		// Rebuilt from the same intent, the new screen can only show Silent if the label is taken
		// from saved settings.
		NotificationSettingsActivity reopened = Robolectric.buildActivity(NotificationSettingsActivity.class, intent).setup().get();
		assertEquals(silent, ((TextView) reopened.findViewById(R.id.tvSelectedTone)).getText().toString());
		settings.findViewById(R.id.cbShowAlerts).performClick();
		assertFalse(new NotificationSettingsManager(context).showAlert());
		// Once alerts are turned off, the group holding the other settings is hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.llOtherSettings).getVisibility());
	}

	@Test
	public void scanOnLaunchIsSavedAndOfferedOnlyWithACamera() {
		// Robolectric reports no camera feature until one is set, so this first screen hides the
		// scan-on-launch row.
		assertEquals(View.GONE, open().findViewById(R.id.llScanOnLaunch).getVisibility());

		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		open().findViewById(R.id.cbScanOnLaunch).performClick();
		// The default is 0, so a stored 1 proves the click saved the choice.
		assertEquals(1, SecurityMgr.getFromPrefsInt(context, "__SCAN_ON_LAUNCH__", 0));
	}

	@Test
	public void helpOpensTheHelpPage() {
		PreferencesActivity preferences = open();
		Intent intent = click(preferences, R.id.tvHelp, WebViewActivity.class);
		// The help page reaches WebViewActivity as two extras, url and pageTitle, and the title is
		// the pref_help string.
		assertEquals("https://portal.example/Cloud/en/m/help", intent.getStringExtra("url"));
		assertEquals(preferences.getString(R.string.pref_help), intent.getStringExtra("pageTitle"));
	}

	@Test
	public void shareOpensTheShareChooser() {
		Intent intent = click(open(), R.id.tvShareApp, ShareThisAppActivity.class);
		ShareThisAppActivity share = Robolectric.buildActivity(ShareThisAppActivity.class, intent).setup().get();
		// The share screen starts the chooser on its own during setup, without a click.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The real SEND intent is wrapped in the chooser's EXTRA_INTENT, and its text must mention
		// the app's package name.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(context.getPackageName()));
	}
}
