/*
 * Reads and writes notification preferences (show alert, popup, sound, vibration, alert tone) and
 * a list of past notification messages. All of it lives in a shared-preferences file named by the
 * package name plus "_notification_settings", reached through SecurityMgr. Call init once after
 * construction to seed defaults. The boolean getters fall back to true when a key is absent, so
 * flags that were never set behave as enabled even before init. List operations go to
 * SecurityMgr's indexed-list helpers with the previous_notif_msgs prefix.
 */
package com.wellavan.deepfreezecloudconnector.util;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;

public class NotificationSettingsManager {
	
	private Context _context;
	public static final String PREF_FILE_NOTIFICATIONS_SETTINGS = "_notification_settings";
	
	public static final String KEY_BOOL_SETTINGS_FIRST_TIME = "first_time";
	public static final String KEY_BOOL_SETTINGS_SHOW_ALERT = "show_alert";
	public static final String KEY_BOOL_SETTINGS_DISPLAY_POPUP = "display_popup";
	public static final String KEY_BOOL_SETTINGS_PLAY_SOUND = "play_sound";
	public static final String KEY_BOOL_SETTINGS_VIBRATE = "vibrate";
	
	public static final String KEY_STR_SETTINGS_ALERT_TONE = "alert_tone";
	public static final String KEY_STR_PREVIOUS_NOTIF_MSG = "previous_notif_msgs";
	
	public NotificationSettingsManager(Context context){		
		_context = context;		
	}
	
	public void init(){
		// The first_time flag records that the defaults were written, and it is saved last, so if
		// init stops before that step the defaults are written again on the next call.
		boolean defaultsSaved = SecurityMgr.getFromPrefsBoolean(_context, PREF_FILE_NOTIFICATIONS_SETTINGS, KEY_BOOL_SETTINGS_FIRST_TIME, false);
		if(!defaultsSaved){
			// set default values
			setShowAlert(true);
			setDisplayAlertPopup(true);
			setPlaySound(true);
			setVibrate(true);
			// When the system reports no default notification sound, the fixed system ringtone
			// settings URI is stored instead.
			Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(_context, RingtoneManager.TYPE_NOTIFICATION);
			if(defaultUri == null) defaultUri = Uri.parse("content://settings/system/ringtone");
			if(defaultUri != null){
				setAlertTone(defaultUri.toString());
			}
			// save
			save(KEY_BOOL_SETTINGS_FIRST_TIME, true);
		}
	}
	
	/**
	 * SecurityMgr writes only Boolean, Integer, Long, String and Float values; any other type is
	 * dropped without notice.
	 */
	private void save(String key, Object value) {
		SecurityMgr.saveToPrefs(_context, PREF_FILE_NOTIFICATIONS_SETTINGS, key, value);
	}
		
	public boolean showAlert(){		
		return SecurityMgr.getFromPrefsBoolean(_context, PREF_FILE_NOTIFICATIONS_SETTINGS, KEY_BOOL_SETTINGS_SHOW_ALERT, true);
	}
	
	public void setShowAlert(boolean value){
		save(KEY_BOOL_SETTINGS_SHOW_ALERT, value);
	}
	
	public boolean displayAlertPopup(){
		return SecurityMgr.getFromPrefsBoolean(_context, PREF_FILE_NOTIFICATIONS_SETTINGS, KEY_BOOL_SETTINGS_DISPLAY_POPUP, true);
	}
	
	public void setDisplayAlertPopup(boolean value){
		save(KEY_BOOL_SETTINGS_DISPLAY_POPUP, value);
	}
	
	public boolean playSound(){
		return SecurityMgr.getFromPrefsBoolean(_context, PREF_FILE_NOTIFICATIONS_SETTINGS, KEY_BOOL_SETTINGS_PLAY_SOUND, true);
	}
	
	public void setPlaySound(boolean value){
		save(KEY_BOOL_SETTINGS_PLAY_SOUND, value);
	}
	
	public boolean vibrate(){
		return SecurityMgr.getFromPrefsBoolean(_context, PREF_FILE_NOTIFICATIONS_SETTINGS, KEY_BOOL_SETTINGS_VIBRATE, true);
	}
	
	public void setVibrate(boolean value){
		save(KEY_BOOL_SETTINGS_VIBRATE, value);
	}
	
	/**
	 * Returns defaultValue when no tone was stored, for example if init never ran.
	 */
	public String getAlertTone(String defaultValue){
		return SecurityMgr.getFromPrefsString(_context, PREF_FILE_NOTIFICATIONS_SETTINGS, KEY_STR_SETTINGS_ALERT_TONE, defaultValue);		
	}
	
	public void setAlertTone(String value){
		save(KEY_STR_SETTINGS_ALERT_TONE, value);
	}
	
	public ArrayList<String> getAllNotificationMessages(){
		return SecurityMgr.getAllNotificationMessages(_context, PREF_FILE_NOTIFICATIONS_SETTINGS, KEY_STR_PREVIOUS_NOTIF_MSG);
	}
	
	/**
	 * Appends at the index equal to the number of stored entries and increments the stored size.
	 */
	public void addNotificationMessage(String message){
		SecurityMgr.addNotificationMessage(_context, PREF_FILE_NOTIFICATIONS_SETTINGS, KEY_STR_PREVIOUS_NOTIF_MSG, message);
	}
	
	/**
	 * Clears both the list in the settings file and the separate list kept in the main preferences
	 * file under __NOTIFICATIONS__.
	 */
	public void clearNotificationMessageList(){
		SecurityMgr.clearNotificationMessageList(_context, PREF_FILE_NOTIFICATIONS_SETTINGS, KEY_STR_PREVIOUS_NOTIF_MSG);
		SecurityMgr.clearNotificationMessageList(_context);
	}
}
