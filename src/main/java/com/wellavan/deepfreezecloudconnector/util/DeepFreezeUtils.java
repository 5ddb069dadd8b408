/*
 * Static helpers shared by the app's screens and service: building and posting JSON web requests,
 * reading their results, signing out, posting notifications, and small view and value helpers.
 * Every request body starts from createEntityData, which adds the saved login fields and, for all
 * calls but updateSiteList, the selected site. postRequest checks connectivity, then hands the
 * params to execute, which runs an AsyncWebRequest that reports to the caller's listener. The
 * alert notification helpers share a stored list of messages through NotificationSettingsManager:
 * startNotification grows it and ClearAllNotifications empties it. A JSONException while building
 * a request is logged, and that request is not sent.
 */
package com.wellavan.deepfreezecloudconnector.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.wellavan.deepfreezecloudconnector.AlertPopupActivity;
import com.wellavan.deepfreezecloudconnector.AlertsActivity;
import com.wellavan.deepfreezecloudconnector.BuildConfig;
import com.wellavan.deepfreezecloudconnector.LoginActivity;
import com.wellavan.deepfreezecloudconnector.MainService;
import com.wellavan.deepfreezecloudconnector.MessageDialogFragment;
import com.wellavan.deepfreezecloudconnector.R;
import com.wellavan.deepfreezecloudconnector.parser.ProductDetails;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;
import com.wellavan.deepfreezecloudconnector.parser.WorkstationDetails;
import com.wellavan.deepfreezecloudconnector.view.ParcelableTagItem;
import com.wellavan.deepfreezecloudconnector.view.TagItem;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequest;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequestListener;
import com.wellavan.deepfreezecloudconnector.webapi.WebRequestParams;
import com.wellavan.deepfreezecloudconnector.webapi.WebResponseResult;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepFreezeUtils {

	/**
	 * Log tag for failures caught here; searchComputers, getComputerDetailEx and updateSiteList
	 * log under the caller's tag instead.
	 */
	private static final String TAG = "DeepFreezeUtils";

	/** Product filter ids of the product filter bar, -1 meaning all products. */
	private static final int[] FILTER_PRODUCTS = {-1, 128, 2, 4, 16, 32, 8};

	/** Error id meaning the saved user name or password hash is no longer accepted. */
	private static final int ERROR_LOGIN = 1;

	/**
	 * Posting again with the same id replaces the notification shown, so status updates replace
	 * each other and alerts replace each other. NOTIFICATION_ALERTS is also the request code of
	 * both alert PendingIntents.
	 */
	private static final int NOTIFICATION_STATUS = 1986;
	private static final int NOTIFICATION_ALERTS = 1987;
	/**
	 * CHANNEL_STATUS is a full channel id, while CHANNEL_ALERTS is only the prefix of the ids that
	 * createAlertChannel builds.
	 */
	private static final String CHANNEL_STATUS = "DeepFreezeAdministrator";
	private static final String CHANNEL_ALERTS = "DeepFreezeAlerts";

	/**
	 * Milliseconds a view or menu item stays disabled after a tap in skipOnClick and
	 * skipOnOptionsItemSelected.
	 */
	private static final long SKIP_CLICK_DELAY = 500;

	/**
	 * Orders items by their display text, as the lists sorted with it show them.
	 */
	public class WebResponseDataComparator implements Comparator<WebResponseData> {
		/**
		 * Collator for the default locale, so order follows that language's rules rather than raw
		 * character codes.
		 */
		private final Collator mCollator = Collator.getInstance();

		@Override
		public int compare(WebResponseData lhs, WebResponseData rhs) {
			return mCollator.compare(getDisplayText(lhs), getDisplayText(rhs));
		}

		private String getDisplayText(WebResponseData data) {
			// Null items, and items whose toString is null, compare as empty text, so the collator
			// never gets a null.
			String text = (data != null) ? data.toString() : null;
			return (text != null) ? text : "";
		}
	}

	/**
	 * A list row that only carries a message, e.g. "nothing found".
	 */
	public class DummyWebResponseData extends WebResponseData {
		private String mMessage;

		public DummyWebResponseData(String message) {
			mMessage = message;
		}

		/**
		 * Reads back the "Message" key that toJson writes; a missing key gives an empty message,
		 * replacing the one given to the constructor.
		 */
		@Override
		public void parse(JSONObject jsonObject) throws JSONException {
			mMessage = jsonObject.optString("Message", "");
		}

		@Override
		public String toJson() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("Message", mMessage);
			return obj.toString();
		}

		/**
		 * This text is what WebResponseDataComparator sorts by.
		 */
		@Override
		public String toString() {
			return mMessage;
		}
	}

	//-------------------web requests

	/**
	 * A POST request for baseUrl + locale + api carrying the JSON body.
	 */
	public static WebRequestParams createWebRequestParam(String baseUrl, String api, String json) {
		// The body goes in with its content type, and the headers repeat that type with an
		// explicit charset and ask for JSON back.
		WebRequestParams params = new WebRequestParams(baseUrl, api, "application/json", json);
		params.setWebMethod(WebRequestParams.WebMethod.POST);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=utf-8");
		headers.put("Accept", "application/json");
		params.AddHeaders(headers);
		return params;
	}

	/**
	 * Search types: 0 computers, 1 policies, 2 groups, 3 everything, 4 groups to move to,
	 * 5 policies to assign, 6 EC profiles, 7 upgrades for the given computers.
	 */
	public static void searchComputers(Activity activity, String query, JSONArray selectedComputers, int productFilter,
			int searchType, String tag, AsyncWebRequestListener listener) {
		// A null query becomes empty text and a null selection an empty array, so every key is
		// always in the body. On JSONException only a log line is written, and the listener is not
		// called.
		try {
			JSONObject entity = createEntityData(activity, true);
			entity.put("SearchType", searchType);
			entity.put("SearchText", (query != null) ? query : "");
			entity.put("ProductFilter", productFilter);
			entity.put("Workstations", (selectedComputers != null) ? selectedComputers : new JSONArray());
			postRequest(activity, "/SearchComputers", entity, listener);
		} catch (JSONException e) {
			DeepFreezeLogger.LogE(tag, e.getMessage());
		}
	}

	public static void getComputerDetailEx(Activity activity, WorkstationDetails workstation, String tag,
			AsyncWebRequestListener listener) {
		try {
			JSONObject entity = createEntityData(activity, true);
			entity.put("WID", workstation.getWId());
			entity.put("WksId", workstation.getWksId());
			entity.put("MachineType", workstation.getMachineType());
			postRequest(activity, "/GetComputerDetailsEx", entity, listener);
		} catch (JSONException e) {
			DeepFreezeLogger.LogE(tag, e.getMessage());
		}
	}

	public static void executeMobileAction(Activity activity, int actionId, JSONArray workstations, JSONObject actionData,
			int productFilter, AsyncWebRequestListener listener) {
		try {
			JSONObject entity = createEntityData(activity, true);
			entity.put("ActionID", actionId);
			entity.put("ProductFilter", productFilter);
			// Null workstations or actionData are sent as an empty array or object, so both keys
			// are always present.
			entity.put("Workstations", (workstations != null) ? workstations : new JSONArray());
			entity.put("ActionData", (actionData != null) ? actionData : new JSONObject());
			postRequest(activity, "/ExecuteMobileAction", entity, listener);
		} catch (JSONException e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}

	public static void getTagList(Activity activity, String wid, String wksId, AsyncWebRequestListener listener) {
		try {
			JSONObject entity = createEntityData(activity, true);
			entity.put("WID", wid);
			entity.put("WksId", wksId);
			postRequest(activity, "/GetTagList", entity, listener);
		} catch (JSONException e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}

	/**
	 * Actions: 0 read, 1 reviewed, 2 delete; alertId -1 means every alert of the selected site.
	 * Runs without the progress dialog when given a context that is not an activity.
	 */
	public static void alertAction(Context context, int action, long alertId, AsyncWebRequestListener listener) {
		try {
			// With a non-activity context such as a service, createEntityData reads the prefs
			// through it, and execute then hides the progress bar.
			JSONObject entity = createEntityData(context, true);
			entity.put("AlertId", alertId);
			entity.put("Action", action);
			postRequest(context, "/AlertAction", entity, listener);
		} catch (JSONException e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}

	/**
	 * Asks the portal for the API URL, then the site list from it. The result's URL is the API
	 * base URL (ending in "/"). Returns false, sending nothing, when offline.
	 */
	public static boolean updateSiteList(Activity activity, String tag, AsyncWebRequestListener listener) {
		// Offline, this returns false without calling the listener, unlike postRequest, which
		// reports the no-connection error through it.
		if (!new ConnectionDetector(activity.getApplicationContext()).IsConnectedtoInternet()) {
			return false;
		}
		try {
			// The first request is a GET that carries the body and content type of the site-list
			// request built below.
			WebRequestParams apiUrlParams = new WebRequestParams("https://portal.example", "/Api/GetApiUrl");
			apiUrlParams.setWebMethod(WebRequestParams.WebMethod.GET);
			// Built with an empty base URL and without SiteID, because createEntityData gets false
			// here.
			WebRequestParams siteListParams = createWebRequestParam("", "/GetSiteList",
					createEntityData(activity, false).toString());
			apiUrlParams.setEntityData(siteListParams.getEntityData(), siteListParams.getContentType());
			// Both requests go to one AsyncWebRequest in this order, with the one listener set on
			// it.
			execute(activity, listener, apiUrlParams, siteListParams);
			return true;
		} catch (JSONException e) {
			DeepFreezeLogger.LogE(tag, e.getMessage());
		}
		return false;
	}

	/**
	 * Missing prefs are sent as empty strings, so the body always has all its keys. Only
	 * updateSiteList passes withSite as false.
	 */
	private static JSONObject createEntityData(Context context, boolean withSite) throws JSONException {
		JSONObject entity = new JSONObject();
		entity.put("UserEmail", SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_LOGIN_USERNAME_KEY, ""));
		entity.put("PasswordHash", SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_LOGIN_PASSWORD_KEY, ""));
		entity.put("AppType", "DMC");
		entity.put("Version", BuildConfig.APP_VERSION);
		if (withSite) {
			entity.put("SiteID", SecurityMgr.getFromPrefs(context, SecurityMgr.PREFS_SELECTED_SITE_KEY, ""));
		}
		return entity;
	}

	/**
	 * Posts to the saved API URL; offline, the listener gets the no-connection error at once.
	 */
	private static void postRequest(Context context, String api, JSONObject entity, AsyncWebRequestListener listener) {
		// The application context is used for the connection check, the error result and the saved
		// URL. The caller's own context still goes to execute, so an activity keeps its progress
		// dialog.
		Context appContext = context.getApplicationContext();
		if (!new ConnectionDetector(appContext).IsConnectedtoInternet()) {
			// The listener runs at once, before postRequest returns. The error id is -1, so
			// needLogout is false for this result.
			listener.onTaskCompleted(new WebResponseResult(appContext, appContext.getString(R.string.lbl_error),
					appContext.getString(R.string.err_no_internet_connection), -1));
			return;
		}
		// If no API URL has been saved, the request is built with an empty base URL.
		String baseUrl = SecurityMgr.getFromPrefs(appContext, SecurityMgr.PREFS_WEB_API_URL, "");
		execute(context, listener, createWebRequestParam(baseUrl, api, entity.toString()));
	}

	private static void execute(Context context, AsyncWebRequestListener listener, WebRequestParams... params) {
		AsyncWebRequest request = new AsyncWebRequest(context);
		request.setOnTaskCompleteListener(listener);
		// A progress dialog needs an activity window
		if (!(context instanceof Activity)) {
			// This is called before execute, so the request has no progress bar to show.
			request.hideProgressBar();
		}
		request.execute(params);
	}

	//-------------------results and messages

	public static String getMessageTitle(WebResponseResult result) {
		// The error label is the title for every result, whatever the result holds.
		return result.getContext().getString(R.string.lbl_error);
	}

	/**
	 * The server's message, or a generic one when it gave none.
	 */
	public static String getMessageFromResult(Context context, WebResponseResult result) {
		// A null result object and an empty message both fall back to the server-not-available
		// text.
		String message = (result.getResult() != null) ? result.getResult().getMessage() : null;
		if (TextUtils.isEmpty(message)) {
			message = context.getString(R.string.err_server_not_available);
		}
		return message;
	}

	public static boolean needLogout(int errorId) {
		// Only ERROR_LOGIN asks for sign-out; the -1 made by postRequest does not.
		return errorId == ERROR_LOGIN;
	}

	public static <T extends FragmentActivity & MessageDialogFragment.MessageDialogListener> void showMessageDialog(
			String title, String message, int okAction, T listener) {
		// Same as the overload below, with no Cancel button.
		showMessageDialog(title, message, okAction, false, listener);
	}

	public static <T extends FragmentActivity & MessageDialogFragment.MessageDialogListener> void showMessageDialog(
			String title, String message, int okAction, boolean showCancel, T listener) {
		// The listener both hosts the dialog, through its fragment manager, and receives its
		// button callbacks. The error label string serves as the fragment tag.
		FragmentTransaction ft = listener.getSupportFragmentManager().beginTransaction();
		MessageDialogFragment dialog = MessageDialogFragment.newInstance(title, message, okAction, showCancel, listener);
		dialog.show(ft, listener.getString(R.string.lbl_error));
	}

	//-------------------sign out

	/**
	 * Unregisters the device, whose completion signs out and opens the sign-in screen; offline,
	 * signs out and opens it at once.
	 */
	public static void performLogOut(Activity activity) {
		Context context = activity.getApplicationContext();
		if (new ConnectionDetector(context).IsConnectedtoInternet()) {
			MainService.unRegisterDeviceToOurServer(context);
		} else {
			logOutUser(context);
			Intent intent = new Intent(context, LoginActivity.class);
			// NEW_TASK together with CLEAR_TASK removes the app's other activities, so Back cannot
			// return to a signed-in screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("com.wellavan.deepfreezecloudconnector.logout", true);
			activity.startActivity(intent);
		}
	}

	public static void logOutUser(Context context) {
		// Saved prefs are cleared first, then the notifications and the stored alert list, through
		// ClearAllNotifications.
		SecurityMgr.clearAllSavedPrefs(context);
		ClearAllNotifications(context);
	}

	//-------------------notifications

	/**
	 * A builder for the given channel, creating the channel where the platform has channels.
	 */
	public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, String channelName) {
		// Channels exist only from Android O; on older versions NotificationCompat.Builder ignores
		// the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A channel that already exists is kept as it is; its name and importance are not
			// changed here.
			if (manager != null && manager.getNotificationChannel(channelId) == null) {
				manager.createNotificationChannel(new NotificationChannel(channelId, channelName,
						NotificationManager.IMPORTANCE_DEFAULT));
			}
		}
		return new NotificationCompat.Builder(context, channelId);
	}

	/**
	 * Shows the status of an action sent to computers.
	 */
	public static void startNotification(Context context, String status) {
		try {
			// BigTextStyle shows the whole status when the notification is expanded, while the
			// content text is the collapsed line.
			NotificationCompat.Builder builder = getNotificationBuilder(context, CHANNEL_STATUS,
					context.getString(R.string.app_name))
					.setSmallIcon(R.drawable.ic_notification_silhouette)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(status)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(status))
					.setAutoCancel(true);
			// The same id is used each time, so a new status replaces the last one. Any exception
			// is logged and not rethrown.
			NotificationManagerCompat.from(context).notify(NOTIFICATION_STATUS, builder.build());
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}

	/**
	 * Shows a pushed alert as the notification settings say. The alerts received since the last
	 * clear are kept and listed in one notification that opens the alerts screen.
	 */
	public static void startNotification(Context context, int id, String message, String meantFor, long stamp) {
		try {
			NotificationSettingsManager settings = new NotificationSettingsManager(context);
			// With alerts turned off, nothing is stored, shown or popped up.
			if (!settings.showAlert()) {
				return;
			}
			// The message is stored before the list is read, so the list includes it and counts
			// it. For example, two earlier alerts plus this one give a count of 3.
			settings.addNotificationMessage(message);
			ArrayList<String> messages = settings.getAllNotificationMessages();
			String title = context.getString(R.string.app_name);

			Intent alertsIntent = new Intent(context, AlertsActivity.class);
			alertsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			putNotificationExtras(alertsIntent, id, title, message, meantFor, stamp, messages.size());
			// NotifId -1 is set only on the content intent; the popup intent does not get it.
			alertsIntent.putExtra("NotifId", -1L);
			// FLAG_UPDATE_CURRENT makes the existing PendingIntent for this request code take the
			// new extras, so a tap opens the screen with the latest alert. FLAG_IMMUTABLE keeps
			// the receiver from changing them.
			PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ALERTS, alertsIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// When the user dismisses the notification, a broadcast goes to NotificationListener.
			PendingIntent deleteIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ALERTS,
					new Intent(context, NotificationListener.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			for (String item : messages) {
				// Stored messages are HTML, and each one becomes one inbox line.
				style.addLine(Html.fromHtml(item));
			}

			boolean playSound = settings.playSound();
			// The tone is read only when sound is on. Otherwise it stays empty, which also selects
			// a silent alert channel.
			String tone = playSound ? settings.getAlertTone("") : "";
			// The channel depends on the tone and vibrate settings, so a changed setting uses a
			// different channel. setWhen takes milliseconds, so stamp is multiplied by 1000: a
			// stamp of 90 becomes 90000.
			NotificationCompat.Builder builder = getNotificationBuilder(context,
					createAlertChannel(context, tone, settings.vibrate()), context.getString(R.string.ab_title_alerts))
					.setSmallIcon(R.drawable.ic_notification_silhouette)
					.setContentTitle(title)
					.setContentText(Html.fromHtml(message))
					.setStyle(style)
					.setNumber(messages.size())
					.setWhen(stamp * 1000)
					.setShowWhen(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setAutoCancel(true)
					.setContentIntent(contentIntent)
					.setDeleteIntent(deleteIntent);
			// On Android O and later the channel's sound and vibration apply; these builder calls
			// matter on older versions.
			if (!TextUtils.isEmpty(tone)) {
				builder.setSound(Uri.parse(tone));
			}
			if (settings.vibrate()) {
				// The pattern is no delay, then 500 ms of vibration.
				builder.setVibrate(new long[] {0, 500});
			}
			NotificationManagerCompat.from(context).notify(NOTIFICATION_ALERTS, builder.build());

			// The popup gets the same extras as the content intent, except NotifId.
			if (settings.displayAlertPopup()) {
				Intent popupIntent = new Intent(context, AlertPopupActivity.class);
				popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				putNotificationExtras(popupIntent, id, title, message, meantFor, stamp, messages.size());
				context.startActivity(popupIntent);
			}
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}

	private static void putNotificationExtras(Intent intent, int id, String title, String message, String meantFor,
			long stamp, int count) {
		intent.putExtra("NotifId_ORIG", id);
		intent.putExtra("NotifTitle", title);
		intent.putExtra("NotifMessage", message);
		intent.putExtra("NotifMeantFor", meantFor);
		intent.putExtra("NotifTime", stamp);
		intent.putExtra("NotifCount", count);
	}

	/**
	 * Channels fix their sound and vibration once created, so each combination of the settings
	 * gets its own alert channel. Returns its id.
	 */
	private static String createAlertChannel(Context context, String tone, boolean vibrate) {
		// For a tone whose hash is h and vibrate on, the id is "DeepFreezeAlerts_h_1". Locale.US
		// keeps the digits ASCII whatever the default locale is.
		String channelId = String.format(Locale.US, "%s_%d_%d", CHANNEL_ALERTS, tone.hashCode(), vibrate ? 1 : 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null && manager.getNotificationChannel(channelId) == null) {
				NotificationChannel channel = new NotificationChannel(channelId,
						context.getString(R.string.ab_title_alerts), NotificationManager.IMPORTANCE_HIGH);
				// An empty tone gives the channel a null sound, so alerts on it are silent.
				channel.setSound(TextUtils.isEmpty(tone) ? null : Uri.parse(tone), new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
				channel.enableVibration(vibrate);
				manager.createNotificationChannel(channel);
			}
		}
		return channelId;
	}

	public static void ClearAllNotifications(Context context) {
		try {
			// cancelAll removes every notification this app has posted. Clearing the stored list
			// means the next alert's inbox starts with one line.
			NotificationManagerCompat.from(context).cancelAll();
			new NotificationSettingsManager(context).clearNotificationMessageList();
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}

	//-------------------views and values

	/**
	 * Disables the view for a moment so a double tap runs its action once.
	 */
	public static void skipOnClick(final View view) {
		if (view == null) {
			return;
		}
		// The view is disabled at once and re-enabled through its own message queue after
		// SKIP_CLICK_DELAY.
		view.setEnabled(false);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, SKIP_CLICK_DELAY);
	}

	public static void skipOnOptionsItemSelected(final MenuItem item) {
		if (item == null) {
			return;
		}
		item.setEnabled(false);
		// MenuItem has no post method, so a Handler on the main looper re-enables the item.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				item.setEnabled(true);
			}
		}, SKIP_CLICK_DELAY);
	}

	public static boolean isTabletDevice(Context context) {
		// The mask keeps only the size bits, so the LARGE and XLARGE sizes both count as a tablet.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int dpToPixel(Context context, int dp) {
		// With a density of 1.5, 3 dp is 4.5, which rounds to 5 px; with a density of 2.0, 10 dp
		// is 20 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The locale path segment of the console URLs. The app's text is English only, so the
	 * console's pages and messages are asked for in English to match.
	 */
	public static String getSelectedLocale() {
		return "en";
	}

	/**
	 * Marks the button of the product filter bar under root that matches productFilter (buttons
	 * are tagged with their product id, "-1" for all products). A filter without a visible
	 * button falls back to all products. Returns the filter in force.
	 */
	public static int updateAvailableFilterProducts(Context context, View root, int productFilter) {
		// -1 means all products, and is also returned when root is null.
		int filter = -1;
		if (root == null) {
			return filter;
		}
		// With productFilter 2 and a visible button tagged "2", filter becomes 2. If that button
		// is hidden or missing, filter stays -1.
		View selected = root.findViewWithTag(String.valueOf(productFilter));
		if (selected != null && selected.getVisibility() == View.VISIBLE) {
			filter = productFilter;
		}
		// Each listed product's button, visible or not, is selected only when it matches filter,
		// and CompoundButtons are also checked. So only one button is marked, and it is "-1" after
		// a fallback.
		for (int pid : FILTER_PRODUCTS) {
			View button = root.findViewWithTag(String.valueOf(pid));
			if (button != null) {
				button.setSelected(pid == filter);
				if (button instanceof CompoundButton) {
					((CompoundButton) button).setChecked(pid == filter);
				}
			}
		}
		return filter;
	}

	public static ArrayList<ParcelableTagItem> convertTagList(ArrayList<WebResponseData> list) {
		// A null list gives an empty result, and items that are not TagItems, nulls included, are
		// skipped.
		ArrayList<ParcelableTagItem> tags = new ArrayList<ParcelableTagItem>();
		if (list != null) {
			for (WebResponseData item : list) {
				if (item instanceof TagItem) {
					tags.add(new ParcelableTagItem((TagItem) item));
				}
			}
		}
		return tags;
	}

	/**
	 * The tag background by tag type: 0 normal, 11 ticket, any other type the third kind.
	 */
	public static int getTagBackgroundResource(TagItem item) {
		switch (item.getTagType()) {
		case 0:
			return R.drawable.tags_type_zero_bg;
		case 11:
			return R.drawable.tags_type_eleven_bg;
		default:
			return R.drawable.tags_type_one_bg;
		}
	}

	/**
	 * The installed products as a JSON array of {"PID": id}.
	 */
	public static JSONArray getProductIds(Map<String, ProductDetails> products) throws JSONException {
		JSONArray productIds = new JSONArray();
		// The order follows the map's value iteration, and a null or empty map gives an empty
		// array.
		if (products != null) {
			for (ProductDetails product : products.values()) {
				JSONObject productId = new JSONObject();
				productId.put("PID", product.getProductId());
				productIds.put(productId);
			}
		}
		return productIds;
	}
}
