/*
 * Dialog that shows a list of web response items, can mark one as selected, and reports the item
 * the user taps to the host activity. The caller fills it with setItemListWithHeaderFooter, and
 * optionally setSelectedItem, before showing it. onCreateView builds the list, header and footer
 * from those fields, and onResume caps the list height at five rows. onAttach requires the host
 * activity to implement OnItemSelectedListener; a tap delivers the item to it and dismisses the
 * dialog.
 */
package com.wellavan.deepfreezecloudconnector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellavan.deepfreezecloudconnector.parser.GroupDetails;
import com.wellavan.deepfreezecloudconnector.parser.PolicyDetails;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;

import java.util.ArrayList;

public class ListPickerFragment extends DialogFragment {
	/**
	 * Has no constants and serves only to hold int filter values: POLICY and GROUP pick which id
	 * field the adapter compares, and NONE marks nothing.
	 */
	public enum ESelectedItem {
		;
		public static final int GROUP = 1;
		public static final int NONE = -1;
		public static final int POLICY = 0;
	}
	/**
	 * Must be set through setItemListWithHeaderFooter before the dialog is shown; the adapter and
	 * onResume read it without a null check.
	 */
	private ArrayList<WebResponseData> mItemList = null;
    private ListView mListView;
    
	// Used for adding a header string
	private String mHeaderString = "";
        
	// Used for adding a footer string
  	private String mFooterString = "-";
  	
  	/**
  	 * Which id type mSelectedItem refers to; with NONE no row shows the check mark.
  	 */
  	private int mFilter = ESelectedItem.NONE;
  	/**
  	 * Id of the item to mark, compared with the policy or group id parsed as an int.
  	 */
  	private int mSelectedItem = ESelectedItem.NONE;
	
    /**
	 * An item selected interface
	 */
    public interface OnItemSelectedListener {
    	public void onItemSelected(WebResponseData selected);
    }

    // Use this instance of the interface to deliver action events
    private OnItemSelectedListener mItemSelectedListener;
    
    
    /**************************************************************************
    *
    * @Description: Set the item list along with header and footer strings
    */
    public void setItemListWithHeaderFooter(ArrayList<WebResponseData> list, String headerString, String footerString) {
    	mItemList = list;
    	mHeaderString = headerString;
    	mFooterString = footerString;
    }
    
    
    /**
     * For the check mark to appear, filter must be POLICY or GROUP, and the list items must then
     * be PolicyDetails or GroupDetails respectively, since the adapter casts them.
     */
    public void setSelectedItem(int filter, int selectedItem) {
    	mFilter = filter;
    	mSelectedItem = selectedItem;
    }
    
    /**************************************************************************
    *
    * @Description: (internal) Keeps the dialog open on touches outside it
    */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_sitepicker, container, false);
    	if (view != null) {
            // request a window without the title
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;
            
            mListView = (ListView) view.findViewById(R.id.lvSitePicker);
            if (mListView != null) {
            	
				ItemListAdapter adapter = new ItemListAdapter();				
			
                mListView.setAdapter(adapter);
                // The visible mark is drawn by the adapter from mSelectedItem, not from the list's
                // checked state.
                mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// With no listener the tap is ignored and the dialog stays open.
						if (mItemSelectedListener != null) {
                            mItemSelectedListener.onItemSelected(mItemList.get(position));
							ListPickerFragment.this.dismiss();
                        }
                    }
                });
            }
            TextView textView = (TextView) view.findViewById(R.id.site_selector_header);
            // The layout's own header text is kept unless a non-empty header string is given.
            if (textView != null && !mHeaderString.equalsIgnoreCase("")) { 
            	textView.setText(mHeaderString);
            }

            textView = (TextView) view.findViewById(R.id.site_selector_footer);
            // The footer is blanked only when the footer string is empty; any other value,
            // including the default dash, leaves the layout's footer unchanged.
            if (textView != null && mFooterString.equalsIgnoreCase("")) {
            	textView.setText("");
            	textView.setLines(0);
            }
            
        }        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Lists longer than five items get a fixed height of five rows plus four dividers,
        // measured from the first row; for example, 48px rows and 1px dividers give 5*48+4*1 =
        // 244px. Five or fewer items keep the layout's own height.
        if (mItemList.size() > 5) {
        	View view = mListView.getAdapter().getView(0, null, mListView);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            ViewGroup.LayoutParams params = mListView.getLayoutParams();
            params.height = (view.getMeasuredHeight() * 5) + (mListView.getDividerHeight() * (5 - 1));
            mListView.setLayoutParams(params);
            mListView.requestLayout();
        }
    }
        
    /**************************************************************************
    *
    * @Description: Captures IllegalStateException and shows in debugger LogE
    */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
		// Returns -1 in place of the back-stack id when showing fails with IllegalStateException,
		// which is logged under the given tag.
		try {
            return super.show(transaction, tag);
        } catch (IllegalStateException ex) {
            DeepFreezeLogger.LogE(tag, ex.getMessage());
        }
        return -1;
    }
    
    /**************************************************************************
    *
    * @Description: Captures IllegalStateException and shows in debugger LogE
    */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Same as above without a return value; the failure is only logged, and the dialog is not
        // shown.
        try {
            super.show(fragmentManager, tag);
        } catch (IllegalStateException ex) {
            DeepFreezeLogger.LogE(tag, ex.getMessage());
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	mItemSelectedListener = (OnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }
    
    /**
     * Builds one row per item in mItemList, using the item's toString as the label and a
     * check-mark image for the selected id.
     */
    private class ItemListAdapter extends BaseAdapter {
		@Override
        public int getCount() {
        	return mItemList.size();
        }

        @Override
        public Object getItem(int itemIndex) {
        	return mItemList.get(itemIndex);
        }

        @Override
        public long getItemId(int position) {
        	return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItemView = convertView;
            LayoutInflater inflater;
            
            // Inflate layout
            if(listItemView == null) {
            	inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listItemView = inflater.inflate(R.layout.sitelist_item, parent, false);
            }

            WebResponseData itemDetails = mItemList.get(position);
            TextView label = (TextView) listItemView.findViewById(R.id.lblListItem);
            if (label != null) {
            	label.setText(itemDetails.toString());
            	boolean isChecked = false;
            	switch (mFilter) {
				case ESelectedItem.POLICY:
					// The id string goes through Integer.parseInt, so a non-numeric id throws
					// NumberFormatException.
					isChecked = Integer.parseInt(((PolicyDetails)itemDetails).getPolicyID()) == mSelectedItem;
					break;
					
				case ESelectedItem.GROUP:
					isChecked = Integer.parseInt(((GroupDetails)itemDetails).getGroupID()) == mSelectedItem;
					break;
				default:
				}
            	ImageView imageView = (ImageView) listItemView.findViewById(R.id.imChecked);
            	if (imageView != null) {
            		// INVISIBLE keeps the image's space in the row whether or not it is checked.
            		imageView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            	}
            }
            
            listItemView.setTag(itemDetails);
            return listItemView;
        }

    }
}
