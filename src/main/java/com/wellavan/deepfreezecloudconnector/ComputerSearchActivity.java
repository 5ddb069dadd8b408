/*
 * Runs the search screen. A submitted query goes to DeepFreezeUtils.searchComputers along with the
 * current product and section filters. onTaskCompleted then sends each web reply, by its API path,
 * to the result list, a picker dialog, a details screen or a notification. Results are rebuilt
 * into SearchListAdapter with section headers. A long press on a computer starts selection mode,
 * where checkboxes fill a selection map that every bulk action reads as JSON. Menu contents depend
 * on that mode and on mProductFilter, and multi-step actions hold their pending choice in fields
 * between a picker, a confirmation dialog keyed by id and the final executeMobileAction call.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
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
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequestListener;
import com.wellavan.deepfreezecloudconnector.webapi.WebResponseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComputerSearchActivity extends ActionBarBaseActivity implements AsyncWebRequestListener, MessageDialogFragment.MessageDialogListener, SendMessageFragment.OnSendMessageListener, UpgradePickerFragment.OnUpgradeSelectedListener, ListPickerFragment.OnItemSelectedListener, AEActionDialog.OnAEActionListener, DFActionDialog.OnDFActionListener {

	/**
	 * Passed to web requests as the caller tag and used as the log tag.
	 */
	private static final String TAG = "ComputerSearchActivity";
	/**
	 * Static, so every instance of this activity shares it. onCreate pushes one entry, and both
	 * onBackPressed and the non-computer row click pop one to address the result Intent.
	 */
	private static Stack<Class<?>> parents = new Stack<Class<?>>();

	/**
	 * Kept so onActivityResult can reach its SearchView and restore the query.
	 */
	public MenuItem mMenuItem;
	/**
	 * Last /SearchComputers reply in server order. updateSearchResult filters it into the adapter,
	 * and the adapter reads it to know which computers are in the current result.
	 */
	private ArrayList<WebResponseData> mSearchResultList = new ArrayList<WebResponseData>();
	private SearchListAdapter mAdapter = new SearchListAdapter();
	/**
	 * Section filter: 3 shows everything, 0 computers, 1 policies and 2 groups, while tags show
	 * under every value. It is also sent with each typed search.
	 */
	private int mSearchFilter = 3;
	/**
	 * Set by onFilterProductClicked. It picks the action menu in selection mode and goes with
	 * every search and mobile action. The starting -1 matches no case, so it gets the default
	 * menu.
	 */
	private int mProductFilter = -1;

	/**
	 * True while checkboxes are shown. It swaps the options menu from the search menu to the
	 * product action menu.
	 */
	private boolean mSelectingComputer = false;
	/**
	 * When true, the next /SearchComputers reply opens a picker instead of replacing the results.
	 * Only a text submit clears it.
	 */
	private boolean mShowFragment = false;
	/**
	 * Label of the pending action, used in the notification after /ExecuteMobileAction succeeds.
	 * An empty string suppresses that notification.
	 */
	private String  mAction = "";
	
	/**
	 * Last submitted query, re-submitted on menu rebuilds and after returning with Action
	 * ComputerDetails.
	 */
	private String queryString = null;
	/**
	 * Policy chosen in the list picker, held until confirmation dialog 3 is accepted.
	 */
	private int mSelectedPolicyId = 0;
	/**
	 * PID objects from the upgrade picker, held until confirmation dialog 4 is accepted.
	 */
	private JSONArray mSelectedUpgradeProducts = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// One entry per creation, matched by one pop when this screen returns a result.
		parents.push(getClass());

		setContentView(R.layout.activity_computer_search);
		setActionBarTitle(getApplicationContext(), "");

		updateBackButton();

		// Starts outside selection mode, which hides the footer and requests a menu rebuild.
		selectingComputer(false);

		ListView l = (ListView) findViewById(R.id.lvSearchView);
		if (l != null) {
			// Both lists start empty, so no rows appear until the first search reply reaches
			// updateSearchResult.
			mSearchResultList.clear();
			mAdapter.clearSearchList();
			l.setAdapter(mAdapter);
			l.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Any exception while handling the tap, including a pop on an empty stack, is
					// only logged and the screen stays open.
					try {
						WebResponseData item = (WebResponseData) mAdapter.getItem(position);
						// Computer rows fetch full details, and the /GetComputerDetailsEx reply in
						// onTaskCompleted opens ComputerDetailsLayout.
						if (item.getClass() == WorkstationDetails.class) {
							DeepFreezeUtils.getComputerDetailEx(ComputerSearchActivity.this, (WorkstationDetails) item, TAG, ComputerSearchActivity.this);
							
						} else if (item.getClass() == SearchFilter.class || 
				                   item.getClass() == DeepFreezeUtils.DummyWebResponseData.class) {
							// Section headers and the no-items placeholder do nothing when tapped.
							return;
							
						} else {							
							
			                // Policy, group and tag rows end the search and hand the item back to
			                // the caller as JSON.
			                Class<?> activityClass = parents.pop();
							Intent i = new Intent(ComputerSearchActivity.this, activityClass);
				            i.putExtra("Action","ComputerSearch");
				            i.putExtra("ActionData", item.toJson());
					
				            // Action type: 1 = policy, 2 = group, 3 = tag
				            if (item.getClass()== PolicyDetails.class) {
				            	i.putExtra("ActionType", 1);
					
				            } else if (item.getClass()== GroupDetails.class) {
				            	i.putExtra("ActionType", 2);

				            } else if (item.getClass()== TagItem.class) {
				            	i.putExtra("ActionType", 3);
					        }				        

				            // ActionData marks this as a pick, whereas onBackPressed sends the
				            // same Action without ActionData.
				            setResult(RESULT_OK,i);
				            finish();
				            return;
						}

					} catch (Exception e) {
						DeepFreezeLogger.LogE(TAG, e.getMessage());
					}
				}
			});
			l.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Only computer rows enter selection mode. Returning true consumes the long
					// press, so no click follows.
					WebResponseData item = (WebResponseData) mAdapter.getItem(position);
					if (item.getClass() == WorkstationDetails.class) {
						selectingComputer(true);
					}
					
					return true;
				}
			});
		}
	}

	/**
	 * Rebuilt on each invalidateOptionsMenu call. In selection mode it inflates the action menu
	 * for mProductFilter; otherwise it inflates the search menu with its section filter group.
	 * After that it wires the search view whenever the inflated menu contains menu_search.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		// Every rebuild resets the section filter to 3, so the filter group starts with the
		// everything item checked.
		mSearchFilter = 3;
		if (mSelectingComputer) {
			
			// The product filter selects the action menu for that product
			switch (mProductFilter) {
				// Any product value not listed below, including the starting -1, uses the general
				// menu. When no selected computer runs Windows, its wake-up, message and
				// keyboard/mouse lock items are hidden.
				default: {
					inflater.inflate(R.menu.general_menu, menu);
					if (!hasWindowsWrkstations()) {
						setMenuItemInvisible(menu.findItem(R.id.itemWakeup));
						setMenuItemInvisible(menu.findItem(R.id.itemSendMessage));
						setMenuItemInvisible(menu.findItem(R.id.itemLockKeyboardMouse));
						setMenuItemInvisible(menu.findItem(R.id.itemUnLockKeyboardMouse));				
					}
				} break;
				
				case 8 : {
					inflater.inflate(R.menu.su_menu, menu);
				} break;

				// No action menu is inflated when prefs hold no site info or the site type is
				// DFStd.
				case 128 : {
					
					SiteInfo site = SecurityMgr.getFromPrefsSiteInfo(getApplicationContext());
					if (site !=null) {
						boolean  isDFNewAction = SecurityMgr.getNewDFActionSupported(getApplicationContext());
						int 	 siteType      = site.getSiteType();
						
						if (siteType != SiteInfo.ESiteType.DFStd) {
							double	 version	   = site.getVersionNumber();
							// Example: with the flag off, a DFEnt site at version 8.3 gives
							// df_menu, while version 8.4 or a set flag gives df_menu_ent.
							boolean newAction = isDFNewAction || (siteType == SiteInfo.ESiteType.DFEnt && version >= 8.4);
							int menuResID = newAction ? R.menu.df_menu_ent : R.menu.df_menu;						
							// When no selected computer runs Windows, df_mac_menu replaces both.
							inflater.inflate(hasWindowsWrkstations() ? menuResID : R.menu.df_mac_menu, menu);
						}
					}
				} break;

				case 4: {
					inflater.inflate(R.menu.ae_menu, menu);
				} break;
				
				case 16: {
					inflater.inflate(R.menu.av_menu, menu);
				} break;
				
				case 32: {
					inflater.inflate(R.menu.ps_menu, menu);
				} break;

				case 2: {
					inflater.inflate(R.menu.ws_menu, menu);
				} break;
			}
		} else {
			inflater.inflate(R.menu.search_menu, menu);
			// Makes the filter group exclusive, radio style, before the item for the current
			// filter is checked.
			menu.setGroupCheckable(R.id.groupFilterSearch, true, true);
			initFilterMenuItem(menu, R.id.itemEveryThing, mSearchFilter == 3);
			initFilterMenuItem(menu, R.id.itemComputers, mSearchFilter == 0);
			initFilterMenuItem(menu, R.id.itemGroups, mSearchFilter == 2);
			initFilterMenuItem(menu, R.id.itemPolicies, mSearchFilter == 1);
		}

		mMenuItem = menu.findItem(R.id.menu_search);
		if (mMenuItem != null) {

			mMenuItem.setVisible(true);

			// Expanded at once, so the search field is open whenever the screen shows.
			MenuItemCompat.expandActionView(mMenuItem);
			final SearchView searchView = (SearchView) MenuItemCompat .getActionView(mMenuItem);
			searchView.setIconifiedByDefault(false);
			searchView.setIconified(false);
			
            // Posted so it runs once the view is set up. Re-submitting the stored query can re-run
            // the last search through onQueryTextSubmit after each menu rebuild.
            searchView.post(new Runnable() {

                @Override
                public void run() {
                    searchView.setQuery(queryString, true);
                }
            });
            
			searchView.setQueryHint(getString(R.string.search));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// A typed search always fills the list, dropping any pending picker request
					// from the menu.
					mShowFragment = false;
					
					queryString = query;					
					DeepFreezeUtils.searchComputers(ComputerSearchActivity.this, 
													queryString, 
													null, 
													mProductFilter, 
													mSearchFilter, 
													TAG, 
													ComputerSearchActivity.this);
					searchView.clearFocus();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {

					return false;
				}
			});
			ImageView magImage = (ImageView) searchView.findViewById(R.id.search_mag_icon);
			// The field stays expanded, so its inner magnifier icon is hidden.
			magImage.setVisibility(View.GONE);

			MenuItemCompat.setOnActionExpandListener(mMenuItem, new MenuItemCompat.OnActionExpandListener() {
	            @Override
	            public boolean onMenuItemActionCollapse(MenuItem item) {
	            	// Collapsing first leaves selection mode, and only outside it leaves the
	            	// screen.
	            	if (mSelectingComputer)
	            		selectingComputer(false);
	            	else
	            		onBackPressed();
	                // Returning false stops the action view from collapsing, so the field stays
	                // open.
	                return false;
	            }
	
	            @Override
	            public boolean onMenuItemActionExpand(MenuItem item) {
	                return true;
	            }
	        });
		}

		return true;
	}
	
	/**
	 * Null-checked because not every inflated menu contains each item.
	 */
	private void setMenuItemInvisible(MenuItem item) {
		
		if (item != null)
			item.setVisible(false);
	}
	/**
	 * True once any selected computer's OS string starts with Windows. An empty selection gives
	 * false, which hides the Windows-only general items and picks df_mac_menu for product 128.
	 */
	private boolean hasWindowsWrkstations() {

		boolean hasWindowsWrkstations = false;
		if (mAdapter != null) {
			ArrayList<WorkstationDetails> list = mAdapter.getSelectedComputers();
			for (WorkstationDetails item : list) {
				String os = item.getOS();
				if (os.startsWith("Windows")) {
					hasWindowsWrkstations = true;
					break;
				}
			}
		}
		return hasWindowsWrkstations;
	}
	
	/**
	 * Reads the selection once as JSON and clears mAction, so only the chosen item's label reaches
	 * the success notification. Items without input go through sendQuickActionToSelectedComputers
	 * with their action id, while the others first open a dialog or picker.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		DeepFreezeUtils.skipOnOptionsItemSelected(item);
		
		JSONArray selectedComputers = mAdapter.getSelectedComputersJSON();
		mAction = "";
	
		switch (item.getItemId()) {
	
			case R.id.itemWakeup : {
				mAction = getResources().getString(R.string.lbl_wakeup);				
				sendQuickActionToSelectedComputers(1003, selectedComputers);
			} break;
	
			case R.id.itemShutdown : {
				mAction = getResources().getString(R.string.lbl_shutdown);				
				sendQuickActionToSelectedComputers(1001, selectedComputers);
			} break;
			
			case R.id.itemRestart : {
				mAction = getResources().getString(R.string.lbl_restart);				
				sendQuickActionToSelectedComputers(1002, selectedComputers);					
			} break;
	
			case R.id.itemLockKeyboardMouse : {
				mAction = getResources().getString(R.string.lbl_lock_keyboard_mouse);				
				sendQuickActionToSelectedComputers(2004, selectedComputers);
			} break;
			
			case R.id.itemUnLockKeyboardMouse : {
				mAction = getResources().getString(R.string.lbl_unlock_keyboard_mouse);				
				sendQuickActionToSelectedComputers(2005, selectedComputers);
			} break;
			
			// The typed text comes back through onSendMessage, which sends it with action 1005.
			case R.id.itemSendMessage : {
				
				if (selectedComputers.length() > 0) {
					SendMessageFragment fragment = new SendMessageFragment();
					fragment.setRetainInstance(true);
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					fragment.show(ft, "SendMessageFragment");
					
				} else {
					DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_no_workstation_selected),
							  getResources().getString(R.string.wrn_select_aleast_one_computer),
							  0,
							  this);						
				}				
			} break;
			
			case R.id.itemRunSoftwareUpdates : {
				mAction = getResources().getString(R.string.lbl_run_software_updates);				
				sendQuickActionToSelectedComputers(5, selectedComputers);
			} break;
					
			// Requests a list with search filter 5 and sets mShowFragment. onTaskCompleted then
			// shows the reply in a picker chosen by the class of its first item, not as results.
			case R.id.itemAssignPolicy : {
				
				if (selectedComputers.length() > 0) {
					mShowFragment = true;
					DeepFreezeUtils.searchComputers(this, 
													null, 
													null, 
													mProductFilter, 
													5, 
													TAG, 
													this);					
				} else {
					DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_no_workstation_selected),
													  getResources().getString(R.string.wrn_select_aleast_one_computer),
							 						  0,
							 						  this);
				}				
			} break;
			
			// Same picker flow with filter 4. A GroupDetails choice in onItemSelected sends action
			// 2 directly, with no confirmation.
			case R.id.itemMoverToGroup : {
				
				if (selectedComputers.length() > 0) {
					mShowFragment = true;
					DeepFreezeUtils.searchComputers(this, 
													null, 
													null, 
													mProductFilter, 
													4, 
													TAG, this);					
				} else {
					DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_no_workstation_selected),
							  getResources().getString(R.string.wrn_select_aleast_one_computer),
							  0,
							  this);
				}							
			} break;
			
			// The confirmation message includes the selection count. Accepting dialog 2012 sends
			// action 2012 from onDialogPositiveClick.
			case R.id.itemDeleteComputers : {

				String message = getResources().getString(R.string.wrn_delete_confirmation, selectedComputers.length());
				DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_delete_computers),
						  message,
						  2012,
						  true,
						  this);

			} break;
			
			case R.id.itemDeleteThawspace : {
				// The three thawspace items open DFActionDialog with different types, and the
				// dialog answers through onThawSpaceAction or onFormatThawSpace.
				showFragment(DFActionDialog.newInstance(DFActionDialog.DeleteThawSpaceType, true));
			} break;
			
			case R.id.itemFormatThawspace : {
				showFragment(DFActionDialog.newInstance(DFActionDialog.OldEnterpriseSiteType, false));
			} break;
			
			case R.id.itemFormatThawspaceNew : {
				showFragment(DFActionDialog.newInstance(DFActionDialog.FormatThawSpaceType, true));
			} break;			
			
			case R.id.itemEndMaintainanceTask : {

				mAction = getResources().getString(R.string.lbl_end_workstation_task);
				sendQuickActionToSelectedComputers(2007, selectedComputers);				
			} break;			

			// Same picker flow with filter 6. An ECProfileDetails choice sends action 6 directly
			// from onItemSelected.
			case R.id.itemAssignECProfile: {
				if (selectedComputers.length() > 0) {
					mShowFragment = true;
					DeepFreezeUtils.searchComputers(this,  
													null, 
													null, 
													mProductFilter, 
													6, 
													TAG, 
													this);					
				} else {
					DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_no_workstation_selected),
							  getResources().getString(R.string.wrn_select_aleast_one_computer),
							  0,
							  this);
				}	
			} break;

			// Unlike the other picker requests, this one also passes the selected computers. A
			// ProductDetails reply opens UpgradePickerFragment.
			case R.id.itemUpgradeServices : {

				if (selectedComputers.length() > 0) {
					mShowFragment = true;
					DeepFreezeUtils.searchComputers(this, 
													null, 
													selectedComputers, 
													mProductFilter, 
													7, 
													TAG, 
													this);					
				} else {
					DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_no_workstation_selected),
							  getResources().getString(R.string.wrn_select_aleast_one_computer),
							  0,
							  this);
				}					
			} break;
			
			case R.id.itemFullUpdate : {
				mAction = getResources().getString(R.string.lbl_full_update);
				sendQuickActionToSelectedComputers(5011, selectedComputers);					
			} break;

			case R.id.itemFixNow : {
				mAction = getResources().getString(R.string.lbl_fix_now);
				sendQuickActionToSelectedComputers(5010, selectedComputers);		
			} break;
	
			case R.id.itemScanDeep : {
				mAction = getResources().getString(R.string.lbl_scan_deep) + " " + getResources().getString(R.string.lbl_scan);
				sendQuickActionToSelectedComputers(5006, selectedComputers);							
			} break;

			case R.id.itemScanQuick : {
				
	            mAction = getResources().getString(R.string.lbl_scan_quick) + " " + getResources().getString(R.string.lbl_scan);
	            sendQuickActionToSelectedComputers(5005, selectedComputers);                            
			} break;

			case R.id.itemScanPause : {
				
	            mAction = getResources().getString(R.string.lbl_scan_pause) + " " + getResources().getString(R.string.lbl_scan);
	            sendQuickActionToSelectedComputers(5008, selectedComputers);                            
			} break;

			case R.id.itemScanAbort : {
				
	            mAction = getResources().getString(R.string.lbl_scan_abort) + " " + getResources().getString(R.string.lbl_scan);
	            sendQuickActionToSelectedComputers(5007, selectedComputers);                            
			} break;
			 
			case R.id.itemScanResume : {
				
	            mAction = getResources().getString(R.string.lbl_scan_resume) + " " + getResources().getString(R.string.lbl_scan);
	            sendQuickActionToSelectedComputers(5009, selectedComputers);                            
			} break;			
			
			case R.id.itemEnableWSProtection : {
				
				mAction = getResources().getString(R.string.lbl_enable_protection);				
				sendQuickActionToSelectedComputers(3001, selectedComputers);					
			} break;
			
			case R.id.itemDisableWSProtection : {
				
				mAction = getResources().getString(R.string.lbl_disable_protection);				
				sendQuickActionToSelectedComputers(3002, selectedComputers);					
			} break;
			
			// The dialog answers through onEnableMaintenance. The same dialog with the scan flag
			// set answers through onLocalControlScan instead.
			case R.id.itemEnableMaintenanceMode : {
				if (selectedComputers.length() > 0) {
					AEActionDialog dialog = new AEActionDialog();
					dialog.setIsLocalControlScan(false);
					showFragment(dialog);
				} else {
					DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_no_workstation_selected),
							  getResources().getString(R.string.wrn_select_aleast_one_computer),
							  0,
							  this);
				}
			} break;
			
			case R.id.itemEnableAEProtection : {
				mAction = getResources().getString(R.string.lbl_enable_protection);
				sendQuickActionToSelectedComputers(4001, selectedComputers);
			} break;
			
			case R.id.itemDisableAEProtection : {
				mAction = getResources().getString(R.string.lbl_disable_protection);
				sendQuickActionToSelectedComputers(4002, selectedComputers);				
			} break;
			
			case R.id.itemInitialLocalControlScan : {
				if (selectedComputers.length() > 0) {
					AEActionDialog dialog = new AEActionDialog();
					dialog.setIsLocalControlScan(true);
					showFragment(dialog);
				} else {
					DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_no_workstation_selected),
							  getResources().getString(R.string.wrn_select_aleast_one_computer),
							  0,
							  this);
				}
			} break;
			
			case R.id.itemTemperaryExecutionMode : {
				
				mAction = getResources().getString(R.string.lbl_temperary_execution_mode);
				sendQuickActionToSelectedComputers(4004, selectedComputers);
			} break;
			
			case R.id.itemEnableActiveProtection : {
				
				mAction = getResources().getString(R.string.lbl_enable_active_protection);				
				sendQuickActionToSelectedComputers(5003, selectedComputers);					
			} break;
			
			case R.id.itemDisableActiveProtection : {
				
				mAction = getResources().getString(R.string.lbl_disable_active_protection);
				sendQuickActionToSelectedComputers(5004, selectedComputers);				
			} break;

			case R.id.itemEnableFirewall : {
				
				mAction = getResources().getString(R.string.lbl_enable_firewall);				
				sendQuickActionToSelectedComputers(5001, selectedComputers);					
			} break;
			
			case R.id.itemDisableFirewall : {
				
				mAction = getResources().getString(R.string.lbl_disable_firewall);
				sendQuickActionToSelectedComputers(5002, selectedComputers);				
			} break;
			
			case R.id.itemEnablePowerManagement : {
				
				mAction = getResources().getString(R.string.lbl_enable_power_management);				
				sendQuickActionToSelectedComputers(6001, selectedComputers);					
			} break;
			
			case R.id.itemDisablePowerManagement : {
				
				mAction = getResources().getString(R.string.lbl_disable_power_management);
				sendQuickActionToSelectedComputers(6002, selectedComputers);				
			} break;
				
			case R.id.action_RebootFrozen : {
				mAction = getResources().getString(R.string.btn_reboot_frozen);
				sendQuickActionToSelectedComputers(2001, selectedComputers);				
			} break;

			case R.id.action_RebootThawed: {
				mAction = getResources().getString(R.string.btn_reboot_thawed);
				sendQuickActionToSelectedComputers(2002, selectedComputers);				
			} break;

			case R.id.itemRebootThawedLocked : {
				mAction = getResources().getString(R.string.lbl_reboot_thawed_locked);
				sendQuickActionToSelectedComputers(2003, selectedComputers);				
			} break;

			case R.id.itemRunWindowsUpdates : {
				mAction = getResources().getString(R.string.lbl_run_windows_updates);
				sendQuickActionToSelectedComputers(2006, selectedComputers);								
			} break;

			// With several computers, the tag dialog starts with no existing tags. With exactly
			// one, its tags are fetched first and the /GetTagList reply opens the dialog
			// pre-filled.
			case R.id.action_AddTags: {			
				
				if (selectedComputers.length() > 1) {
					Intent i = new Intent(getApplicationContext(), AddTagDialog.class);
					i.putExtra("com.wellavan.deepfreezecloudconnector.ExistingTagList", new ArrayList<TagItem>());
					startActivityForResult(i, 1);
					
					mAction = getResources().getString(R.string.lbl_add_tag);
					
				} else if (selectedComputers.length() == 1) {
					ArrayList<WorkstationDetails> selWorkstation = mAdapter.getSelectedComputers();
					DeepFreezeUtils.getTagList(ComputerSearchActivity.this, selWorkstation.get(0).getWId(), selWorkstation.get(0).getWksId(), this);
				} else {
					DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_no_workstation_selected),
							  getResources().getString(R.string.wrn_select_aleast_one_computer),
							  0,
							  this);
				}
			} return true;			
			
			// Filter items re-filter the stored results locally without a new request and return
			// at once.
			case R.id.itemEveryThing : {

				item.setChecked(true);
				mSearchFilter = 3;
				updateSearchResult();
			} return true;

			case R.id.itemComputers : {

				item.setChecked(true);
				mSearchFilter = 0;
				updateSearchResult();
			} return true;

			case R.id.itemGroups : {

				item.setChecked(true);
				mSearchFilter = 2;
				updateSearchResult();
			} return true;

			case R.id.itemPolicies : {

				item.setChecked(true);
				mSearchFilter = 1;
				updateSearchResult();
			} return true;		
			
			// Mirrors the collapse listener: leave selection mode first, otherwise use the default
			// handling.
			case android.R.id.home : {
				
				if (mSelectingComputer)
					selectingComputer(false);
				else
					return super.onOptionsItemSelected(item);
				
				} return true;
	
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * True when any WorkstationDetails in the list has machine type "1", and also for an empty
	 * list; other item classes are skipped. Example: a policy plus a computer of type "0" gives
	 * false.
	 */
	private boolean isCloudRelayAvailable(ArrayList<WebResponseData> workstations) {
		
		boolean retValue = false;
		for (WebResponseData item : workstations) {
			if (item.getClass()==WorkstationDetails.class) {
				WorkstationDetails wd = (WorkstationDetails)item;
				if (wd.getMachineType().equalsIgnoreCase("1")) {
					retValue = true;
					break;					
				}
			}
		}
		
		if (workstations.isEmpty())
			retValue = true;
		
		return retValue;		
	}

	/**
	 * Makes the item checkable and checks it only when asked. It never unchecks; the exclusive
	 * group clears the others when one is checked.
	 */
	public void initFilterMenuItem(Menu menu, int id, boolean check) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setCheckable(true);
			if (check)
				item.setChecked(true);
		}
	}

	/**
	 * Returns RESULT_OK with Action ComputerSearch and no ActionData after popping one entry from
	 * the static stack.
	 */
	@Override
    public void onBackPressed() {
        
        Class<?> activityClass = parents.pop();
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("Action","ComputerSearch");
        setResult(RESULT_OK,intent);    
        finish();
    }
	
	/**
	 * Handles every web reply for this screen by matching substrings of its API URL. Exceptions
	 * from any step are caught and logged only when they carry a message.
	 */
	@Override
	public void onTaskCompleted(WebResponseResult result) {

		try {

			// Computed up front because both the success and the error branches need it.
			boolean isTagListRequest = result.getWebApiUrl().contains("/GetTagList");
			
			///Success all...
			if (result.getResultId() == WebResponseResult.EResult.OK) {

				@SuppressWarnings("unchecked")
				ArrayList<WebResponseData> wsData = (ArrayList<WebResponseData>) result.getWebResponseData();

				if (isTagListRequest) {
					
					Intent intent = new Intent(getApplicationContext(), AddTagDialog.class);
					intent.putExtra("com.wellavan.deepfreezecloudconnector.ExistingTagList", DeepFreezeUtils.convertTagList(result.getWebResponseData()));
					startActivityForResult(intent, 1);
					
					mAction = getResources().getString(R.string.lbl_add_tag);
				}
				
				// Example: mAction "Restart" with 3 computers selected formats
				// action_message_multiple with those two values for the notification, and the menu
				// is then rebuilt.
				if (result.getWebApiUrl().contains("/ExecuteMobileAction")) {

					int selectedCount = mAdapter.getSelectedCount();
					if(!mAction.equalsIgnoreCase("") && selectedCount > 0) {
					    String status=getResources().getString(R.string.action_message_multiple, mAction,selectedCount);
						DeepFreezeUtils.startNotification(getApplicationContext(), status);
						invalidateOptionsMenu();
					}				
				}

				// Passes the product filter to the detail screen. A later result with Action
				// ComputerDetails makes onActivityResult re-submit the query.
				if (result.getWebApiUrl().contains("/GetComputerDetailsEx") && wsData.get(0).getClass()==ComputerDetails.class) {

					Intent intent = new Intent(getApplicationContext(), ComputerDetailsLayout.class);
					intent.putExtra("com.wellavan.deepfreezecloudconnector.ComputerDetails", (wsData.get(0)).toJson());
					intent.putExtra("com.wellavan.deepfreezecloudconnector.ProductFilter", mProductFilter);
					startActivityForResult(intent, 1);
				}

				//Show picker fragment...
				if (mShowFragment && result.getWebApiUrl().contains("/SearchComputers")) {

					// Sorted with WebResponseDataComparator before the first item decides which
					// picker to show.
					Collections.sort(wsData, new DeepFreezeUtils().new WebResponseDataComparator());

					if (wsData.get(0).getClass() == ProductDetails.class) {
						UpgradePickerFragment fragment = new UpgradePickerFragment();
						fragment.setItemList(wsData);
						showFragment(fragment);
					} else {

						ArrayList<WorkstationDetails> selWorkstation = mAdapter.getSelectedComputers();
						ListPickerFragment fragment = new ListPickerFragment();

						if (wsData.get(0).getClass() == PolicyDetails.class) {
							
							fragment.setItemListWithHeaderFooter(wsData, getResources().getString(R.string.policy_selector_header), "");
							// Preselects the policy that every selected computer shares. A mixed
							// or empty selection gives -1, and nothing is preselected.
							int commonPolicyId = getCommonPolicyId(selWorkstation);
							if (commonPolicyId != -1)
								fragment.setSelectedItem(ListPickerFragment.ESelectedItem.POLICY, commonPolicyId);
  
						} else if (wsData.get(0).getClass() == GroupDetails.class) {
							fragment.setItemListWithHeaderFooter(wsData, getResources().getString(R.string.group_selector_header), "");							
							int commonGroupId = getCommonGroupId(selWorkstation);
							if (commonGroupId != -1)
								fragment.setSelectedItem(ListPickerFragment.ESelectedItem.GROUP, commonGroupId);

						} else if (wsData.get(0).getClass() == ECProfileDetails.class) {
							fragment.setItemListWithHeaderFooter(wsData, getResources().getString(R.string.ec_profile_selector_header), "");
						}

						showFragment(fragment);
					}

				} else if (result.getWebApiUrl().contains("/SearchComputers")) {

					// Outside picker mode, the reply replaces the stored results and the list is
					// rebuilt under the current filter.
					mSearchResultList = wsData;
					updateSearchResult();
				}
			}
			
			if (result.getResultId() == WebResponseResult.EResult.ERROR) {
				
	            int  errorID        = result.getResult().getErrorId();
	            // Errors that need logout use dialog id 1, whose positive click in
	            // onDialogPositiveClick calls performLogOut.
	            if (DeepFreezeUtils.needLogout(result.getResult().getErrorId()))
					DeepFreezeUtils.showMessageDialog(DeepFreezeUtils.getMessageTitle(result),
													  DeepFreezeUtils.getMessageFromResult(getApplicationContext(), result),
													  1, this);					
					
				else {
		            // Error 70 closes the screen without a dialog.
		            if (errorID == 70) {
		                finish();
		            
	                }else if (isTagListRequest && errorID == 64) {
	                	
	                	// Error 64 on the tag list request still opens the tag dialog, without
	                	// existing tags, and skips the error dialog.
	                	startActivityForResult(new Intent(getApplicationContext(), AddTagDialog.class), 1);
	                	return;
		            } else {
		                
						// Error 107 still raises the action notification, built like the success
						// one, before the error dialog.
						if(errorID == 107) {
							String status = getResources().getString(R.string.action_message_multiple, mAction, mAdapter.getSelectedCount());
							DeepFreezeUtils.startNotification(getApplicationContext(), status);
						}
	
						DeepFreezeUtils.showMessageDialog(DeepFreezeUtils.getMessageTitle(result),
								  	  					  DeepFreezeUtils.getMessageFromResult(getApplicationContext(), result),
								  	  					  0,
								  	  					  this);
                    }
		        } 
	        }
		} 
        catch (Exception e) {
			if(e.getMessage() != null)
				DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
	}

	/**
	 * Only RESULT_OK results are handled. Action AddTag carries the chosen tags, and Action
	 * ComputerDetails re-runs the last search.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
      
			// Extract the selected tags
			ArrayList<ParcelableTagItem> selectedTags = data.getParcelableArrayListExtra("com.wellavan.deepfreezecloudconnector.TagList");										
			String action = data.getStringExtra("Action");

			if ((action != null) && (action.equalsIgnoreCase("AddTag"))) {
				try {
					
					// An empty tag choice sends nothing.
					if (selectedTags.size() == 0)
						return;

					// Each tag becomes an object with TagName, TagType, Status and TagId, wrapped
					// as Tags and sent as action 0 to the selected computers. JSON errors are
					// dropped silently.
					JSONArray jsonTagArray = new JSONArray();
					for (ParcelableTagItem item : selectedTags) {
						
						JSONObject tagItem = new JSONObject();
						tagItem.accumulate("TagName", item.getTagItem().getTagName());
						tagItem.accumulate("TagType",item.getTagItem().getTagType());
						tagItem.accumulate("Status", item.getTagItem().getTagStatus());
						tagItem.accumulate("TagId", item.getTagItem().getTagId());
						jsonTagArray.put(tagItem);						
				    }			
					
				    JSONObject tagData = new JSONObject();
				    tagData.accumulate("Tags", jsonTagArray);				    

					DeepFreezeUtils.executeMobileAction(this,
														0,
														mAdapter.getSelectedComputersJSON(), 
														tagData, 
														mProductFilter,
														this);
		    			
				} catch (Exception e) {}
			} else if ((action != null) && (action.equalsIgnoreCase("ComputerDetails"))) {
				// Reinstate the search query...
				SearchView searchView = (SearchView) mMenuItem.getActionView();
				// Re-submitting the stored query refreshes the results after the detail screen.
				searchView.setQuery(queryString, true);
			}
		}
	}
	
	/**
	 * Handles confirmation dialogs by the id they were opened with. Id 0, used for plain messages,
	 * falls to default and does nothing.
	 */
	@Override
	public void onDialogPositiveClick(int dialogId) {

		try {

			JSONArray selectedComputers = mAdapter.getSelectedComputersJSON();

			switch (dialogId) {
			case 1:
				DeepFreezeUtils.performLogOut(this);
				break;

			// Sends the policy stored by onItemSelected as PolicyId with action 1004.
			case 3: {
				mAction = getResources().getString(R.string.lbl_assign_policy);
				
				JSONObject actionData = new JSONObject();
				actionData.accumulate("PolicyId", mSelectedPolicyId);
				DeepFreezeUtils.executeMobileAction(this, 1004, selectedComputers, actionData,  mProductFilter, this);				
			} break;

			case 2012: {
				mAction = getResources().getString(R.string.lbl_delete_computers);
				DeepFreezeUtils.executeMobileAction(this, 2012, selectedComputers, new JSONObject(), mProductFilter, this);
			} break;
			
			// Sends the PID list stored by onUpgradeSelected as Products with action 1007.
			case 4: {
				mAction = getResources().getString(R.string.lbl_upgrade_services);
				
				JSONObject actionData = new JSONObject();
				actionData.accumulate("Products", mSelectedUpgradeProducts);				
				DeepFreezeUtils.executeMobileAction(this, 1007, selectedComputers, actionData, mProductFilter, this);
			} break;
			
			default:
				break;
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void onDialogCancelClick(int dialogId) {
	}
	
	/**
	 * Policies go through confirmation dialog 3 first, while GroupDetails (action 2, GroupId) and
	 * ECProfileDetails (action 6, EcpId) are sent at once. A policy id that does not parse as an
	 * integer throws and is dropped silently.
	 */
	@Override
	public void onItemSelected(WebResponseData item) {
		try {

			if (item.getClass() == PolicyDetails.class) {
				
				mSelectedPolicyId = Integer.parseInt(((PolicyDetails) item).getPolicyID());
				DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_assign_policy),
						getResources().getString(R.string.wrn_assign_policy_confirmation),
						3,
						true, this);
			} else if (item.getClass() == GroupDetails.class) {
				mAction = getResources().getString(R.string.lbl_move_to_group);
				
				JSONObject actionData = new JSONObject();
				actionData.accumulate("GroupId", ((GroupDetails)item).getGroupID());
				DeepFreezeUtils.executeMobileAction(this, 2, mAdapter.getSelectedComputersJSON(), actionData, mProductFilter, this);
			 
			} else if (item.getClass() == ECProfileDetails.class) {
				mAction = getResources().getString(R.string.lbl_assign_ecprofile);
				
				JSONObject actionData = new JSONObject();
				actionData.accumulate("EcpId", ((ECProfileDetails)item).getECProfileID());
				DeepFreezeUtils.executeMobileAction(this, 6, mAdapter.getSelectedComputersJSON(), actionData, mProductFilter, this);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Turns each chosen product into a PID object, stores the array and asks for confirmation with
	 * dialog 4. Nothing is sent until that dialog is accepted.
	 */
	@Override
	public void onUpgradeSelected(ArrayList<ProductDetails> upgradeProducts) {

		try {
			JSONArray jsonArray = new JSONArray();
			for (ProductDetails product : upgradeProducts) {
				JSONObject jsonProd = new JSONObject();
				jsonProd.accumulate("PID", product.getProductId());
				jsonArray.put(jsonProd);
			}
			mSelectedUpgradeProducts = jsonArray;
			DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.title_upgrade_confirm),
											  getResources().getString(R.string.wrn_upgrade_confirmation),
											  4,
											  true, this);
		} catch (Exception e) {
		}
	}

	/**
	 * Selects every computer in the stored results, including rows hidden by the section filter,
	 * then redraws so the checkboxes match.
	 */
	public void onSelectAllClicked(View view) {

		mAdapter.selectedAll();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Empties the selection map and redraws, so every checkbox shows unchecked.
	 */
	public void onClearClicked(View view) {

		mAdapter.clearSelectedList();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The tapped view's tag holds the product value as text, and a null view re-applies the
	 * current filter. updateAvailableFilterProducts returns the value to keep, and the menu is
	 * rebuilt so selection mode shows that product's actions. A tag that fails to parse leaves the
	 * filter unchanged.
	 */
	public void onFilterProductClicked(View view) {
		DeepFreezeUtils.skipOnClick(view);
		try {
			int newFilterProduct;
			if (view != null)
				newFilterProduct = Integer.parseInt(view.getTag().toString());
			else
				newFilterProduct = mProductFilter;

			mProductFilter = DeepFreezeUtils.updateAvailableFilterProducts(getApplicationContext(), findViewById(android.R.id.content), newFilterProduct);
			invalidateOptionsMenu();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the group id that every given computer shares, or -1 for an empty or mixed list.
	 * Example: 4, 4, 4 gives 4, and 4, 7 gives -1.
	 */
	private int getCommonGroupId(ArrayList<WorkstationDetails> workstations) {

		if (workstations.size() > 0) {

			int groupId = workstations.get(0).getGroupId();
			Iterator<WorkstationDetails> it = workstations.iterator();
			while (it.hasNext()) {
				WorkstationDetails wrkStation = it.next();
				if (groupId != wrkStation.getGroupId())
					return -1;
			}

			return groupId;
		}
		return -1;
	}

	/**
	 * Same rule for policy ids; -1 means there is no common policy to preselect.
	 */
	private int getCommonPolicyId(ArrayList<WorkstationDetails> workstations) {

		if (workstations.size() > 0) {

			int policyId = workstations.get(0).getPolicyId();
			Iterator<WorkstationDetails> it = workstations.iterator();
			while (it.hasNext()) {
				WorkstationDetails wrkStation = it.next();
				if (policyId != wrkStation.getPolicyId())
					return -1;
			}

			return policyId;
		}
		return -1;
	}

	/**
	 * Retains the fragment instance and tags it with its class name string, so each dialog type
	 * has its own fragment tag.
	 */
	private void showFragment(DialogFragment fragment) {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		fragment.setRetainInstance(true);
		fragment.show(ft, fragment.getClass().toString());
	}

	/**
	 * Rebuilds the shown rows from mSearchResultList and falls back to one placeholder row when
	 * nothing qualifies.
	 */
	private void updateSearchResult() {

		mAdapter.clearSearchList();
		// Drops selected computers that are no longer in the results before any row is added.
		mAdapter.updateSelectedList();

		if (mSearchResultList != null && mSearchResultList.size() > 0) {

			// Section headers already added: computers, policies, groups, tags
			boolean[] headerAdded = {false, false, false, false};

			// Filter 0: computers only, 1: policies only, 2: groups only, otherwise everything
			boolean showComputers = (mSearchFilter != 1 && mSearchFilter != 2);
			boolean showPolicies = (mSearchFilter != 0 && mSearchFilter != 2);
			boolean showGroups = (mSearchFilter != 0 && mSearchFilter != 1);

			// Headers are added only before the first item of each type, so rows sit under their
			// own header only when the stored list keeps each type together. Example: filter 0
			// with computer A, policy P and tag T gives Computers, A, Tags, T.
			for (WebResponseData item : mSearchResultList) {
				if (showComputers && item.getClass() == WorkstationDetails.class) {
					if (!headerAdded[0]) {
						headerAdded[0] = true;
						mAdapter.addItem(new SearchFilter(R.string.lbl_computers));
					}
					mAdapter.addItem(item);

				} else if (showPolicies && item.getClass() == PolicyDetails.class) {
					if (!headerAdded[1]) {
						headerAdded[1] = true;
						mAdapter.addItem(new SearchFilter(R.string.lbl_policies));
					}
					mAdapter.addItem(item);

				} else if (showGroups && item.getClass() == GroupDetails.class) {
					if (!headerAdded[2]) {
						headerAdded[2] = true;
						mAdapter.addItem(new SearchFilter(R.string.lbl_groups));
					}
					mAdapter.addItem(item);

				} else if (item.getClass() == TagItem.class) {
					if (!headerAdded[3]) {
						headerAdded[3] = true;
						mAdapter.addItem(new SearchFilter(R.string.lbl_tags));
					}
					mAdapter.addItem(item);
				}
			}
		}

		// The placeholder is a DummyWebResponseData, which the click listener ignores.
		if (mAdapter.getCount() == 0)
			mAdapter.addItem(new DeepFreezeUtils().new DummyWebResponseData(getResources().getString(R.string.wrn_no_item_found)));

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the display rows apart from the selection. Rows are rebuilt on each filter change,
	 * while selected computers are keyed by WksId and stay selected while they remain in the
	 * results.
	 */
	private class SearchListAdapter extends BaseAdapter {

		private ArrayList<WebResponseData> mSearchList = new ArrayList<WebResponseData>();
		/**
		 * All computers in the current results, keyed by WksId. Its size is the total shown in the
		 * footer.
		 */
		private HashMap<String, WorkstationDetails> mComputerList = new HashMap<String, WorkstationDetails>();
		/**
		 * Selected computers by WksId, so the same id selected twice keeps one entry. Every bulk
		 * action reads this map.
		 */
		private HashMap<String, WorkstationDetails> mSelectedComputerList = new HashMap<String, WorkstationDetails>();

		void selectedAll() {

			try {
				mSelectedComputerList.clear();
				// Reads the activity's result list, not mSearchList, so header rows never enter
				// the selection.
				for (WebResponseData item : mSearchResultList) {
					if (item.getClass() == WorkstationDetails.class) {
						WorkstationDetails data = (WorkstationDetails) item;
						mSelectedComputerList.put(data.getWksId(), data);
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Rebuilds mComputerList from the results, then keeps only selected ids that are still
		 * present, each pointing at the current result object. Example: selected a and b with new
		 * results b and c leaves only b.
		 */
		void updateSelectedList() {

			HashMap<String, WorkstationDetails> tmpList = new HashMap<String, WorkstationDetails>();
			for (WebResponseData item : mSearchResultList) {
				if (item.getClass() == WorkstationDetails.class) {
					WorkstationDetails data = (WorkstationDetails) item;
					tmpList.put(data.getWksId(), data);
				}
			}

			mComputerList.clear();
			mComputerList.putAll(tmpList);

			tmpList.clear();
			for (String key : mSelectedComputerList.keySet()) {
				if (mComputerList.containsKey(key))
					tmpList.put(key, mComputerList.get(key));
			}

			mSelectedComputerList.clear();
			mSelectedComputerList.putAll(tmpList);

			// Footer text is refreshed only while the footer is shown.
			if (mSelectingComputer)
				updateSelectedCount(getSelectedCount(), getWksCount());
		}

		/**
		 * Copy of the selection in map order, which need not match list order.
		 */
		ArrayList<WorkstationDetails> getSelectedComputers() {

			ArrayList<WorkstationDetails> selectedList = new ArrayList<WorkstationDetails>();
			for (WorkstationDetails item : mSelectedComputerList.values()) {
				selectedList.add(item);
			}
			return selectedList;
		}

		/**
		 * Each selected computer becomes an object with WID, WksId, MachineType and Products. If
		 * one throws, the rest are skipped and the array built so far is returned.
		 */
		JSONArray getSelectedComputersJSON() {

			JSONArray jsonArray = new JSONArray();
			try {

				for (WorkstationDetails item : mSelectedComputerList.values()) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.accumulate("WID", item.getWId());
					jsonItem.accumulate("WksId", item.getWksId());
					jsonItem.accumulate("MachineType", item.getMachineType());

					JSONArray jsonProducts = DeepFreezeUtils.getProductIds(item.getInstalledProducts());
					jsonItem.accumulate("Products", jsonProducts);
					jsonArray.put(jsonItem);
				}

			} catch (Exception e) {
			}
			return jsonArray;
		}

		void clearSelectedList() {

			mSelectedComputerList.clear();
		}

		int getSelectedCount() {

			return mSelectedComputerList.size();
		}

		@Override
		public int getCount() {

			return mSearchList.size();
		}

		/**
		 * getCount counts the shown rows, headers included, while this counts only the computers
		 * in the results.
		 */
		int getWksCount() {

			return mComputerList.size();
		}

		void addItem(WebResponseData searchData) {

			mSearchList.add(searchData);
		}

		void clearSearchList() {

			mSearchList.clear();
		}

		@Override
		public Object getItem(int position) {

			return mSearchList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Rows are recycled, so each property an item may change is reset first: text colour,
		 * offline label and checkbox visibility.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater infalter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = infalter.inflate(R.layout.search_item, parent, false);
			}
			
			WebResponseData item = mSearchList.get(position);
			TextView tvSearchItem = (TextView) rowView.findViewById(R.id.lblSearchItem);
			tvSearchItem.setText(item.toString());
			tvSearchItem.setTextColor(getResources().getColor(R.color.txt_color_black));
			
			TextView tvOffline = (TextView) rowView.findViewById(R.id.txtOffline);
			tvOffline.setVisibility(View.GONE);
			
			final CheckBox chkComputer = (CheckBox) rowView.findViewById(R.id.chk_computer);
			chkComputer.setVisibility(View.GONE);
			
			if (item.getClass() == SearchFilter.class)
				tvSearchItem.setBackgroundResource(R.color.search_header_bg);
			else {
				
				tvSearchItem.setBackgroundColor(Color.WHITE);
				if (item.getClass() == WorkstationDetails.class) {

					boolean isOffline = false;
					WorkstationDetails computer = (WorkstationDetails) item;
					
					// Machine type "0" reports its own offline flag; others are derived from the status
					if(computer.getMachineType().equals("0"))
						isOffline = computer.isOffline(); 
					else 
						isOffline =  DFStatusHelper.isWksOffline(computer.getStatus());	

					// Offline computers turn grey and show the offline label. Otherwise a thawed
					// status gives the thawed colour, and all other computers stay black.
					if(isOffline) {
						tvSearchItem.setTextColor(getResources().getColor(R.color.tag_gray_color));							
						tvOffline.setVisibility(View.VISIBLE);

					}
					else if( DFStatusHelper.isThawed(computer.getStatus()) )
							tvSearchItem.setTextColor(getResources().getColor(R.color.color_thawed));							
				
					// Setting the tag before setChecked means that on a recycled row, the listener
					// left from the previous item reads this computer. Because the checked value
					// mirrors the map, that call leaves the selection unchanged.
					chkComputer.setTag(computer);
					int visibility = View.GONE; 
					if (mSelectingComputer) {
						visibility = View.VISIBLE;
					}
					
					
					chkComputer.setVisibility(visibility);
					chkComputer.setChecked(mSelectedComputerList.containsKey(computer.getWksId()));
					chkComputer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

							// Adds or removes the tagged computer by WksId, refreshes the footer
							// count in selection mode and rebuilds the menu, whose items depend on
							// the selection.
							WorkstationDetails tag = (WorkstationDetails) buttonView.getTag();
							String wksId = tag.getWksId();

							if (isChecked)
								mSelectedComputerList.put(wksId, tag);
							else
								mSelectedComputerList.remove(wksId);
							
							if (mSelectingComputer)
								updateSelectedCount(getSelectedCount(), getWksCount());								

							invalidateOptionsMenu();
						}
					});
				}
			}
			rowView.setTag(item);
			return rowView;
		}
	}

	/**
	 * Shows or hides the footer with its selected-of-total counts, then rebuilds the menu, which
	 * swaps between the search menu and the product action menu.
	 */
	public void selectingComputer(boolean select) {

		RelativeLayout footer = (RelativeLayout) findViewById(R.id.layout_selection);
		mSelectingComputer = select;

		if (select) {

			footer.setVisibility(View.VISIBLE);
			TextView tvMessage = (TextView) findViewById(R.id.textSelectionMessage);
			// The total is the number of computers in the current results, not just the shown
			// rows.
			tvMessage.setText(getResources().getString(R.string.lbl_selected_message, mAdapter.getSelectedCount(), mAdapter.getWksCount()));
			tvMessage.requestLayout();

		} else
			footer.setVisibility(View.GONE);

		invalidateOptionsMenu();
	}

	/**
	 * Answer from the maintenance dialog: sends action 4003 with KbdMouseLock and DurationInMin to
	 * the selected computers.
	 */
	@Override
	public void onEnableMaintenance(int duration, boolean kbMouseLock) {
		
		mAction = getResources().getString(R.string.lbl_enable_maintenance_mode);
		
		JSONObject actionData;
		try {
			actionData = new JSONObject();
			actionData.accumulate("KbdMouseLock", kbMouseLock);
			actionData.accumulate("DurationInMin", duration);
			
			DeepFreezeUtils.executeMobileAction(this, 4003, mAdapter.getSelectedComputersJSON(), actionData, mProductFilter, this );
			
		} catch (JSONException e) {
		}		
	}

	/**
	 * Sends action 4005 with the ScanDLLs flag to the selected computers.
	 */
	@Override
	public void onLocalControlScan(boolean scanDLLs) {

		mAction = getResources().getString(R.string.lbl_initial_local_control_scan);
		
		JSONObject actionData;
		try {
			actionData = new JSONObject();
			actionData.accumulate("ScanDLLs", scanDLLs);
			DeepFreezeUtils.executeMobileAction(this, 4005, mAdapter.getSelectedComputersJSON(), actionData, mProductFilter, this );
			
		} catch (JSONException e) {
		}		
	}

	/**
	 * Sends action 2032 with an empty payload.
	 */
	@Override
	public void onFormatThawSpace() {

		mAction = getResources().getString(R.string.lbl_format_thawspace);
		
		JSONObject actionData;
		try {
			actionData = new JSONObject();
			DeepFreezeUtils.executeMobileAction(this, 2032, mAdapter.getSelectedComputersJSON(), actionData, mProductFilter, this );
			
		} catch (Exception e) {}
	}

	/**
	 * Both branches send the drive letters as Drives. Only the label and the action id differ:
	 * 2037 for format, 2036 otherwise.
	 */
	@Override
	public void onThawSpaceAction(int actionType, String driveChars) {

		try {
			
			int mActionId;
			
			JSONObject actionData = new JSONObject();
			
			// Action type 1 formats the thawspace, anything else deletes it
			if (actionType == DFActionDialog.FormatThawSpaceType) {
				
				mAction = getResources().getString(R.string.lbl_format_thawspace);
				mActionId = 2037;
				actionData.accumulate("Drives", driveChars);				
			} else {
				mAction = getResources().getString(R.string.lbl_delete_thawspace);
				mActionId = 2036;
				actionData.accumulate("Drives", driveChars);
			}						

			DeepFreezeUtils.executeMobileAction(this, mActionId, mAdapter.getSelectedComputersJSON(), actionData, mProductFilter, this );
			
		} catch (Exception e) {}
	}

	/**
	 * Sends the typed text as Message with action 1005. The send-message item opened this dialog
	 * only when the selection was not empty.
	 */
	@Override
	public void onSendMessage(String message) {

		try {			
			mAction = getResources().getString(R.string.lbl_send_messsage);
			
			JSONObject actionData = new JSONObject();
			actionData.accumulate("Message", message);
			
			DeepFreezeUtils.executeMobileAction(this, 
											    1005, 
											    mAdapter.getSelectedComputersJSON(), 
											    actionData,
											    mProductFilter,
											    this );
		} catch (JSONException e) {
		} 
	}

	private void updateSelectedCount(int selectedCount, int wksCount) {
		
		TextView tvMessage = (TextView) findViewById(R.id.textSelectionMessage);
		tvMessage.setText(getResources().getString(R.string.lbl_selected_message, selectedCount, wksCount));
		tvMessage.requestLayout();		
	}
	
	/**
	 * Common path for actions without input. It sends actionId with an empty payload, or shows the
	 * no-selection warning as dialog 0 when the array is empty.
	 */
	private void sendQuickActionToSelectedComputers(int actionId,  JSONArray wrkStations) {
		
		if (wrkStations.length() > 0)
			DeepFreezeUtils.executeMobileAction(this, actionId, wrkStations, new JSONObject(), mProductFilter, this );
		else {
			DeepFreezeUtils.showMessageDialog(
					getResources().getString(R.string.title_no_workstation_selected),
					getResources().getString(R.string.wrn_select_aleast_one_computer),
					0, this);	
		}
	}
	
	/**
	 * Section header row. Extending WebResponseData lets it sit in the adapter's list next to real
	 * items; its text comes from a string resource and it has no JSON form.
	 */
	private class SearchFilter extends WebResponseData {

		private String mLabel;

		SearchFilter(int resId) {
			mLabel = getResources().getString(resId);
		}

		@Override
		public String toString() {
			return mLabel;
		}
		@Override
		public void parse(JSONObject json) throws JSONException {
		}

		@Override
		public String toJson() throws JSONException {
			return "";
		}
	}



}
