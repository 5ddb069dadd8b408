/*
 * Shows a modal confirmation dialog for thaw space actions and reports the confirmed choice back
 * to the hosting activity. newInstance packs a dialog type and a flag into the fragment arguments,
 * and onCreateDialog unpacks them before onCreateView uses the type to pick a layout. The
 * type-zero layout asks to format and calls onFormatThawSpace. Any other type gets a format or
 * delete layout with a drive spinner, and that layout calls onThawSpaceAction with the type and
 * the chosen drive name. In both layouts a warning checkbox drives the OK button's enabled state,
 * and the callback fires only once onAttach has bound the activity as the listener.
 */
package com.wellavan.deepfreezecloudconnector;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class DFActionDialog extends DialogFragment {
	
	 /**
     * Dialog types passed as the "DlgType" argument
     */	
	public static final int OldEnterpriseSiteType = 0;
	public static final int FormatThawSpaceType = 1;
	public static final int DeleteThawSpaceType = 2;
	private OnDFActionListener mDFActionListener;	
	/**
	 * Holds the type-zero layout choice until onCreateDialog overwrites it from the arguments, so
	 * a fragment built without newInstance would crash on the missing arguments there.
	 */
	private int dailogType = OldEnterpriseSiteType;
	/**
	 * Copied from the arguments but read nowhere else in this class.
	 */
	private boolean isNewEntDF = false;
	
	 /**
     * CallBack for the parent activity.
     */
    public interface OnDFActionListener {
        /**
         * Format the thaw space
         */
        void onFormatThawSpace();
        /**
         * Receives the dialog's own type, so FormatThawSpaceType (1) means format and any other
         * non-zero value means delete, plus the spinner's selected drive string.
         */
        void onThawSpaceAction(int type, String strActionDrive);
    }
    
    /**
     * Returns a new instance of this fragment for the given dialog type.
     */
    public static DFActionDialog newInstance(int dialogType, boolean isNewEntSelected) {
        // Arguments are used instead of constructor fields because they are kept in the Bundle and
        // restored when the fragment is recreated.
        DFActionDialog fragment = new DFActionDialog();
        Bundle args = new Bundle();
        args.putInt("DlgType", dialogType);
        args.putBoolean("IsNewEntDF", isNewEntSelected);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment calls this before onCreateView, so the type read below is already set
        // when onCreateView chooses a layout.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Prevent dialog dismiss when touching outside
        dialog.setCanceledOnTouchOutside(false);
                
        // A transparent window background lets the inflated layout's own shape and background show
        // without the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
        Bundle extras = getArguments();
    	dailogType = extras.getInt("DlgType");
    	isNewEntDF = extras.getBoolean("IsNewEntDF");
        return dialog;
	}    

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {    
	
		// Only the value 0 selects the old layout; 1, 2 or any other value goes to the
		// format/delete layout.
		return (dailogType == OldEnterpriseSiteType) ? initOldDlgView(inflater, container) : initNewEntActionDlg(inflater, container);
	}		

	private View initOldDlgView(final LayoutInflater inflater, final ViewGroup container) {
		// Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_format_thawspace, container, false);
        if(rootView != null) {
	        // requestFeature must run before the window's content is set, which is why it sits
	        // here in onCreateView rather than after the view is returned.
	        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			(getDialog().getWindow().getAttributes()).gravity=Gravity.CENTER;
			
			final Button button_ok = (Button) rootView.findViewById(R.id.button_dialog_ok);
        	if (button_ok != null) {
        		button_ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {                    	
                    	// With no listener bound, a click on OK neither reports nor dismisses, so
                    	// the dialog stays open.
                    	if(mDFActionListener != null) {
                    		mDFActionListener.onFormatThawSpace();
	                    	dismiss();
                    	}
                    }
                });                	
			}
        	
        	final CheckBox chkFormatThawSpace = (CheckBox) rootView.findViewById(R.id.chkFormatThawSpace);
			if (chkFormatThawSpace != null) {
				chkFormatThawSpace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Ticking the warning box is what enables OK; unticking disables it again.
						button_ok.setEnabled(isChecked);							
					}                	
                });                	
			}
        	
        	final Button button_cancel = (Button) rootView.findViewById(R.id.button_dialog_cancel);
			if (button_cancel != null) {
				button_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	dismiss();                    	
                    }
                });                	
			}
        }
        return rootView;
    }
		
	private View initNewEntActionDlg(final LayoutInflater inflater, final ViewGroup container) {
		// Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_thawspace_task, container, false);
        if(rootView != null) {
	        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			(getDialog().getWindow().getAttributes()).gravity=Gravity.CENTER;
			TextView textview_format_thawspace_title = (TextView) rootView.findViewById(R.id.textview_format_thawspace_title);
			final TextView tvFormatThawSpace1 = (TextView) rootView.findViewById(R.id.tvFormatThawSpace1);
			final CheckBox chkFormatThawSpace = (CheckBox) rootView.findViewById(R.id.chkFormatThawSpace);		//use same checkbox
			final Spinner mSpinnerDriveName = (Spinner) rootView.findViewById(R.id.spinnerDriveName);
			final View llSpinnerDriveName = rootView.findViewById(R.id.llSpinnerDriveName);
			
			// The spinner entries come from the drive_list string array, and the selected entry's
			// text is what gets reported on confirm.
			String[] driveTempList = getResources().getStringArray(R.array.drive_list);			
			List<String> driveList = Arrays.asList(driveTempList);
	        final ArrayAdapter<String> mDriveNameAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,driveList) {
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
	                View v =super.getDropDownView(position, convertView, parent);
	                v.setVisibility(View.VISIBLE);
	                ViewGroup.LayoutParams lp = v.getLayoutParams();
	                // Forces every drop-down row to 80 pixels tall, overriding the height from the
	                // platform row layout.
	                lp.height = 80;
	                v.setLayoutParams(lp);
	                return v;
	            }
	        };
			
	        mSpinnerDriveName.setAdapter(mDriveNameAdapter);
	        
			// FormatThawSpaceType (1) gets the format texts; every other type reaching this method
			// gets the delete texts.
			if(dailogType == FormatThawSpaceType) {
				textview_format_thawspace_title.setText(R.string.lbl_format_thawspace);
				tvFormatThawSpace1.setText(R.string.formatted_action);
				chkFormatThawSpace.setText(R.string.formatted_warning);
			} else {
				textview_format_thawspace_title.setText(R.string.lbl_delete_thawspace);
				tvFormatThawSpace1.setText(R.string.deleted_action);
				chkFormatThawSpace.setText(R.string.deleted_warning);
			}
			
			final Button button_ok = (Button) rootView.findViewById(R.id.button_dialog_ok);
        	if (button_ok != null) {
        		button_ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {   
                    	if(mDFActionListener != null) {	                    	
	                    		// Looks up the drive string in the adapter by the spinner's
	                    		// current position, so the reported name always matches what the
	                    		// spinner shows.
	                    		mDFActionListener.onThawSpaceAction(dailogType, mDriveNameAdapter.getItem(mSpinnerDriveName.getSelectedItemPosition()));
	                    	dismiss();
                    	}
                    }
                });                	
			}
        	
        	if (chkFormatThawSpace != null) {
        		chkFormatThawSpace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Besides toggling enabled state, this recolors the text to blue or
							// gray so the disabled look stays consistent with the custom button
							// colors.
							if(isChecked) {	
								button_ok.setEnabled(true);
									button_ok.setTextColor(getResources().getColor(R.color.txt_color_blue));
							} else {
								button_ok.setEnabled(false);
									button_ok.setTextColor(getResources().getColor(R.color.tag_gray_color));
							}
					}                	
                });                	
			}
        	
        	final Button button_cancel = (Button) rootView.findViewById(R.id.button_dialog_cancel);
			if (button_cancel != null) {
				button_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	dismiss();                    	
                    }
                });                	
			}
			
			// The popup height is recomputed on every selection, so a changed limit takes effect
			// the next time the drop-down opens.
			mSpinnerDriveName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					//Try to change height of Drop Down based on space
					try {
				        // Reaches the Spinner's private popup field by reflection because Spinner
				        // has no public way to set its drop-down height.
				        Field popup = Spinner.class.getDeclaredField("mPopup");
				        popup.setAccessible(true);
	
				        // Get private mPopup member variable and try cast to ListPopupWindow
				        android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(mSpinnerDriveName);
	
				        // Limit popupWindow height to the space below the spinner
				        popupWindow.setHeight(rootView.getMeasuredHeight() - llSpinnerDriveName.getBottom());
				    }
				    catch (NoClassDefFoundError e) {
				        // ListPopupWindow doesn't exist; silently fail
				    } catch (ClassCastException e) {
				        // ListPopupWindow isn't an instance of android.widget.ListPopupWindow; silently fail
				    } catch (NoSuchFieldException e) {
				        // mPopup field doesn't exist; silently fail
				    } catch (IllegalAccessException e) {
				        // mPopup field can't be made accessible; silently fail
				    }
				}	
				
				// Nothing needs to change when the selection clears, so this is left empty.
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
        }
        return rootView;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Binding here means every callback goes to the host activity. An activity that does
			// not implement the interface fails fast with a message naming it.
			mDFActionListener = (OnDFActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDFActionListener");
		}
	}

}
