/*
 * Shows a non-cancellable dialog listing upgrade products as checkboxes and hands the checked ones
 * to the host activity. The caller supplies the rows through setItemList before showing the
 * dialog, and onAttach takes the host activity as the listener. The inner adapter keeps the
 * checked products in a map keyed by product id, so the selection is kept when rows are recycled.
 * When OK is pressed with at least one box checked, the listener receives that map's values and
 * the dialog dismisses itself.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellavan.deepfreezecloudconnector.parser.ProductDetails;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class UpgradePickerFragment extends DialogFragment {

    /**
     * Called once from the OK handler with a fresh list of the checked products, just before the
     * dialog dismisses; it is never called with an empty list.
     */
    public interface OnUpgradeSelectedListener {
        public void onUpgradeSelected(ArrayList<ProductDetails> selectedProducts);
    }
    /**
     * Must be set before the dialog is shown, because onResume and every adapter method read it
     * directly; getView casts each element to ProductDetails, so only that subtype can be stored
     * here.
     */
    private ArrayList<WebResponseData> mItemList = null;
    private ListView mListView = null;
    private OnUpgradeSelectedListener mUpgradeSelectedListener = null;

    public void setItemList(ArrayList<WebResponseData> itemList) {
        this.mItemList = itemList;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A tap outside the dialog does nothing, so the dialog closes only through OK, Cancel or
        // the back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the site picker layout; the code below swaps in the upgrade header text, hides
        // the footer and shows the two divider views.
        View rootView = inflater.inflate(R.layout.fragment_sitepicker, container, false);
        if(rootView != null){
            // requestFeature must run before the window's content is set, and DialogFragment sets
            // it only after onCreateView returns, so this is the point where the title bar can
            // still be removed.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;
            mListView = (ListView) rootView.findViewById(R.id.lvSitePicker);
            if(mListView != null) {
                final ItemListAdapter adapter = new ItemListAdapter();
                mListView.setAdapter(adapter);
                TextView header = (TextView) rootView.findViewById(R.id.site_selector_header);
                if(header != null) {
                    header.setText(R.string.upgrade_selector_header);
                }
                TextView footer = (TextView) rootView.findViewById(R.id.site_selector_footer);
                if(footer != null){
                    footer.setVisibility(View.GONE);
                }
                View verticalLine = rootView.findViewById(R.id.viewline1_dialog);
                if(verticalLine != null){
                    verticalLine.setVisibility(View.VISIBLE);
                }
                View cancelLine = rootView.findViewById(R.id.view_dialog_cancel);
                if(cancelLine != null){
                    cancelLine.setVisibility(View.VISIBLE);
                }
                Button dialogOK = (Button) rootView.findViewById(R.id.button_dialog_ok);
                if(dialogOK != null) {
                    dialogOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeepFreezeUtils.skipOnClick(v);
                            // With nothing checked, OK does nothing and the dialog stays open.
                            if((mUpgradeSelectedListener != null)
                                    && (adapter.getSelectedCount() > 0)) {
                                mUpgradeSelectedListener.onUpgradeSelected(adapter.getSelectedItems());
                                UpgradePickerFragment.this.dismiss();
                            }
                        }
                    });
                }
                Button dialogCancel = (Button) rootView.findViewById(R.id.button_dialog_cancel);
                if(dialogCancel != null) {
                    dialogCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    });
                }
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Caps the list at five visible rows by measuring only the first row. For example, a 48px
        // row and a 2px divider give 48*5 + 2*4 = 248px. Lists of five or fewer rows keep the
        // layout's own height.
        if(mItemList.size() > 5) {
            View vItem = mListView.getAdapter().getView(0, null, mListView);
            vItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
            layoutParams.height = vItem.getMeasuredHeight() * 5 +
                    (mListView.getDividerHeight() * (5 - 1));

            mListView.setLayoutParams(layoutParams);
            mListView.requestLayout();
        }
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        try{
            return super.show(transaction, tag);
        }catch (IllegalStateException ex){
            // A show whose transaction cannot be committed is only logged instead of crashing the
            // host; -1 is returned where a back stack id would be.
            DeepFreezeLogger.LogE(tag, ex.getMessage());
        }
        return -1;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try{
            super.show(manager, tag);
        }catch (IllegalStateException ex){
            DeepFreezeLogger.LogE(tag, ex.getMessage());
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // The host activity must implement OnUpgradeSelectedListener; otherwise the dialog fails
        // here with a message naming the activity.
        super.onAttach(activity);
        try {
            mUpgradeSelectedListener = (OnUpgradeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUpgradeSelectedListener");
        }
    }

    /**
     * Binds mItemList rows to checkbox views. It tracks the selection separately, because the
     * checkbox views themselves are reused between positions.
     */
    private class ItemListAdapter extends BaseAdapter {

        /**
         * Keyed by product id, so two rows that share an id count as one selection and the last
         * one checked is the one reported.
         */
        private HashMap<String, ProductDetails> mSelectedProducts = new HashMap<>();

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        public int getSelectedCount() {
            return mSelectedProducts.size();
        }

        protected ArrayList<ProductDetails> getSelectedItems() {
            // The result follows HashMap iteration order, not the order of the rows in the list.
            ArrayList<ProductDetails> result = new ArrayList<>();
            for (ProductDetails product : mSelectedProducts.values()) {
                result.add(product);
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (vi == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.upgrade_item, parent, false);
            }

            //Update Contents
            ProductDetails productDetails = (ProductDetails) mItemList.get(position);
            // The upgrade_item layout's root is used directly as the CheckBox.
            CheckBox productCheckBox = (CheckBox) vi;
            if (productCheckBox != null) {
                productCheckBox.setText(productDetails.toString());
                // Detach the recycled view's listener so restoring the check state
                // does not change the selection of the previously bound item
                productCheckBox.setOnCheckedChangeListener(null);
                // Restores this row's state from the map, so a recycled view shows the checkmark
                // of its current product, not its previous one.
                productCheckBox.setChecked(mSelectedProducts.containsKey(productDetails.getProductId()));
                productCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Reads the product from the view's tag rather than the outer local
                        // variable. The tag is set just below for every bind, so it always names
                        // the product currently shown in this view.
                        ProductDetails productDetails = (ProductDetails) buttonView.getTag();
                        String productId = productDetails.getProductId();
                        if(isChecked)
                            mSelectedProducts.put(productId, productDetails);
                        else
                            mSelectedProducts.remove(productId);
                    }
                });
            }
            vi.setTag(productDetails);
            return vi;
        }
    }
}
