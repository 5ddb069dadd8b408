/*
 * Central store for the app's key-value state in Android SharedPreferences: login and selection
 * keys, a cached list of sites as JSON strings, per-site unread alert counts and reviewed flags,
 * and indexed lists of notification messages. Two kinds of file are used: one fixed-name main
 * file, and per-feature files named by the package name plus a suffix. Site methods read
 * __SITE_COUNT__ and then __SITE_n__ for n from 0 to count-1, so saveToPrefsSiteInfos must run
 * before any lookup that resolves the selected site or sums alert counts. Writes go through apply,
 * and most failures are caught and logged or ignored rather than thrown.
 */
package com.wellavan.deepfreezecloudconnector.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellavan.deepfreezecloudconnector.parser.AlertCounts;
import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SecurityMgr 
{
	public final static String TAG = "SecurityMgr";
	public static final String PREFS_USER_TYPE = "__USERTYPE__";
	public static final String PREFS_WEB_API_URL = "__WEB_API_URL__";
	public static final String PREFS_SELECTED_SITE_KEY = "__SELECTED_SITE__";
	public static final String PREFS_SCAN_ON_LAUNCH_KEY = "__SCAN_ON_LAUNCH__";
	public static final String PREFS_LOGIN_PASSWORD_KEY = "__PASSWORD__";
	public static final String PREFS_LOGIN_USERNAME_KEY = "__USERNAME__";
	public static final String PREFS_AUTO_LOGIN = "__AUTOLOGIN__";
	/**
	 * Formatted with a site's list index; index 2 gives __SITE_2__.
	 */
	public static final String PREFS_SITE_ID = "__SITE_%d__";
	public static final String PREFS_SITE_COUNT = "__SITE_COUNT__";
	public static final String PREFS_NOTIFICATIONS = "__NOTIFICATIONS__";
	/**
	 * Formatted with a site ID; ID abc gives __ALERT_abc__.
	 */
	public static final String PREFS_ALERT_COUNT = "__ALERT_%s__";
	public static final String PREFS_REVIEWED_ALERTS_REMAINS = "__REVIEWED_ALERTS_REMAINS_%s__";
	private static final String PREFS_NEW_DF_ACTION_SUPPORTED = "__NEW_DF_ACTION_SUPPORTED__";
	
	//-------gcm stuff--------
	public static final String GCM_TOKEN_KEY = "__GCM_TOKEN__";
	public static final String SENT_TOKEN_TO_SERVER = "__SENT_TOKEN_TO_SERVER__";
	
	/**
	 * Main preferences file with a fixed name, private to the app; every method without a
	 * prefFileName argument uses it.
	 */
	public static SharedPreferences getSharedPreferencesPrivate(Context context)
	{
		return context.getSharedPreferences("com.wellavan.deepfreezecloudconnector", Context.MODE_PRIVATE);
	}
	
	/**
	 * The file name is the package name followed by prefFileName, so "_notification_settings"
	 * gives a file separate from the main one.
	 */
	public static SharedPreferences getSharedPreferencesPrivate(Context context, String prefFileName)
	{
		return context.getSharedPreferences(context.getPackageName() + prefFileName , Context.MODE_MULTI_PROCESS);
	}

	public static void saveToPrefs(Context context, String key, String value)
	{
		try {
			SharedPreferences.Editor editor = getSharedPreferencesPrivate(context).edit();
			editor.putString(key, value);
			editor.apply();
		} catch (Exception e) 
		{
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}
	
	/**
	 * Picks the typed put method from the runtime type of value. A null or unsupported type leaves
	 * saved false, so nothing is applied, and any exception is swallowed without logging.
	 */
	public static void saveToPrefs(Context context, String prefFileName, String key, Object value)
	{
		try {
			SharedPreferences.Editor editor = getSharedPreferencesPrivate(context, prefFileName).edit();
			boolean saved = false;
			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
				saved = true;
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
				saved = true;
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
				saved = true;
			} else if (value instanceof String) {
				editor.putString(key, (String) value);
				saved = true;
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
				saved = true;
			}
			if (saved)
				editor.apply();
		} catch (Exception e) {
		}
	}
	
	/**
	 * If the key holds a non-String value, getString throws ClassCastException, which is logged,
	 * and defaultValue is returned.
	 */
	public static String getFromPrefs(Context context, String key, String defaultValue)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		String ret = defaultValue;
		try {
			ret = pref.getString(key, defaultValue);
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
		return ret;
	}
	
	
	public static void saveToPrefsInt(Context context, String key, int value)
	{
		try {
			SharedPreferences.Editor editor = getSharedPreferencesPrivate(context).edit();
			editor.putInt(key, value);
			editor.apply();
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}
	
	public static int getFromPrefsInt(Context context, String key, int defaultValue)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		int ret = defaultValue;
		try {
			ret = pref.getInt(key, defaultValue);
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
		return ret;
	}
	
	public static String getFromPrefsString(Context context, String prefFileName, String key, String defaultValue)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context, prefFileName);
		String ret = defaultValue;
		try {
			ret = pref.getString(key, defaultValue);
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Unlike the main-file readers, a type mismatch here yields defaultValue without logging.
	 */
	public static boolean getFromPrefsBoolean(Context context, String prefFileName, String key, boolean defaultValue)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context, prefFileName);
		boolean ret = defaultValue;
		try {
			ret = pref.getBoolean(key, defaultValue);
		} catch (Exception e) {
		}
		return ret;
	}
	
	public static boolean getFromPrefsBoolean(Context context, String key, boolean defaultValue)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		boolean ret = defaultValue;
		try {
			ret = pref.getBoolean(key, defaultValue);
		} catch (Exception e) {
		}
		return ret;
	}
	
		
	public static void saveToPrefsSiteInfos(Context context, ArrayList<WebResponseData> responseData)
	{ 
		try 
		{
			// A null or empty list returns early, so the sites cached earlier remain.
			if(responseData == null || responseData.size() <= 0) 
				return;
			
			SharedPreferences.Editor editor = getSharedPreferencesPrivate(context).edit();
			// The count and the entries go through one editor, so they become visible together
			// after apply. Entries above a smaller new count stay in the file but are never read,
			// because every reader stops at the count.
			int count = responseData.size();
			editor.putInt(PREFS_SITE_COUNT, count);
			for(int i=0; i<count; i++) 
			{
				String key = String.format(Locale.getDefault(), PREFS_SITE_ID, i);
				WebResponseData resp = responseData.get(i);
				// Stored as WebResponseData JSON, but every reader parses it with SiteInfo.parse.
				String json = resp.toJson();
				editor.putString(key, json);
			}
			editor.apply();
		} catch (Exception e) 
		{
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}	
	

	/**
	 * Missing entries are skipped; a parse error on any entry discards all results and returns an
	 * empty list.
	 */
	public static ArrayList<SiteInfo> getFromPrefsSiteInfos(Context context)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		ArrayList<SiteInfo> sites = new ArrayList<SiteInfo>();
		try {
			int count = pref.getInt(PREFS_SITE_COUNT, 0);
			if(count > 0) {		
				for(int i=0; i<count; i++)
				{
					String key = String.format(Locale.getDefault(), PREFS_SITE_ID, i);
					String json = pref.getString(key, null);
					if(json != null) {
						SiteInfo site = new SiteInfo();
						site.parse(new JSONObject(json));
						sites.add(site);
					}
				}
			}
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
			return new ArrayList<SiteInfo>();
		}
		return sites;
	}

	
	/**
	 * Scans every stored site and keeps the last one whose ID matches __SELECTED_SITE__, ignoring
	 * case. Returns null when none matches or when any entry fails to parse.
	 */
	public static SiteInfo getFromPrefsSiteInfo(Context context)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		SiteInfo site = null;
		try {
			int count = pref.getInt(PREFS_SITE_COUNT, 0);
			String selected_site = pref.getString(PREFS_SELECTED_SITE_KEY, "");
			for(int i=0; i<count; i++)
			{
				String key = String.format(Locale.getDefault(), PREFS_SITE_ID, i);
				String json = pref.getString(key, null);
				if(json != null) {
					SiteInfo temp_site = new SiteInfo();
					temp_site.parse(new JSONObject(json));
					if(temp_site.getSiteID().equalsIgnoreCase(selected_site)){
						site = temp_site;
					}
				}
			}
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
			return null;
		}
		return site;
	}

	
	//-------------------notification

	public static ArrayList<String> getAllNotificationMessages(Context context) {
		
		ArrayList<String> notifications = new ArrayList<>();
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		try {
			
			// Reads the size key and then entries __NOTIFICATIONS__0 onward. An absent entry is
			// added as null, while the prefFileName variant skips it.
			int size = pref.getInt(PREFS_NOTIFICATIONS + "_size" , 0);
			for (int i = 0; i < size; i++) {
				
				String item = pref.getString(PREFS_NOTIFICATIONS + i, null);
				notifications.add(item);
			}
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
		return notifications;
	}
	
	public static void addNotificationMessage(Context context, String message) {
		
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		try {
			
			SharedPreferences.Editor editor = pref.edit();
			ArrayList<String> notifications = getAllNotificationMessages(context);
			// The new entry's index is the current list length: with size 2 it writes
			// __NOTIFICATIONS__2 and sets the size to 3.
			editor.putString(PREFS_NOTIFICATIONS + notifications.size(), message);
			editor.putInt(PREFS_NOTIFICATIONS + "_size", pref.getInt(PREFS_NOTIFICATIONS + "_size", 0) + 1);
			editor.apply();
			
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}		
	}
	
	public static void clearNotificationMessageList(Context context) {
		
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		try {
			
			SharedPreferences.Editor editor = pref.edit();
									
			// Only indices below the stored size are removed; the size key goes too, so the next
			// add starts again at index 0.
			int size = pref.getInt(PREFS_NOTIFICATIONS + "_size" , 0);
			for (int i = 0; i < size; i++) {
				
				if (pref.contains(PREFS_NOTIFICATIONS + i)) {
					
					editor.remove(PREFS_NOTIFICATIONS + i);
				}
			}
			
			editor.remove(PREFS_NOTIFICATIONS + "_size");
			editor.apply();
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}

	//-------- end notifications
	
	public static void clearAllSavedPrefs(Context context)
	{
		try {
			SharedPreferences pref = getSharedPreferencesPrivate(context);
			// Clears only the main file; files named by prefFileName keep their contents.
			pref.edit().clear().apply();
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}
	
	/**
	 * Hashes the UTF-16LE bytes of input, so each character contributes two bytes; "A" hashes the
	 * bytes 41 00.
	 */
	public static String sha1(String input) throws UnsupportedEncodingException
	{
		MessageDigest mDigest = null;
		try {
			mDigest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
		
	    mDigest.reset();
	    byte[] result = mDigest.digest(input.getBytes("UTF-16LE"));
	    // BigInteger drops leading zero bytes, so a width of twice the digest length (40 for
	    // SHA-1) zero-pads the uppercase hex back to full length.
	    String retval = String.format("%0" + (result.length*2) + "X", new BigInteger(1, result));
	    if (retval.length() == 39) {
	    	retval = "0" + retval;
	    }
	    return retval;	
	}
	
	/**
	 * Writes each site's unread count under __ALERT_<siteID>__ in a single apply; sites not in the
	 * list keep their old counts.
	 */
	public static void updateAlertCounts(Context context, ArrayList<AlertCounts> alertCounts)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		SharedPreferences.Editor editor = pref.edit();
		try
		{
			for(AlertCounts count: alertCounts)
			{
				String key = String.format(Locale.getDefault(), PREFS_ALERT_COUNT, count.getSiteID());
				editor.putInt(key, count.getUnreadCount());
			}
			editor.apply();
		}
		catch(Exception e)
		{
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}
	
	/**
	 * Targets the currently selected site. If none is resolved, the resulting exception is caught
	 * and logged and nothing is written.
	 */
	public static void updateAlertCount(Context context, int count)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		SharedPreferences.Editor editor = pref.edit();
		try
		{	
			SiteInfo siteInfo = getFromPrefsSiteInfo(context);
			String key = String.format(Locale.getDefault(), PREFS_ALERT_COUNT, siteInfo.getSiteID());
			editor.putInt(key, count);
			editor.apply();
		}
		catch(Exception e)
		{
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}		
	}
	
	public static String getAlertCount(Context context, String site_id)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);		
		int count = 0;
		try
		{
			// A null site_id sums the counts over every cached site; counts of 60 and 50 give 110.
			if(site_id == null){
				int site_count = pref.getInt(PREFS_SITE_COUNT, 0);
				for(int i=0; i<site_count; i++)
				{
					SiteInfo siteInfo = null;
					String key = String.format(Locale.getDefault(), PREFS_SITE_ID, i);
					String json = pref.getString(key, null);
					if(json != null) {
						siteInfo = new SiteInfo();
						siteInfo.parse(new JSONObject(json));
						key = String.format(Locale.getDefault(), PREFS_ALERT_COUNT, siteInfo.getSiteID());
						count += pref.getInt(key, 0);
					}
				}
			}else{
				String key = String.format(Locale.getDefault(), PREFS_ALERT_COUNT, site_id);
				count = pref.getInt(key, 0);
			}
		}
		catch(Exception e)
		{
			DeepFreezeLogger.LogE(TAG, e.getMessage());	
		}
		
		// Counts over 99 collapse to "99+", and zero returns null rather than "0"; the 110 from
		// the example gives "99+".
		if(count > 99){
			return "99+";
		}
		else if(count != 0){
			return String.valueOf(count);
		}
		return null;
	}
	
	public static void updateReviewedAlertsRemains(Context context, boolean reviewed)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		SharedPreferences.Editor editor = pref.edit();
		try
		{	
			SiteInfo siteInfo = getFromPrefsSiteInfo(context);
			String key = String.format(Locale.getDefault(), PREFS_REVIEWED_ALERTS_REMAINS, siteInfo.getSiteID());
			editor.putBoolean(key, reviewed);
			editor.apply();
		}
		catch(Exception e)
		{
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}		
	}
	
	public static boolean getReviewedAlertsRemains(Context context, String site_id)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);		
		// An absent flag reads as true, and a failure also yields true.
		boolean reviewed = true;
		try
		{
			String key = String.format(Locale.getDefault(), PREFS_REVIEWED_ALERTS_REMAINS, site_id);
			reviewed = pref.getBoolean(key, true);
		}
		catch(Exception e)
		{
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
		
		return reviewed;
	}
	
	public static void setPrefsNewDFActionSupported(Context context, boolean supported)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);
		SharedPreferences.Editor editor = pref.edit();
		try {	
			
			// The key has no format specifiers, so format returns it unchanged.
			String key = String.format(Locale.getDefault(), PREFS_NEW_DF_ACTION_SUPPORTED);
			editor.putBoolean(key, supported);
			editor.apply();
		
		} catch(Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}		
	}
	
	public static boolean getNewDFActionSupported(Context context)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);		
		boolean supported = false;
		try {
			
			String key = String.format(Locale.getDefault(), PREFS_NEW_DF_ACTION_SUPPORTED);
			// An absent flag reads as true; false comes back only when false was stored or the
			// read fails.
			supported = pref.getBoolean(key, true);
			
		} catch(Exception e) {			
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
		
		return supported;
	}
	
	/**
	 * Returns true as soon as a site other than the selected one (compared ignoring case) has an
	 * unread count above zero.
	 */
	public static boolean needSiteExpand(Context context)
	{
		SharedPreferences pref = getSharedPreferencesPrivate(context);	
		boolean need_expand = false;
		try
		{			
			int site_count = pref.getInt(PREFS_SITE_COUNT, 0);
			String selected_site = pref.getString(PREFS_SELECTED_SITE_KEY, "");
			
			for(int i=0; i<site_count; i++)
			{
				SiteInfo siteInfo = null;
				String key = String.format(Locale.getDefault(), PREFS_SITE_ID, i);
				String json = pref.getString(key, null);
				if(json != null) {
					siteInfo = new SiteInfo();
					siteInfo.parse(new JSONObject(json));
					key = String.format(Locale.getDefault(), PREFS_ALERT_COUNT, siteInfo.getSiteID());
					int count = pref.getInt(key, 0);
					if(!siteInfo.getSiteID().equalsIgnoreCase(selected_site) && count > 0){
						return true;
					}
				}
			}
		}
		catch(Exception e)
		{
			DeepFreezeLogger.LogE(TAG, e.getMessage());	
		}
		return need_expand;
	}
		
	/**
	 * Entries missing from the file are skipped, so the returned list can be shorter than the
	 * stored size.
	 */
	public static ArrayList<String> getAllNotificationMessages(Context context, String prefFileName, String key_prefix) {
		
		ArrayList<String> notifications = new ArrayList<>();
		SharedPreferences pref = getSharedPreferencesPrivate(context, prefFileName);
		try {
			
			int size = pref.getInt(key_prefix + "_size" , 0);
			for (int i = 0; i < size; i++) {
				
				if (pref.contains(key_prefix + i)) {
					
					String item = pref.getString(key_prefix + i, null);
					notifications.add(item);
				}	
			}
		} catch (Exception e) {
			
		}
		return notifications;
	}
	
	public static void addNotificationMessage(Context context, String prefFileName, String key_prefix, String message) {
		
		ArrayList<String> notifications = getAllNotificationMessages(context, prefFileName, key_prefix);
		SharedPreferences pref = getSharedPreferencesPrivate(context, prefFileName);
		try {
			
			SharedPreferences.Editor editor = pref.edit();
			// The new index is the number of entries present, and the size becomes the stored size
			// plus one; with three entries, key prefix3 is written and the size becomes 4.
			editor.putString(key_prefix + notifications.size(), message);
			editor.putInt(key_prefix + "_size", pref.getInt(key_prefix + "_size", 0) + 1);
			editor.apply();	
			
		} catch (Exception e) {
			
		}		
	}
	
	/**
	 * Removes the entries below the stored size and then the size key; all failures are ignored.
	 */
	public static void clearNotificationMessageList(Context context, String prefFileName, String key_prefix) {
		
		SharedPreferences pref = getSharedPreferencesPrivate(context, prefFileName);
		try {
			
			SharedPreferences.Editor editor = pref.edit();
									
			int size = pref.getInt(key_prefix + "_size" , 0);
			for (int i = 0; i < size; i++) {
				
				if (pref.contains(key_prefix + i)) {
					
					editor.remove(key_prefix + i);
				}
			}
			
			editor.remove(key_prefix + "_size");
			editor.apply();
			
		} catch (Exception e) {
			
		}
	}
}
