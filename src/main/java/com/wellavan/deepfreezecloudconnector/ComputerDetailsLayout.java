/*
 * Shows one computer's details for a chosen product filter and runs remote actions on that
 * computer from the options menu. onCreate parses the computer JSON handed over in the intent and
 * fills the rows. Each menu item either sends an action request at once, or opens a dialog or
 * picker whose callback builds the request. Every web reply comes back to onTaskCompleted and is
 * routed by the request URL. After an action succeeds, it posts a notification labelled with
 * mAction and refetches the details, which replaces mWksInfo, redraws the rows and rebuilds the
 * menu.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellavan.deepfreezecloudconnector.parser.ComputerDetails;
import com.wellavan.deepfreezecloudconnector.parser.ECProfileDetails;
import com.wellavan.deepfreezecloudconnector.parser.GroupDetails;
import com.wellavan.deepfreezecloudconnector.parser.PolicyDetails;
import com.wellavan.deepfreezecloudconnector.parser.ProductDetails;
import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;
import com.wellavan.deepfreezecloudconnector.parser.WorkstationDetails;
import com.wellavan.deepfreezecloudconnector.util.DFStatusHelper;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.view.ParcelableTagItem;
import com.wellavan.deepfreezecloudconnector.view.TagItem;
import com.wellavan.deepfreezecloudconnector.view.TagViewLayout;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequestListener;
import com.wellavan.deepfreezecloudconnector.webapi.WebResponseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every dialog, picker and web request started here reports back through one of these listener
 * interfaces, so the follow-up request is always built in this activity.
 */
public class ComputerDetailsLayout extends ActionBarBaseActivity implements AsyncWebRequestListener,
		MessageDialogFragment.MessageDialogListener, SendMessageFragment.OnSendMessageListener,
		UpgradePickerFragment.OnUpgradeSelectedListener, ListPickerFragment.OnItemSelectedListener,
		AEActionDialog.OnAEActionListener, DFActionDialog.OnDFActionListener
{
	/**
	 * Used as the log tag and also passed as the caller tag with search and detail requests.
	 */
	private static final String TAG = "ComputerDetailsLayout";
	/**
	 * Static, so it is shared by every instance: each onCreate pushes this class and each
	 * onBackPressed pops one entry, and the two calls must stay paired.
	 */
	private static Stack<Class<?>> parents = new Stack<Class<?>>();
	private TagViewLayout mTagViewLayout;
	/**
	 * Starts as an empty object so the menu and getWksJSON can read it before the intent JSON or a
	 * refreshed reply has filled it.
	 */
	private ComputerDetails mWksInfo = new ComputerDetails();
	/**
	 * Label of the last action requested; onTaskCompleted puts it into the notification text, so
	 * each path sets it before its request goes out.
	 */
	private String mAction = "";
	/**
	 * Product bit that selects the menu, the visible status rows and the product in the request. A
	 * value of -1 shows every product row.
	 */
	private int mProductFilter = -1;
	/**
	 * Kept between the policy picker and the confirmation dialog, which sends it as PolicyId when
	 * the dialog is confirmed.
	 */
	private int mSelectedPolicyId = 0;
	/**
	 * Kept between the upgrade picker and the confirmation dialog; holds one {PID} object per
	 * selected product.
	 */
	private JSONArray mSelectedUpgradeProducts = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Pushed before any early return, so the stack stays balanced with the pop in
		// onBackPressed.
		parents.push(getClass());

		setContentView(R.layout.computer_details_layout);
		updateBackButton();
		mTagViewLayout = (TagViewLayout) findViewById(R.id.tvl_Tagview);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				// Bundle.getInt returns 0 when the key is absent. The value is then passed through
				// updateAvailableFilterProducts, which decides the filter actually used.
				mProductFilter = extras.getInt("com.wellavan.deepfreezecloudconnector.ProductFilter");
				String wksDetail = extras.getString("com.wellavan.deepfreezecloudconnector.ComputerDetails");

				// If the string is missing or malformed, the JSONException skips the title, the
				// filter update and the row fill, and only the log remains.
				mWksInfo.parse(new JSONObject(wksDetail));
				setActionBarTitle(getApplicationContext(), mWksInfo.getMachineName());
				mProductFilter = DeepFreezeUtils.updateAvailableFilterProducts(getApplicationContext(), mTagViewLayout.getRootView(),
						mProductFilter);
				updateComputerDetails(mWksInfo);

			} catch (JSONException e) {
				DeepFreezeLogger.LogE(TAG, e.getMessage());
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// The popped class is this activity's own class pushed in onCreate. It goes back as the
		// result intent together with the "Action" extra.
		Intent intent = new Intent(this, parents.pop());
		intent.putExtra("Action", "ComputerDetails");
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();

		// Read once per menu build. invalidateOptionsMenu elsewhere triggers a rebuild, so a
		// filter or site change shows up here.
		final SiteInfo siteInfo = SecurityMgr.getFromPrefsSiteInfo(getApplicationContext());
		final double siteVersionNumber = siteInfo.getVersionNumber();

		// Each product filter value inflates its own menu resource. Values with no case fall to
		// the general menu.
		switch (mProductFilter) {
		case 2:
			inflater.inflate(R.menu.ws_menu, menu);
			break;
		case 4:
			inflater.inflate(R.menu.ae_menu, menu);
			break;
		case 16:
			inflater.inflate(R.menu.av_menu, menu);
			ProductDetails aveProd = mWksInfo.getAVEStatus();
			if (aveProd != null) {
				// Only the first dotted part of the latest version counts. For example, "4.2.1"
				// gives 4, so Pause and Resume are hidden, while "3.9" gives 3 and both stay
				// visible.
				String[] strVer = aveProd.getLatestVersion().split("\\.");
				final int majorVersion = Integer.parseInt(strVer[0]);
				if (majorVersion >= 4) {
					menu.findItem(R.id.itemScanPause).setVisible(false);
					menu.findItem(R.id.itemScanResume).setVisible(false);
				}
			}
			break;
		case 32:
			inflater.inflate(R.menu.ps_menu, menu);
			break;
		case 8:
			inflater.inflate(R.menu.su_menu, menu);
			break;
		case 128:
			if (siteInfo != null) {
				final boolean bNewActionVersion = SecurityMgr.getNewDFActionSupported(getApplicationContext());
				final int siteType = siteInfo.getSiteType();

				// no Deep Freeze menu for site type 2
				if (siteType != SiteInfo.ESiteType.DFStd) {
					final int dfMenu;
					// && binds tighter than ||, so this reads as newAction || (DFEnt && version >=
					// 8.4). For example, a DFEnt site at 8.4 gets the enterprise menu even when
					// new actions are off.
					if (bNewActionVersion || (siteType == SiteInfo.ESiteType.DFEnt) && (siteVersionNumber >= 8.4)) {
						dfMenu = R.menu.df_menu_ent;
					} else {
						dfMenu = R.menu.df_menu;
					}

					final int menuResId;
					// A Mac OS string overrides both choices above, so a Mac machine always gets
					// the Mac menu on non-standard sites.
					if (mWksInfo != null && mWksInfo.getOS().contains("Mac")) {
						menuResId = R.menu.df_mac_menu;
					} else {
						menuResId = dfMenu;
					}

					inflater.inflate(menuResId, menu);
				}
			}

			break;
		default:
			inflater.inflate(R.menu.general_menu, menu);
			// On Mac machines, wake-up, send message and both keyboard/mouse lock items are
			// hidden. setMenuItemInvisible skips any item the inflated menu lacks.
			if (mWksInfo != null && mWksInfo.getOS().contains("Mac")) {
				setMenuItemInvisible(menu.findItem(R.id.itemWakeup));
				setMenuItemInvisible(menu.findItem(R.id.itemSendMessage));
				setMenuItemInvisible(menu.findItem(R.id.itemLockKeyboardMouse));
				setMenuItemInvisible(menu.findItem(R.id.itemUnLockKeyboardMouse));
			}
			break;
		}

		// Search is hidden on this screen whichever menu was inflated.
		MenuItem item = menu.findItem(R.id.menu_search);
		if (item != null) {
			item.setVisible(false);
		}

		return true;
	}

	private void setMenuItemInvisible(MenuItem item)
	{
		if (item != null) {
			item.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		DeepFreezeUtils.skipOnOptionsItemSelected(item);
		// Cases that break out of the switch share the single executeMobileAction call at the end,
		// using this code and an empty payload. Cases that return true start their own flow
		// instead.
		int actionCode = 0;
		JSONObject messageData = new JSONObject();
		switch (item.getItemId()) {
		// The search reply arrives in onTaskCompleted under /SearchComputers, where the class of
		// its first element picks which picker opens.
		case R.id.itemAssignPolicy:
			DeepFreezeUtils.searchComputers(this, null, null, mProductFilter, 5,
					TAG, this);
			return true;
		case R.id.itemAssignECProfile:
			DeepFreezeUtils.searchComputers(this, null, null, mProductFilter, 6,
					TAG, this);
			return true;
		case R.id.itemMoverToGroup:
			DeepFreezeUtils.searchComputers(this, null, null, mProductFilter, 4,
					TAG, this);
			return true;
		case R.id.itemWakeup:
			mAction = getResources().getString(R.string.lbl_wakeup);
			actionCode = 1003;
			break;
		case R.id.itemShutdown:
			mAction = getResources().getString(R.string.lbl_shutdown);
			actionCode = 1001;
			break;
		case R.id.itemRestart:
			mAction = getResources().getString(R.string.lbl_restart);
			actionCode = 1002;
			break;
		case R.id.itemSendMessage: {
			// Send messsage
			SendMessageFragment fragment = new SendMessageFragment();
			// Retained so the dialog keeps its state across configuration changes; its result
			// returns through onSendMessage.
			fragment.setRetainInstance(true);
			fragment.show(getSupportFragmentManager().beginTransaction(), "SendMessageFragment");
		}
			return true;
		case R.id.itemLockKeyboardMouse:
			mAction = getResources().getString(R.string.lbl_lock_keyboard_mouse);
			actionCode = 2004;
			break;
		case R.id.itemUnLockKeyboardMouse:
			mAction = getResources().getString(R.string.lbl_unlock_keyboard_mouse);
			actionCode = 2005;
			break;
		case R.id.itemRunSoftwareUpdates:
			mAction = getResources().getString(R.string.lbl_run_software_updates);
			actionCode = 5;
			break;
		case R.id.action_RebootFrozen:
			mAction = getResources().getString(R.string.btn_reboot_frozen);
			actionCode = 2001;
			break;
		case R.id.action_RebootThawed:
			mAction = getResources().getString(R.string.btn_reboot_thawed);
			actionCode = 2002;
			break;
		case R.id.itemRebootThawedLocked:
			mAction = getResources().getString(R.string.lbl_reboot_thawed_locked);
			actionCode = 2003;
			break;
		case R.id.itemRunWindowsUpdates:
			mAction = getResources().getString(R.string.lbl_run_windows_updates);
			actionCode = 2006;
			break;
		case R.id.itemEndMaintainanceTask:
			mAction = getResources().getString(R.string.lbl_end_workstation_task);
			actionCode = 2007;
			break;
		case R.id.itemDeleteComputers:
			// Nothing is sent yet. Confirming dialog type 2012 in onDialogPositiveClick sends
			// action 2012.
			final String displayedContent = getResources().getString(R.string.wrn_delete_confirmation, 1);
			DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_delete_computers),
					displayedContent, 2012, true, this);
			return true;
		case R.id.itemEnableWSProtection:
			mAction = getResources().getString(R.string.lbl_enable_protection);
			actionCode = 3001;
			break;
		case R.id.itemDisableWSProtection:
			mAction = getResources().getString(R.string.lbl_disable_protection);
			actionCode = 3002;
			break;
		case R.id.itemEnableAEProtection:
			mAction = getResources().getString(R.string.lbl_enable_protection);
			actionCode = 4001;
			break;
		case R.id.itemDisableAEProtection:
			mAction = getResources().getString(R.string.lbl_disable_protection);
			actionCode = 4002;
			break;
		case R.id.itemTemperaryExecutionMode:
			mAction = getResources().getString(R.string.lbl_temperary_execution_mode);
			actionCode = 4004;
			break;
		case R.id.itemScanQuick:
			mAction = getResources().getString(R.string.lbl_scan_quick) + " " + getResources().getString(R.string.lbl_scan);
			actionCode = 5005;
			break;
		case R.id.itemScanDeep:
			mAction = getResources().getString(R.string.lbl_scan_deep) + " " + getResources().getString(R.string.lbl_scan);
			actionCode = 5006;
			break;
		case R.id.itemScanAbort:
			mAction = getResources().getString(R.string.lbl_scan_abort) + " " + getResources().getString(R.string.lbl_scan);
			actionCode = 5007;
			break;
		case R.id.itemScanPause:
			mAction = getResources().getString(R.string.lbl_scan_pause) + " " + getResources().getString(R.string.lbl_scan);
			actionCode = 5008;
			break;
		case R.id.itemScanResume:
			mAction = getResources().getString(R.string.lbl_scan_resume) + " " + getResources().getString(R.string.lbl_scan);
			actionCode = 5009;
			break;
		case R.id.itemEnableMaintenanceMode: {
			// The dialog reports back through onEnableMaintenance or onLocalControlScan. The flag
			// set here chooses which mode it opens in.
			final AEActionDialog dlg = new AEActionDialog();
			dlg.setIsLocalControlScan(false);
			showFragment(dlg);
			return true;
		}
		case R.id.itemInitialLocalControlScan: {
			final AEActionDialog dlg = new AEActionDialog();
			dlg.setIsLocalControlScan(true);
			showFragment(dlg);
			return true;
		}
		case R.id.itemUpgradeServices:
			// Unlike the other searches, this one carries the computer JSON. The reply opens the
			// upgrade picker when its elements are ProductDetails.
			DeepFreezeUtils.searchComputers(this, null, getWksJSON(), mProductFilter, 7,
					TAG, this);
			return true;
		case R.id.itemFixNow:
			mAction = getResources().getString(R.string.lbl_fix_now);
			actionCode = 5010;
			break;
		case R.id.itemFullUpdate:
			mAction = getResources().getString(R.string.lbl_full_update);
			actionCode = 5011;
			break;
		case R.id.action_AddTags:
			mAction = getResources().getString(R.string.lbl_add_tag);
			// mAction is set now even though the tag list must come back first. It labels the
			// notification once the tags are finally applied.
			DeepFreezeUtils.getTagList(this, mWksInfo.getWID(), mWksInfo.getWksId(), this);
			return true;
		case R.id.itemDisableFirewall:
			mAction = getResources().getString(R.string.lbl_disable_firewall);
			actionCode = 5002;
			break;
		case R.id.itemEnableFirewall:
			mAction = getResources().getString(R.string.lbl_enable_firewall);
			actionCode = 5001;
			break;
		case R.id.itemDisableActiveProtection:
			mAction = getResources().getString(R.string.lbl_disable_active_protection);
			actionCode = 5004;
			break;
		case R.id.itemEnableActiveProtection:
			mAction = getResources().getString(R.string.lbl_enable_active_protection);
			actionCode = 5003;
			break;
		case R.id.itemDisablePowerManagement:
			mAction = getResources().getString(R.string.lbl_disable_power_management);
			actionCode = 6002;
			break;
		case R.id.itemEnablePowerManagement:
			mAction = getResources().getString(R.string.lbl_enable_power_management);
			actionCode = 6001;
			break;
		case R.id.itemFormatThawspace:
			// The older variant passes false; the two thaw space variants below pass true. Their
			// results return through onFormatThawSpace or onThawSpaceAction.
			showFragment(DFActionDialog.newInstance(DFActionDialog.OldEnterpriseSiteType, false));
			return true;
		case R.id.itemFormatThawspaceNew:
			showFragment(DFActionDialog.newInstance(DFActionDialog.FormatThawSpaceType, true));
			return true;
		case R.id.itemDeleteThawspace:
			showFragment(DFActionDialog.newInstance(DFActionDialog.DeleteThawSpaceType, true));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

		// Reached only from cases that set actionCode and mAction and then break.
		DeepFreezeUtils.executeMobileAction(this, actionCode, getWksJSON(), messageData, mProductFilter, this);
		return true;
	}

	/**
	 * Builds a one-element array [{WID, WksId, MachineType, Products:[{PID}]}] naming this
	 * computer and the product picked by the current filter. It is rebuilt on each call, so it
	 * always reflects the latest mWksInfo.
	 */
	private JSONArray getWksJSON()
	{
		JSONArray wksArray = new JSONArray();
		JSONObject wksInfo;
		try {
			wksInfo = new JSONObject();
			wksInfo.accumulate("WID", mWksInfo.getWID());
			wksInfo.accumulate("WksId", mWksInfo.getWksId());
			wksInfo.accumulate("MachineType", mWksInfo.getMachineType());

			ProductDetails prodStatus = null;
			switch (mProductFilter) {
			case 2:
				prodStatus = mWksInfo.getWSEStatus();
				break;
			case 4:
				prodStatus = mWksInfo.getAEEStatus();
				break;
			case 16:
				prodStatus = mWksInfo.getAVEStatus();
				break;
			case 32:
				prodStatus = mWksInfo.getPSEStatus();
				break;
			case 128:
				prodStatus = mWksInfo.getDFStatus();
				break;
			default:
				break;
			}

			JSONArray productsInfo = new JSONArray();
			JSONObject productItem = new JSONObject();

			// Stays -1 when the filter matches none of the five cases or when that product status
			// is null. For example, filter 8 or -1 sends PID -1.
			Object pid = -1;
			if (prodStatus != null) {
				pid = prodStatus.getProductId();
			}
			productItem.accumulate("PID", pid);
			productsInfo.put(productItem);
			wksInfo.accumulate("Products", productsInfo);

			wksArray.put(wksInfo);
		} catch (JSONException e) {
		}
		// If a JSONException occurs before the put, the array is returned empty.
		return wksArray;
	}

	/**
	 * The fragment's class name is the transaction tag, and retaining keeps the dialog across
	 * configuration changes.
	 */
	private void showFragment(DialogFragment frag) {
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		frag.setRetainInstance(true);
		frag.show(ft, frag.getClass().toString());
	}

	@Override
	public void onSendMessage(String message)
	{
		try {
			// Uses action code 1005 with the typed text as the Message field of the payload.
			mAction = getResources().getString(R.string.lbl_send_messsage);
			JSONObject messageData = new JSONObject();
			messageData.accumulate("Message", message);
			DeepFreezeUtils.executeMobileAction(this, 1005, getWksJSON(), messageData, mProductFilter, this);
		} catch (JSONException e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled and the request code is not checked. In this activity both
		// startActivityForResult calls use code 1, and both open AddTagDialog.
		if (resultCode == RESULT_OK) {
			final ArrayList<ParcelableTagItem> list = data
					.getParcelableArrayListExtra("com.wellavan.deepfreezecloudconnector.TagList");
			// An empty selection sends nothing.
			if (list.size() == 0) {
				return;
			}
			try {

				JSONArray tagsArry = new JSONArray();
				for (ParcelableTagItem item : list) {
					JSONObject tagsItem = new JSONObject();
					tagsItem.accumulate("TagName", item.getTagItem().getTagName());
					tagsItem.accumulate("TagType", item.getTagItem().getTagType());
					tagsItem.accumulate("Status", item.getTagItem().getTagStatus());
					tagsItem.accumulate("TagId", item.getTagItem().getTagId());
					tagsArry.put(tagsItem);
				}

				JSONObject tagdetailItem = new JSONObject();
				tagdetailItem.accumulate("Tags", tagsArry);
				// Each tag becomes {TagName, TagType, Status, TagId} under "Tags" and goes out as
				// action 0. Any failure while building or sending is swallowed silently.
				DeepFreezeUtils.executeMobileAction(this, 0, getWksJSON(), tagdetailItem, mProductFilter, this);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Fills the static text fields, then shows or hides each product row. Visible rows are striped
	 * by a running counter, so the colours alternate no matter which rows are hidden.
	 */
	private void updateComputerDetails(ComputerDetails wksInfo)
	{
		// Set Group
		TextView txtView = (TextView) findViewById(R.id.txtGroup);
		if (txtView != null) {
			txtView.setText(wksInfo.getGroupName());
		}

		// Set Policy
		txtView = (TextView) findViewById(R.id.txtPolicy);
		if (txtView != null) {
			txtView.setText(wksInfo.getPolicyName());
		}

		// rowCount counts only rows made visible. An odd count gets comp_details_bg and an even
		// count gets the alternate colour.
		LinearLayout lvwRow = null;
		int rowCount = 0;

		// DFE status
		ProductDetails product = wksInfo.getDFStatus();
		lvwRow = (LinearLayout) findViewById(R.id.ll_DFE_info);
		// The Deep Freeze row shows with no filter (-1) or with filter 128.
		if (product != null && (mProductFilter == -1 || mProductFilter == 128)) {
			txtView = (TextView) findViewById(R.id.txtDFEStatus);
			if (txtView != null) {
				txtView.setText(product.getDisplayStatus());
				// The thawed state comes from the computer's overall status, not from the product
				// entry. A thawed state colours the text with color_thawed; otherwise it is black.
				boolean isThawed = DFStatusHelper.isThawed(wksInfo.getStatus());
				int colorId = R.color.txt_color_black;
				if (isThawed) {
					colorId = R.color.color_thawed;
				}
				txtView.setTextColor(getResources().getColor(colorId));
			}
			rowCount++;
			// For example, when this is the first visible row, rowCount becomes 1 and the row gets
			// the plain background.
			int bgColor = ((rowCount % 2) == 1) ? R.color.comp_details_bg : R.color.comp_details_bg_alternate;
			lvwRow.setBackgroundResource(bgColor);
			lvwRow.setVisibility(View.VISIBLE);
			txtView = (TextView) findViewById(R.id.llDFEStatus);
			// When the product id's lowest bit is set, the label switches to the core wording (see
			// isCore).
			if (txtView != null && isCore(product.getProductId())) {
				txtView.setText(R.string.dfe_status_core);
			}
		} else {
			lvwRow.setVisibility(View.GONE);
		}

		// thawed for
		lvwRow = (LinearLayout) findViewById(R.id.ll_thawed_for);
		// thawed spaces
		LinearLayout lvwThawRow = (LinearLayout) findViewById(R.id.ll_thawed_spaces);

		// Read again here because the thaw rows depend on the same site rules that the menu uses.
		SiteInfo siteInfo = SecurityMgr.getFromPrefsSiteInfo(getApplicationContext());
		final double siteVersionNumber = siteInfo.getVersionNumber();
		final int siteType = siteInfo.getSiteType();
		boolean bNewActionVersion = SecurityMgr.getNewDFActionSupported(getApplicationContext());
		boolean bDeleteThawOk = false;
		if (siteType == SiteInfo.ESiteType.DFEnt && siteVersionNumber >= 8.4) {
			bDeleteThawOk = true;
		}

		// Both thaw rows appear only under filter 128, and only when new actions are supported or
		// the site is DFEnt at 8.4 or later. With no filter they stay hidden even if the product
		// exists.
		if (product != null && mProductFilter == 128 && ( bNewActionVersion || bDeleteThawOk )) {
			lvwRow.setVisibility(View.VISIBLE);
			rowCount++;
			int bgColour = ((rowCount % 2) == 1) ? R.color.comp_details_bg : R.color.comp_details_bg_alternate;
			lvwRow.setBackgroundResource(bgColour);
			lvwThawRow.setVisibility(View.VISIBLE);
			rowCount++;
			bgColour = ((rowCount % 2) == 1) ? R.color.comp_details_bg : R.color.comp_details_bg_alternate;
			lvwThawRow.setBackgroundResource(bgColour);

			txtView = (TextView) findViewById(R.id.txtthawed_for);
			// An empty "thawed for" value leaves whatever text the layout already holds.
			if (txtView != null && !TextUtils.isEmpty(product.getThawedFor())) {
				txtView.setText(product.getThawedFor());
			}

			txtView = (TextView) findViewById(R.id.txtthaw_spaces);
			if (txtView != null) {
				// Without colour data, the ";"-separated entries are trimmed and joined by
				// newlines, and the final trim drops the trailing newline. For example, "C ; D"
				// shows as "C", a newline, then "D".
				if (TextUtils.isEmpty(product.getThawedSpaceColor())) {
					String[] token = product.getThawedSpace().split(";");
					String temp = "";
					for (String val : token) {
						temp += val.trim() + "\n";
					}
					txtView.setText(temp.trim());
				} else {
					// If a colour lookup or a split fails, the exception is swallowed and the view
					// keeps its previous text.
					try {
						SpannableStringBuilder thawSpaceText = new SpannableStringBuilder();
						// The colour list is split on ":" and the drive list on ";", and the two
						// are paired by index. The colour list therefore needs at least as many
						// entries as there are drives.
						String[] tokenColor = product.getThawedSpaceColor().split(":");
						String[] token = product.getThawedSpace().split(";");
						String temp = "";
						ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
						ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.BLACK);
						for (int i = 0; i < token.length; i++) {
							temp = token[i].trim() + "\n";
							SpannableString driveLine = new SpannableString(temp);
							// A colour token of "1" (any case, trimmed) paints the line red;
							// anything else paints it black. wrap gives each line a fresh span
							// object, so lines appended to the builder never share one span
							// instance. For example, colours "1:0" over drives "C;D" give a red C
							// line and a black D line.
							driveLine.setSpan(CharacterStyle.wrap((tokenColor[i].trim().equalsIgnoreCase("1")) ? redSpan : blackSpan), 0, driveLine.length(), 0);
							thawSpaceText.append(driveLine);
						}
						txtView.setText(thawSpaceText);
					} catch (Exception e) {

					}
				}

			}

		} else {
			lvwThawRow.setVisibility(View.GONE);
			lvwRow.setVisibility(View.GONE);
		}

		// WSE status
		product = wksInfo.getWSEStatus();
		lvwRow = (LinearLayout) findViewById(R.id.ll_WSE_info);
		if (product != null && (mProductFilter == -1 || mProductFilter == 2)) {
			txtView = (TextView) findViewById(R.id.txtWSEStatus);
			if (txtView != null) {
				txtView.setText(product.getDisplayStatus());
			}
			rowCount++;
			int bgColor = ((rowCount % 2) == 1) ? R.color.comp_details_bg : R.color.comp_details_bg_alternate;
			lvwRow.setBackgroundResource(bgColor);
			lvwRow.setVisibility(View.VISIBLE);
			txtView = (TextView) findViewById(R.id.llWSEStatus);
			if (txtView != null && isCore(product.getProductId())) {
				txtView.setText(R.string.wse_status_core);
			}
		} else {
			lvwRow.setVisibility(View.GONE);
		}

		// AEE status
		product = wksInfo.getAEEStatus();
		lvwRow = (LinearLayout) findViewById(R.id.ll_AEE_info);
		if (product != null && (mProductFilter == -1 || mProductFilter == 4)) {
			txtView = (TextView) findViewById(R.id.txtAEEStatus);
			if (txtView != null) {
				txtView.setText(product.getDisplayStatus());
			}
			rowCount++;
			int bgColor = ((rowCount % 2) == 1) ? R.color.comp_details_bg : R.color.comp_details_bg_alternate;
			lvwRow.setBackgroundResource(bgColor);
			lvwRow.setVisibility(View.VISIBLE);
			txtView = (TextView) findViewById(R.id.llAEEStatus);
			if (txtView != null && isCore(product.getProductId())) {
				txtView.setText(R.string.aee_status_core);
			}
		} else {
			lvwRow.setVisibility(View.GONE);
		}

		// AVE status
		product = wksInfo.getAVEStatus();
		lvwRow = (LinearLayout) findViewById(R.id.ll_AVE_info);
		if (product != null && (mProductFilter == -1 || mProductFilter == 16)) {
			txtView = (TextView) findViewById(R.id.txtAVEStatus);
			if (txtView != null) {
				txtView.setText(product.getDisplayStatus());
			}
			rowCount++;
			int bgColor = ((rowCount % 2) == 1) ? R.color.comp_details_bg : R.color.comp_details_bg_alternate;
			lvwRow.setBackgroundResource(bgColor);
			lvwRow.setVisibility(View.VISIBLE);
			txtView = (TextView) findViewById(R.id.llAVEStatus);
			if (txtView != null && isCore(product.getProductId())) {
				txtView.setText(R.string.ave_status_core);
			}
		} else {
			lvwRow.setVisibility(View.GONE);
		}

		// PSE status
		product = wksInfo.getPSEStatus();
		lvwRow = (LinearLayout) findViewById(R.id.ll_PSE_info);
		if (product != null && (mProductFilter == -1 || mProductFilter == 32)) {
			txtView = (TextView) findViewById(R.id.txtPSEStatus);
			if (txtView != null) {
				txtView.setText(product.getDisplayStatus());
			}
			rowCount++;
			int bgColor = ((rowCount % 2) == 1) ? R.color.comp_details_bg : R.color.comp_details_bg_alternate;
			lvwRow.setBackgroundResource(bgColor);
			lvwRow.setVisibility(View.VISIBLE);
			txtView = (TextView) findViewById(R.id.llPSEStatus);
			if (txtView != null && isCore(product.getProductId())) {
				txtView.setText(R.string.pse_status_core);
			}
		} else {
			lvwRow.setVisibility(View.GONE);
		}

		// SUC status
		product = wksInfo.getSUCStatus();
		lvwRow = (LinearLayout) findViewById(R.id.ll_SUC_info);
		// This row ignores the product filter. It shows whenever a SUC status exists and still
		// takes part in the striping.
		if (product == null) {
			lvwRow.setVisibility(View.GONE);
		} else {
			txtView = (TextView) findViewById(R.id.txtSUCStatus);
			if (txtView != null) {
				txtView.setText(product.getDisplayStatus());
			}
			rowCount++;
			int bgColor = ((rowCount % 2) == 1) ? R.color.comp_details_bg : R.color.comp_details_bg_alternate;
			lvwRow.setBackgroundResource(bgColor);
			lvwRow.setVisibility(View.VISIBLE);
			txtView = (TextView) findViewById(R.id.llSUCStatus);
			if (txtView != null && isCore(product.getProductId())) {
				txtView.setText(R.string.suc_status_core);
			}
		}

		// IP Address
		txtView = (TextView) findViewById(R.id.txtIPAddress);
		if (txtView != null) {
			txtView.setText(wksInfo.getIpAddress());
		}

		// Operating system
		txtView = (TextView) findViewById(R.id.txtOperatingSystem);
		if (txtView != null) {
			txtView.setText(wksInfo.getOS());
		}

		// Last Reported
		txtView = (TextView) findViewById(R.id.txtLastReported);
		if (txtView != null) {
			// Only the first space becomes a line break. For example, "A B C" shows as "A", then
			// "B C" on the next line.
			txtView.setText(wksInfo.getLastReported().replaceFirst(" ", "\n"));
		}

		// Tag details
		for (ParcelableTagItem item : wksInfo.getTagList()) {
			// Tags are appended, not replaced, so any caller redrawing an already filled screen
			// must clear mTagViewLayout first, as onTaskCompleted does.
			this.addTag(item.getTagItem());
		}

		// scroll to top
		final ScrollView scrollview = (ScrollView) findViewById(R.id.scrollview);
		// Posted so the scroll runs after the new content has been laid out.
		scrollview.post(new Runnable() {
			@Override
			public void run()
			{
				scrollview.fullScroll(ScrollView.FOCUS_UP);
			}
		});
	}

	/**
	 * Returns true only when the parsed id has bit 0 set. For example, "5" gives 5 & 1 = 1, which
	 * is true; "4" gives 0, which is false; an empty string gives false without parsing.
	 */
	private boolean isCore(String productId)
	{
		if (!productId.isEmpty()) {
			Integer pid = Integer.parseInt(productId);
			pid = pid & 0x01;
			if (pid == 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Invoked from the filter views, which carry their product id as the view tag. It switches the
	 * filter and refetches the details, so the rows and the menu match the new product.
	 */
	public void onFilterProductClicked(View v)
	{
		try {

			// get selected product id
			int pid = v != null ? Integer.parseInt(v.getTag().toString()) : mProductFilter;
			mProductFilter = DeepFreezeUtils
					.updateAvailableFilterProducts(getApplicationContext(), v.getRootView(), pid);

			WorkstationDetails wksInfo = new WorkstationDetails();
			// The details request takes a WorkstationDetails, so the current data is copied across
			// by a JSON round trip.
			wksInfo.parse(new JSONObject(mWksInfo.toJson()));

			DeepFreezeUtils.getComputerDetailEx(this, wksInfo, TAG, this);
			invalidateOptionsMenu();
		} catch (Exception e) {

		}
	}

	/**
	 * Adds one read-only chip for a tag to the tag strip. A null item, or a call made before
	 * onCreate has found the layout, does nothing.
	 */
	public void addTag(TagItem item)
	{
		if (mTagViewLayout == null || item == null) {
			return;
		}
		final LayoutInflater layoutInflater = getLayoutInflater();

		// Inflated with no parent, then added to the strip explicitly on the next line.
		ViewGroup tagLayout = (ViewGroup) layoutInflater.inflate(R.layout.tags_layout, null);
		if (tagLayout != null) {
			mTagViewLayout.addView(tagLayout);
			// The view tag holds the tag id, so a chip can be matched back to its TagItem.
			tagLayout.setTag(item.getTagId());
			// set tag name
			tagLayout.setBackgroundResource(DeepFreezeUtils.getTagBackgroundResource(item));
			TextView textView = (TextView) tagLayout.findViewById(R.id.tvTagName);
			if (textView != null) {
				textView.setText(item.getTagName());
			}

			// hide delete tag button
			ImageView btnDelete = (ImageView) tagLayout.findViewById(R.id.delete_tag_btn);
			if (btnDelete != null) {
				btnDelete.setVisibility(View.GONE);
			}

			final ScrollView scrollview = (ScrollView) findViewById(R.id.svTagLayout);
			// Posted so the scroll to the newest chip happens after the added view is laid out.
			scrollview.post(new Runnable() {
				@Override
				public void run()
				{
					scrollview.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});

		}
		// Forces the window to redraw its drawable state after the strip changes.
		getWindow().getDecorView().refreshDrawableState();
	}

	/**
	 * Single entry point for every web reply started here. The request URL decides the handling,
	 * and several independent if-blocks mean one reply could match more than one URL check.
	 */
	@Override
	public void onTaskCompleted(WebResponseResult result)
	{
		try {

			if (result.getResultId() == WebResponseResult.EResult.OK) {
				mProductFilter = DeepFreezeUtils.updateAvailableFilterProducts(getApplicationContext(), mTagViewLayout.getRootView(),
						mProductFilter);
				ArrayList wksData = result.getWebResponseData();
				// Sorted with the shared comparator before any branch reads it, so index 0 and the
				// picker order follow that sort.
				Collections.sort(wksData, new DeepFreezeUtils().new WebResponseDataComparator());

				if (result.getWebApiUrl().contains("/GetComputerDetailsEx")) {
					// Cleared first because updateComputerDetails appends tags; without this,
					// every refresh would duplicate the chips.
					mTagViewLayout.removeAllViews();
					mWksInfo = (ComputerDetails) result.getWebResponseData().get(0);
					updateComputerDetails(mWksInfo);
					invalidateOptionsMenu();
				}

				// A URL ending in "/" is handled as the site list reply, requested through
				// updateSiteList from dialog type 2. The default site becomes the selected site,
				// and ManageComputerHome opens.
				if (result.getWebApiUrl().trim().endsWith("/")) {
					String selectedSiteId = null;
					for (int i = 0; i < wksData.size(); i++) {
						final SiteInfo siteInfo = (SiteInfo) wksData.get(i);
						if (siteInfo.isDefaultSite()) {
							selectedSiteId = siteInfo.getSiteID();
							break;
						}
					}

					// If no site is flagged as default, selectedSiteId stays null and null is what
					// gets saved.
					SecurityMgr.saveToPrefsSiteInfos(getApplicationContext(), wksData);
					SecurityMgr.saveToPrefs(getApplicationContext(), SecurityMgr.PREFS_SELECTED_SITE_KEY, selectedSiteId);

					Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(),
							R.anim.load_activity, 0).toBundle();
					ActivityCompat.startActivity(this, new Intent(getApplicationContext(), ManageComputerHome.class),
							bundle);

				}
				// Opens the tag editor with the current tags. Its selection returns to
				// onActivityResult under request code 1.
				if (result.getWebApiUrl().contains("/GetTagList")) {
					ArrayList<ParcelableTagItem> list = DeepFreezeUtils.convertTagList(result
							.getWebResponseData());
					Intent intent = new Intent(getApplicationContext(), AddTagDialog.class);
					intent.putExtra("com.wellavan.deepfreezecloudconnector.ExistingTagList", list);
					startActivityForResult(intent, 1);

				}

				// Success posts a notification built from mAction and the machine name, then
				// refetches the details. The reply comes back through the /GetComputerDetailsEx
				// branch above.
				if (result.getWebApiUrl().contains("/ExecuteMobileAction")) {
					
					// send notification
					final String action = getResources().getString(R.string.action_message_single, mAction,
							mWksInfo.getMachineName());
					DeepFreezeUtils.startNotification(getApplicationContext(), action);
					
					WorkstationDetails wksInfo = new WorkstationDetails();
					wksInfo.parse(new JSONObject(mWksInfo.toJson()));
					DeepFreezeUtils.getComputerDetailEx(this, wksInfo, TAG, this);
				}

				if (result.getWebApiUrl().contains("/SearchComputers")) {
					WebResponseData data = (WebResponseData) wksData.get(0);
					// The exact class of the first element decides the picker. ProductDetails
					// opens the upgrade picker; any other class opens the list picker with a
					// matching header.
					if (data.getClass() == ProductDetails.class) {
						UpgradePickerFragment upgradeFragment = new UpgradePickerFragment();
						upgradeFragment.setItemList(wksData);
						showFragment(upgradeFragment);
					} else {
						ListPickerFragment listFragment = new ListPickerFragment();
						data = (WebResponseData) wksData.get(0);
						if (data.getClass() == PolicyDetails.class) {
							listFragment.setItemListWithHeaderFooter(wksData,
									getResources().getString(R.string.policy_selector_header), "");
							// Preselects the computer's current policy; the group branch below
							// does the same for its group. The EC profile list has no
							// preselection.
							listFragment.setSelectedItem(ListPickerFragment.ESelectedItem.POLICY, mWksInfo.getPolicyId());
						} else if (data.getClass() == GroupDetails.class) {
							listFragment.setItemListWithHeaderFooter(wksData,
									getResources().getString(R.string.group_selector_header), "");
							listFragment.setSelectedItem(ListPickerFragment.ESelectedItem.GROUP, mWksInfo.getGroupId());
						} else if (data.getClass() == ECProfileDetails.class) {
							listFragment.setItemListWithHeaderFooter(wksData,
									getResources().getString(R.string.ec_profile_selector_header), "");
							
						}
						showFragment(listFragment);
					}
				}
			}

			// The dialog type chosen here decides what onDialogPositiveClick does. Type 1 logs
			// out, type 2 refreshes the site list, and type 0 only shows the message.
			if (result.getResultId() == WebResponseResult.EResult.ERROR) {
				String title = DeepFreezeUtils.getMessageTitle(result);
				final String errorMessage = DeepFreezeUtils.getMessageFromResult(getApplicationContext(), result);

				int type = 0;
				// When the logout check matches, it takes precedence over the specific error ids
				// below.
				if (DeepFreezeUtils.needLogout(result.getResult().getErrorId())) {
					type = 1;
				} else if (result.getResult().getErrorId() == 70) {
					// current site is not available
					DeepFreezeUtils.showMessageDialog(
							getResources().getString(R.string.lbl_error),
							getResources().getString(R.string.err_current_site_not_available),
							2, this);
					return;
				}
				// Needs to add Tag
				else if (result.getWebApiUrl().contains("/GetTagList")
						&& result.getResult().getErrorId() == 64) {
					// Opens the tag editor without an existing list and returns before any error
					// dialog is shown.
					Intent intent = new Intent(getApplicationContext(), AddTagDialog.class);
					startActivityForResult(intent, 1);
					return;
				} else if (result.getResult().getErrorId() == 107) {
					// send notification
					final String action = getResources().getString(R.string.action_message_single, mAction,
							mWksInfo.getMachineName());
					// Error 107 still posts the action notification, then falls through to show
					// the error dialog as well.
					DeepFreezeUtils.startNotification(getApplicationContext(), action);
				}

				// Any exception in the handling above is only logged, so a bad reply leaves the
				// screen as it was.
				DeepFreezeUtils.showMessageDialog(title, errorMessage, type, this);
			}
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}

	@Override
	public void onDialogCancelClick(int dialogType)
	{

	}

	/**
	 * Runs the step that a confirmation dialog guarded. The dialog type is the number passed to
	 * showMessageDialog by the code that opened it.
	 */
	@Override
	public void onDialogPositiveClick(int dialogType)
	{
		try {
			// Built once up front, although only the 2012, 3 and 4 branches use it. Any exception
			// in these branches is swallowed.
			JSONArray wksInfo = getWksJSON();
			switch (dialogType) {
			case 1:
				DeepFreezeUtils.performLogOut(this);
				break;
			case 2012:
				mAction = getResources().getString(R.string.lbl_delete_computers);
				DeepFreezeUtils.executeMobileAction(this, 2012, wksInfo, new JSONObject(),
						mProductFilter, this);
				break;
			case 2:
				// Check and update site list and goto ManageComputerHome activity for other site selection    
				if (!DeepFreezeUtils.updateSiteList(this, TAG, this)) {
					DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_failed),
							getResources().getString(R.string.err_no_internet_connection),
							0, this);
				}
				break;

			// Confirms the policy stored by onItemSelected and sends it as PolicyId with action
			// 1004. If no policy was picked, mSelectedPolicyId is still 0.
			case 3: {
				mAction = getResources().getString(R.string.lbl_assign_policy);
				JSONObject actionData = new JSONObject();
				actionData.accumulate("PolicyId", mSelectedPolicyId);
				DeepFreezeUtils.executeMobileAction(this, 1004, wksInfo, actionData, mProductFilter, this);
				break;
			}
			// Confirms the upgrade list stored by onUpgradeSelected and sends it under Products
			// with action 1007.
			case 4: {
				mAction = getResources().getString(R.string.lbl_upgrade_services);
				JSONObject products = new JSONObject();
				products.accumulate("Products", mSelectedUpgradeProducts);
				DeepFreezeUtils.executeMobileAction(this, 1007, wksInfo, products, mProductFilter, this);
				break;
			}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Sends action 4003 with the duration in minutes and the keyboard/mouse lock flag, as chosen
	 * in the AE dialog.
	 */
	@Override
	public void onEnableMaintenance(int duration, boolean lockKeyboardMouse)
	{
		mAction = getResources().getString(R.string.lbl_enable_maintenance_mode);
		try {
			JSONObject messageData = new JSONObject();
			messageData.accumulate("KbdMouseLock", lockKeyboardMouse);
			messageData.accumulate("DurationInMin", duration);
			DeepFreezeUtils.executeMobileAction(this, 4003, getWksJSON(), messageData,
					mProductFilter, this);
		} catch (JSONException e) {
		}
	}

	/**
	 * Sends action 4005 with the ScanDLLs flag from the AE dialog.
	 */
	@Override
	public void onLocalControlScan(boolean bScanDLLs)
	{
		mAction = getResources().getString(R.string.lbl_initial_local_control_scan);
		try {
			JSONObject messageData = new JSONObject();
			messageData.accumulate("ScanDLLs", bScanDLLs);
			DeepFreezeUtils.executeMobileAction(this, 4005, getWksJSON(), messageData, mProductFilter,
					this);
		} catch (JSONException e) {
		}
	}

	/**
	 * Sends action 2032 with an empty payload.
	 */
	@Override
	public void onFormatThawSpace()
	{
		mAction = getResources().getString(R.string.lbl_format_thawspace);
		try {
			JSONObject messageData = new JSONObject();
			DeepFreezeUtils.executeMobileAction(this, 2032, getWksJSON(), messageData, mProductFilter, this);
		} catch (Exception e) {
		}
	}

	/**
	 * A format request sends action 2037; any other nAction value is treated as delete and sends
	 * 2036. The drive string goes through unchanged as Drives.
	 */
	@Override
	public void onThawSpaceAction(int nAction, String value)
	{
		try {
			int actionType;
			JSONObject messageData = new JSONObject();
			if (nAction == DFActionDialog.FormatThawSpaceType) {
				mAction = getResources().getString(R.string.lbl_format_thawspace);
				messageData.accumulate("Drives", value);
				actionType = 2037;
			} else {
				mAction = getResources().getString(R.string.lbl_delete_thawspace);
				messageData.accumulate("Drives", value);
				actionType = 2036;
			}
			DeepFreezeUtils.executeMobileAction(this, actionType, getWksJSON(), messageData, mProductFilter, this);
		} catch (Exception e) {
		}
	}

	/**
	 * Called by the list picker. A policy choice waits for confirmation, while group and EC
	 * profile choices are sent at once.
	 */
	@Override
	public void onItemSelected(WebResponseData data)
	{
		try {
			// The policy id is parsed to int now; a non-numeric id throws and is swallowed, so no
			// dialog appears.
			if (data.getClass() == PolicyDetails.class) {
				mSelectedPolicyId = Integer.parseInt(((PolicyDetails) data).getPolicyID());
				DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_assign_policy),
						getResources().getString(R.string.wrn_assign_policy_confirmation),
						3, true, this);
			} else if (data.getClass() == GroupDetails.class) {
				// Moving to a group uses action 2 with GroupId; assigning an EC profile below uses
				// action 6 with EcpId.
				mAction = getResources().getString(R.string.lbl_move_to_group);
				JSONObject actionData = new JSONObject();
				actionData.accumulate("GroupId", ((GroupDetails) data).getGroupID());
				DeepFreezeUtils.executeMobileAction(this, 2, getWksJSON(), actionData, mProductFilter, this);
			} else if (data.getClass() == ECProfileDetails.class) {
				mAction = getResources().getString(R.string.lbl_assign_ecprofile);
				JSONObject actionData = new JSONObject();
				actionData.accumulate("EcpId", ((ECProfileDetails) data).getECProfileID());
				DeepFreezeUtils.executeMobileAction(this, 6, getWksJSON(), actionData, mProductFilter, this);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Collects the picked products' ids and waits for confirmation; dialog type 4 then sends them.
	 * An empty selection still shows the confirmation with an empty list.
	 */
	@Override
	public void onUpgradeSelected(ArrayList<ProductDetails> selectedProducts)
	{
		try {
			JSONArray wksProducts = new JSONArray();
			ProductDetails item;
			for (int index = 0; index < selectedProducts.size(); index++) {
				JSONObject product = new JSONObject();
				item = selectedProducts.get(index);

				product.accumulate("PID", item.getProductId());
				wksProducts.put(product);
			}
			// Stored here because the confirmation arrives later in a separate callback.
			mSelectedUpgradeProducts = wksProducts;

			DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_upgrade_confirm),
					getResources().getString(R.string.wrn_upgrade_confirmation),
					4, true, this);

		} catch (Exception e) {

		}
	}

}
