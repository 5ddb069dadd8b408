/*
 * Lets the user turn push-notification options on or off and pick an alert tone, writing each
 * change straight to NotificationSettingsManager. Each checkbox is tagged with one of the ID_VIEW_
 * constants, and one shared listener passes that tag and the new state to saveSettings, which
 * picks the setter. Turning off show alerts hides the other options, both at start and on change.
 * The tone row opens the system ringtone picker, and the picked URI comes back in
 * onActivityResult, where it is saved and its title shown.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.NotificationSettingsManager;

public class NotificationSettingsActivity extends ActionBarBaseActivity {
	/**
	 * View tags for the settings rows, passed to saveSettings by the checkbox listener. The tone
	 * row carries ID_VIEW_ALERT_TONE but is handled by its click listener instead.
	 */
	public static final int ID_VIEW_SHOWALERT         = 0;
	public static final int ID_VIEW_DISPLAY_ALERT_POPUP                 = 1;
	public static final int ID_VIEW_PLAY_SOUND               = 2;
	public static final int ID_VIEW_ALERT_TONE                = 3;
	public static final int ID_VIEW_VIBRATE                   = 4;

	private TextView   mtvSelectedTone;
	private LinearLayout mllOtherSettings;
	private NotificationSettingsManager mSettings;

	private View.OnClickListener selectedToneClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showNotificationTonePicker();
		}
	};

	/**
	 * Views without an Integer tag are ignored; the new state is boxed as Object and cast back to
	 * Boolean in saveSettings.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			Object tag = buttonView.getTag();
			if (tag == null || !(tag instanceof Integer)) return;
			saveSettings((Integer)buttonView.getTag(), isChecked);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notifications_layout);
		setActionBarTitle(getBaseContext(), R.string.push_notif_pref);
		updateBackButton();

		// Show other settings only when "Show alerts" is checked
		mSettings = new NotificationSettingsManager(getApplicationContext());
		CheckBox cb = (CheckBox) findViewById(R.id.cbShowAlerts);
		// Each box gets its saved value before the listener is attached, so filling in the screen
		// writes nothing back.
		cb.setChecked(mSettings.showAlert());
		cb.setTag(NotificationSettingsActivity.ID_VIEW_SHOWALERT);
		cb.setOnCheckedChangeListener(onCheckedChangedListener);

		cb = (CheckBox) findViewById(R.id.cbDisplayAlertPopup);
		cb.setChecked(mSettings.displayAlertPopup());
		cb.setTag(NotificationSettingsActivity.ID_VIEW_DISPLAY_ALERT_POPUP);
		cb.setOnCheckedChangeListener(onCheckedChangedListener);

		cb = (CheckBox) findViewById(R.id.cbPlaySound);
		cb.setChecked(mSettings.playSound());
		cb.setTag(NotificationSettingsActivity.ID_VIEW_PLAY_SOUND);
		cb.setOnCheckedChangeListener(onCheckedChangedListener);

		cb = (CheckBox) findViewById(R.id.cbVibrate);
		cb.setChecked(mSettings.vibrate());
		cb.setTag(NotificationSettingsActivity.ID_VIEW_VIBRATE);
		cb.setOnCheckedChangeListener(onCheckedChangedListener);

		mllOtherSettings = (LinearLayout) findViewById(R.id.llOtherSettings);
		RelativeLayout rlTone = (RelativeLayout) findViewById(R.id.rlAlertTone);
		mtvSelectedTone = (TextView) findViewById(R.id.tvSelectedTone);

		rlTone.setOnClickListener(selectedToneClickedListener);
		rlTone.setTag(NotificationSettingsActivity.ID_VIEW_ALERT_TONE);
		try {
			// Show the title of the currently selected tone
			String alertTone = mSettings.getAlertTone("");
			// An empty saved tone shows the silent label; otherwise the title comes from the
			// ringtone at that URI, and any failure is logged with the text left as it was.
			String toneName = TextUtils.isEmpty(alertTone) ? getString(R.string.settings_alert_tone_silent)
					: RingtoneManager.getRingtone(this, Uri.parse(alertTone)).getTitle(this);
			mtvSelectedTone.setText(toneName);
		} catch (Exception e) {
			DeepFreezeLogger.LogE("NotifSettingsFragment", e.getMessage());
		}

		// Other notification settings are visible only if Notifications are enabled
		if (!mSettings.showAlert()) {
			mllOtherSettings.setVisibility(View.GONE);
		}

	}

	/**
	 * value must be a Boolean for every handled ID; unknown IDs, including ID_VIEW_ALERT_TONE, are
	 * ignored.
	 */
	private void saveSettings(int ID, Object value) {
		switch (ID) {
		case NotificationSettingsActivity.ID_VIEW_PLAY_SOUND:
			mSettings.setPlaySound((Boolean)value);
			break;
		case NotificationSettingsActivity.ID_VIEW_DISPLAY_ALERT_POPUP:
			mSettings.setDisplayAlertPopup((Boolean)value);
			break;
		case NotificationSettingsActivity.ID_VIEW_SHOWALERT:
			mSettings.setShowAlert((Boolean)value);
			mllOtherSettings.setVisibility((Boolean)value ? View.VISIBLE : View.GONE);
			break;
		case NotificationSettingsActivity.ID_VIEW_VIBRATE:
			mSettings.setVibrate((Boolean)value);
			// Turning vibrate on gives a 500 ms test vibration when the device has a vibrator;
			// turning it off only saves the setting.
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if(vibrator != null && vibrator.hasVibrator()) {
				if ((Boolean)value) {
					vibrator.vibrate(500);
				}
			}
			break;
		default: break;
		}
	}


	private void showNotificationTonePicker() {
		// The picker lists notification sounds, offers silent and default entries and preselects
		// the saved tone; its reply arrives under request code 999.
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.settings_push_notifs_alert_tone));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mSettings.getAlertTone("")));

		startActivityForResult(intent, 999);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and a cancelled picker leave the saved tone unchanged.
		if (resultCode == RESULT_OK && requestCode == 999) {
			Uri pickedToneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// The Silent entry is picked as a null URI and saved as an empty tone
			mSettings.setAlertTone(pickedToneUri == null ? "" : pickedToneUri.toString());
			// The label follows the same rule as at start: the silent text for a null URI, the
			// ringtone title otherwise.
			String toneName = (pickedToneUri == null) ? getString(R.string.settings_alert_tone_silent)
					: RingtoneManager.getRingtone(this, pickedToneUri).getTitle(this);
			mtvSelectedTone.setText(toneName);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
