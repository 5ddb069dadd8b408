/*
 * Lets the user pick tags from a list passed in by the caller and returns the chosen ones as the
 * activity result. onCreate reads the full tag list and the ids already selected from the intent
 * extras and seeds mSelectedTags. The adapter's checkboxes keep that map current as rows are
 * toggled. The Done menu item sorts the selection by name and hands it back in the launching
 * intent; an empty selection shows a message instead and keeps the screen open.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.view.ParcelableTagItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FilterTagLayout extends ActionBarBaseActivity implements MessageDialogFragment.MessageDialogListener {

    /**
     * Selected tags keyed by tag id, so a tag is held at most once; the adapter adds and removes
     * entries as checkboxes change, and Done reads the values.
     */
    private HashMap<Integer, ParcelableTagItem> mSelectedTags = new HashMap<>();
    /**
     * Every tag shown in the list, in the order received; the adapter indexes it by row position.
     */
    private ArrayList<ParcelableTagItem> mTags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_tag_activity);
        updateBackButton();
        setActionBarTitle(getApplicationContext(), R.string.lbl_filter_tags);
        ListView listView = (ListView) findViewById(R.id.lvFilterTags);
        if (listView != null) {
            // Both extras are read without null checks, so the caller must supply the tag list and
            // the list of selected ids.
            mTags = getIntent().getExtras().getParcelableArrayList("com.wellavan.deepfreezecloudconnector.ExistingTagList");
            ArrayList<Integer> selectedTags = getIntent().getExtras().getIntegerArrayList("SelectedTags");

            // Only tags present in the full list are pre-selected; a selected id with no matching
            // tag is dropped.
            for (ParcelableTagItem tagItem : mTags) {
                if (selectedTags.contains(tagItem.getTagItem().getTagId())) {
                    mSelectedTags.put(tagItem.getTagItem().getTagId(), tagItem);
                }
            }
            listView.setAdapter(new TagListAdapter());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_tag_menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {			
		case R.id.itemFilterTagDone:
			if(mSelectedTags.size() > 0) {
				// Create sorted ArrayList
				List<ParcelableTagItem> tagList = new ArrayList<>(mSelectedTags.values());
				// Collator compares names by the default locale's rules rather than by raw char
				// codes.
				Collections.sort(tagList, new Comparator<ParcelableTagItem>() {
					@Override
					public int compare(ParcelableTagItem tagItem1, ParcelableTagItem tagItem2) {
						return Collator.getInstance().compare((tagItem1.getTagItem().getTagName()), (tagItem2.getTagItem().getTagName()));
					}
				});
				
				// Convert to ArrayList
				ArrayList<ParcelableTagItem> parcelableTagItems = new ArrayList<>();
				// putParcelableArrayListExtra takes an ArrayList, so the sorted items are copied
				// into one in the same order.
				for (ParcelableTagItem eachTagItem : tagList) {
					parcelableTagItems.add(eachTagItem);
				}
				
				// The launching intent is reused, so its original extras travel back with the
				// result alongside the new TagList.
				Intent intent = getIntent();
				intent.putParcelableArrayListExtra("com.wellavan.deepfreezecloudconnector.TagList", parcelableTagItems);
				setResult(RESULT_OK, intent);
				finish();
			}
			else {
				// Dialog id 0 with this activity as listener; both dialog callbacks here do
				// nothing, so dismissing just returns to the list.
				DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.no_tags_selected), getResources().getString(R.string.please_select_at_least_one_tag_), 0, false, this);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

    /**************************************************************************
     *
     * @Description: Callback when user clicks OK button to dismiss a messagedialog
     * @param dialogID
     */
    @Override
    public void onDialogPositiveClick(int dialogID) {

    }
    /**************************************************************************
     *
     * @Description: Callback when user clicks Cancel button to dismiss a messagedialog
     * @param dialogID
     */
    @Override
    public void onDialogCancelClick(int dialogID) {

    }

    /**
     * Binds each tag in mTags to a checkbox row whose checked state mirrors mSelectedTags; row ids
     * are simply positions.
     */
    private class TagListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTags.size();
        }

        @Override
        public Object getItem(int itemIndex) {
            return mTags.get(itemIndex);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View tagItemView = convertView;
            LayoutInflater inflater;

            // Inflate layout
            if(tagItemView == null) {
                inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                tagItemView = inflater.inflate(R.layout.filter_tag_item, parent, false);
            }
            ParcelableTagItem tagItem = mTags.get(position);

            // Update text for the tag item
            CheckBox tagCheckBox = (CheckBox)tagItemView.findViewById(R.id.chkTag);

            tagCheckBox.setText(tagItem.getTagItem().getTagName());
            // The tag is set before setChecked so that, on a recycled row, the listener left from
            // the earlier binding reads this row's tag; because the checked state matches the map,
            // it only puts or removes what is already there.
            tagCheckBox.setTag(tagItem);
            tagCheckBox.setChecked(mSelectedTags.containsKey(tagItem.getTagItem().getTagId()));

            // A fresh listener is attached on every bind; it reads the tag from the checkbox
            // itself rather than capturing tagItem.
            tagCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ParcelableTagItem tag = (ParcelableTagItem)buttonView.getTag();
                    int tagID = tag.getTagItem().getTagId();
                    if(isChecked) {
                        mSelectedTags.put(tagID, tag);
                    }
                    else {
                        mSelectedTags.remove(tagID);
                    }
                }
            });

            // Handle click event for selecting tag item
            tagItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = ((CheckBox)v.findViewById(R.id.chkTag));
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

            // Types 0 and 11 get their own label colors; type 1 and any other value share the
            // type-1 color.
            switch(tagItem.getTagItem().getTagType()) {
                case 0:
                    tagCheckBox.setTextColor(getResources().getColor(R.color.tag_label_type_0));
                    break;
                case 11:
                    tagCheckBox.setTextColor(getResources().getColor(R.color.tag_label_type_11));
                    break;
                case 1:
                default:
                    tagCheckBox.setTextColor(getResources().getColor(R.color.tag_label_type_1));
                    break;
            }

            return tagItemView;

        }
    }
}
