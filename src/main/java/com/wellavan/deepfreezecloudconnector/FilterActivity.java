/*
 * Shows a filter screen where the user picks at most one value per category (general, group,
 * policy and per-product status) from radio buttons built out of FilterDetails lists carried in
 * the launching Intent, then hands the picks back as ParcelableTagItem objects. onCreate reads the
 * "ProductFilter" code, which sets the title and, for a product-specific launch, moves that
 * product's section to the top. initProductFilters must run before the section layout and
 * createRadioButton, because both read the lists it fills. onClick and onCheckedChanged share each
 * button's tag so a tapped, already checked button can be unchecked. onDoneClicked gathers the
 * checked values into the result, or shows a dialog when none is checked.
 */
package com.wellavan.deepfreezecloudconnector;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.wellavan.deepfreezecloudconnector.parser.FilterDetails;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.view.ParcelableTagItem;
import com.wellavan.deepfreezecloudconnector.view.TagItem;

import java.util.ArrayList;

/**
 * Serves as its own click and checked-change listener so one handler covers every dynamically
 * created radio button and every RadioGroup.
 */
public class FilterActivity extends AppCompatActivity implements MessageDialogFragment.MessageDialogListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private TextView headerText;
    /**
     * Section containers; a section's visibility decides whether its buttons are built in
     * createRadioButton and read in onDoneClicked.
     */
    private RelativeLayout wSLayout;
    private RelativeLayout aELayout;
    private RelativeLayout aVLayout;
    private RelativeLayout pSLayout;
    private RelativeLayout dFLayout;
    private RelativeLayout generalLayout;
    private RelativeLayout commonLayout;
    private RelativeLayout policy_rl_layout;
    private RelativeLayout gpLayout;
    private RelativeLayout parentLayout;
    /**
     * One RadioGroup per category; each child button's view id is the numeric ID of its
     * FilterDetails entry.
     */
    private RadioGroup gpGen;
    private RadioGroup gpDf;
    private RadioGroup gpWse;
    private RadioGroup gpAee;
    private RadioGroup gpAve;
    private RadioGroup gpPse;
    private RadioGroup gpGroups;
    private RadioGroup gpPolicies;
    /**
     * Selections passed in by the caller, used only to pre-check matching buttons when they are
     * built.
     */
    private ArrayList<ParcelableTagItem> mExistingSelectedFilters;
    private ImageView mbtnFilter;
    /**
     * Section captions that are replaced with a generic label when that section is the one pinned
     * to the top.
     */
    private TextView dfLbl;
    private TextView wseLbl;
    private TextView aeeLbl;
    private TextView aveLbl;
    private TextView pseLbl;

    // Initial menu state; the filter icon turns green once it changes
    private int menuFlag = 31;

    /**
     * Popup holding one checkable item per product section, shown from the filter icon.
     */
    private PopupMenu popup;
    /**
     * Product code from the Intent; -2 when the extra is absent, and both -1 and -2 mean no single
     * product was chosen.
     */
    int productFilter;

    /**
     * Constant-only enum whose bit masks are XOR-ed into menuFlag. Example: toggling DeepFreeze
     * from 31 gives 31 ^ 0x1 = 30, so the icon turns green, and toggling it again restores 31 and
     * the black icon.
     */
    enum EMenuItem {
        ;
        public static final int DeepFreeze = 0x1;
        public static final int WinSelect = 0x2;
        public static final int AntiExecutable = 0x4;
        public static final int AntiVirus = 0x10;
        public static final int PowerSave = 0x20;
    }

    /**
     * Filter choices per category, read from Intent extras; any of them can stay null if its extra
     * is missing or reading fails.
     */
    private ArrayList<FilterDetails> listGp;
    private ArrayList<FilterDetails> listPolicy;
    private ArrayList<FilterDetails> listFwa;
    private ArrayList<FilterDetails> listDfe;
    private ArrayList<FilterDetails> listWse;
    private ArrayList<FilterDetails> listAee;
    private ArrayList<FilterDetails> listAve;
    private ArrayList<FilterDetails> listPse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        headerText = (TextView) findViewById(R.id.btn_filter);
        parentLayout = findViewById(R.id.rv_parent);
        generalLayout = findViewById(R.id.rl_general);
        commonLayout = findViewById(R.id.rl_commongroup);
        dFLayout = findViewById(R.id.rl_deepfreeze);
        aELayout = findViewById(R.id.rl_aee);
        aVLayout = findViewById(R.id.rl_ave);
        pSLayout = findViewById(R.id.rl_pse);
        wSLayout = findViewById(R.id.rl_wse);
        gpGen = (RadioGroup) findViewById(R.id.rg_general);
        gpGroups = (RadioGroup) findViewById(R.id.rg_groups);
        gpPolicies = (RadioGroup) findViewById(R.id.rg_policies);
        gpDf = (RadioGroup) findViewById(R.id.rg_df);
        gpWse = (RadioGroup) findViewById(R.id.rg_wse);
        gpAee = (RadioGroup) findViewById(R.id.rg_aee);
        gpAve = (RadioGroup) findViewById(R.id.rg_ave);
        gpPse = (RadioGroup) findViewById(R.id.rg_pse);
        gpGen.setOnCheckedChangeListener(this);
        gpGroups.setOnCheckedChangeListener(this);
        gpPolicies.setOnCheckedChangeListener(this);
        gpDf.setOnCheckedChangeListener(this);
        gpWse.setOnCheckedChangeListener(this);
        gpAee.setOnCheckedChangeListener(this);
        gpAve.setOnCheckedChangeListener(this);
        gpPse.setOnCheckedChangeListener(this);
        dfLbl = findViewById(R.id.txt_deep_freeze);
        wseLbl = findViewById(R.id.txt_wse);
        aeeLbl = findViewById(R.id.txt_aee);
        aveLbl = findViewById(R.id.txt_ave);
        pseLbl = findViewById(R.id.txt_pse);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        mbtnFilter = (ImageView) findViewById(R.id.filterIconPop);

        // The title is set before the lists are read, since it depends only on the product code.
        Intent filterIntent = getIntent();
        productFilter = filterIntent.getIntExtra("ProductFilter", -2);
        String filterTitle = getWindowTitleFilter(productFilter);
        if (!TextUtils.isEmpty(filterTitle)) {
            headerText.setText(filterTitle);
        }
        popup = new PopupMenu(this, mbtnFilter);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.filter_context_menus, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Unknown menu items leave layout null, so neither menuFlag nor any section
                // changes for them.
                RelativeLayout layout = null;
                int mode = 0;
                switch (item.getItemId()) {
                    case R.id.item_df:
                        mode = EMenuItem.DeepFreeze;
                        layout = dFLayout;
                        break;
                    case R.id.item_wse:
                        mode = EMenuItem.WinSelect;
                        layout = wSLayout;
                        break;
                    case R.id.item_aee:
                        mode = EMenuItem.AntiExecutable;
                        layout = aELayout;
                        break;
                    case R.id.item_ave:
                        mode = EMenuItem.AntiVirus;
                        layout = aVLayout;
                        break;
                    case R.id.item_pse:
                        mode = EMenuItem.PowerSave;
                        layout = pSLayout;
                        break;
                }
                if (layout != null) {
                    menuFlag = menuFlag ^ mode;
                    // The item's new checked state decides the section's visibility, so the menu
                    // check mark and the section stay in step.
                    item.setChecked(!item.isChecked());
                    layout.setVisibility(item.isChecked() ? View.VISIBLE : View.GONE);
                    mbtnFilter.setImageResource(menuFlag == 31 ? R.drawable.filterblack : R.drawable.filtergreen);
                }
                item.setActionView(new View(getApplicationContext()));
                return false;
            }
        });
        // Runs before showRadioGroupRelativLayouts and createRadioButton, which both test these
        // lists.
        initProductFilters();
        mbtnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });
        // Only a product-specific launch rearranges sections; otherwise the layout keeps its
        // default visibilities.
        if (productFilter != -1 && productFilter != -2) {
            showRadioGroupRelativLayouts();
        }
        // Read before createRadioButton so existing selections can be pre-checked.
        mExistingSelectedFilters = getIntent().getParcelableArrayListExtra("com.wellavan.deepfreezecloudconnector.FilterList");
        createRadioButton();
    }

    private void initProductFilters() {
        // A failure part way through leaves the lists read so far set and the rest null, and the
        // exception is dropped.
        try {
            listGp = (ArrayList<FilterDetails>) getIntent().getSerializableExtra("GroupList");
            listPolicy = (ArrayList<FilterDetails>) getIntent().getSerializableExtra("PolicyList");
            listFwa = (ArrayList<FilterDetails>) getIntent().getSerializableExtra("FWA");
            listDfe = (ArrayList<FilterDetails>) getIntent().getSerializableExtra("DFE");
            listWse = (ArrayList<FilterDetails>) getIntent().getSerializableExtra("WSE");
            listAee = (ArrayList<FilterDetails>) getIntent().getSerializableExtra("AEE");
            listAve = (ArrayList<FilterDetails>) getIntent().getSerializableExtra("AVE");
            listPse = (ArrayList<FilterDetails>) getIntent().getSerializableExtra("PSE");
        } catch (Exception e) {
        }
    }

    /**
     * Maps product codes 2, 4, 8, 16, 32 and 128 to product titles; every other code, including -1
     * and -2, gets the generic filter title.
     */
    private String getWindowTitleFilter(int productFilter) {
        String title;
        switch (productFilter) {
            case 2:
                title = getFilterName(R.string.lbl_wse);
                break;
            case 4:
                title = getFilterName(R.string.lbl_aee);
                break;
            case 8:
                title = getFilterName(R.string.lbl_suc);
                break;
            case 16:
                title = getFilterName(R.string.lbl_ave);
                break;
            case 32:
                title = getFilterName(R.string.lbl_pse);
                break;
            case 128:
                title = getFilterName(R.string.lbl_dfe);
                break;
            default:
                title = getResources().getString(R.string.lbl_filter);
                break;
        }
        return title;
    }

    private String getFilterName(int lblfilterName) {
        // Inserts the upper-cased product label into the product_title format string.
        return getString(R.string.product_title, getResources().getString(lblfilterName).toUpperCase());
    }

    /**
     * Groups and policies are built whenever their lists have entries; the other categories only
     * when their section is visible at this point.
     */
    private void createRadioButton() {
        if (listGp != null && listGp.size() > 0) {
            addRadioButton("GroupId", listGp, gpGroups);
        }
        if (listPolicy != null && listPolicy.size() > 0) {
            addRadioButton("PolicyId", listPolicy, gpPolicies);
        }
        if (generalLayout.getVisibility() == View.VISIBLE)
            addRadioButton("General", listFwa, gpGen);
        if (dFLayout.getVisibility() == View.VISIBLE)
            addRadioButton("DFStatus", listDfe, gpDf);
        if (wSLayout.getVisibility() == View.VISIBLE)
            addRadioButton("WSStatus", listWse, gpWse);
        if (aELayout.getVisibility() == View.VISIBLE)
            addRadioButton("AEStatus", listAee, gpAee);
        if (aVLayout.getVisibility() == View.VISIBLE)
            addRadioButton("AVStatus", listAve, gpAve);
        if (pSLayout.getVisibility() == View.VISIBLE)
            addRadioButton("PSStatus", listPse, gpPse);
    }

    /**
     * Builds one radio button per entry and pre-checks the first one whose ID matches an existing
     * selection of this category. Only the first selection whose category name matches, ignoring
     * case, is considered; if its id is not in filterList, nothing is pre-checked.
     */
    private void addRadioButton(String strFilterCategory, ArrayList<FilterDetails> filterList, RadioGroup gpFilter) {
        ParcelableTagItem preselectedFilter = null;
        boolean isAnyRadioButtonSelected = false;
        if (mExistingSelectedFilters != null) {
            for (ParcelableTagItem selectedFilters : mExistingSelectedFilters) {
                if (selectedFilters.getTagItem().getTagFilterName().equalsIgnoreCase(strFilterCategory)) {
                    isAnyRadioButtonSelected = true;
                    for (FilterDetails filterItems : filterList) {
                        // Entry IDs must parse as integers, here and below, or Integer.parseInt
                        // throws.
                        if (Integer.parseInt(filterItems.getID()) == selectedFilters.getTagItem().getTagId()) {
                            preselectedFilter = selectedFilters;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        for (FilterDetails data : filterList) {
            RadioButton btn = new RadioButton(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            btn.setLayoutParams(params);
            // Text appearance and drawable setup branch on API level, since the relative-drawable
            // and styled-text calls exist only on newer releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                btn.setTextAppearance(android.R.style.TextAppearance_Medium);
            }
            btn.setButtonDrawable(null);
            btn.setCompoundDrawablePadding(40);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btn.setCompoundDrawables(getResources().getDrawable(R.drawable.filter_item_selector, null), null, null, null);
                btn.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.filter_item_selector, 0, 0, 0);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                btn.setButtonDrawable(getResources().getDrawable(R.drawable.filter_item_selector_lowerversion));
                btn.setPadding(40, 10, 0, 10);
                btn.setLayoutParams(params);
            }
            // The button id doubles as the filter ID, which getSelectedTag later matches against
            // the list to rebuild the tag.
            btn.setId(Integer.parseInt(data.getID()));
            btn.setText(data.getName());

            // Clearing the flag after the first match stops a later entry with the same ID from
            // being checked too.
            if (isAnyRadioButtonSelected && preselectedFilter != null) {
                int filterId = Integer.parseInt(data.getID());
                if (preselectedFilter.getTagItem().getTagId() == filterId) {
                    btn.setChecked(true);
                    isAnyRadioButtonSelected = false;
                }
            }
            gpFilter.addView(btn);
            // Set after addView, so even a pre-checked button, whose addition fires
            // onCheckedChanged and sets tag 1, starts at 0; the first tap on a pre-checked button
            // therefore clears it.
            btn.setTag(0);
            btn.setOnClickListener(this);
        }
    }


    /**
     * Called only when productFilter is neither -1 nor -2, so the general section is always hidden
     * here. Short-circuiting means showLayout runs only for non-empty lists, and only the section
     * whose code equals productFilter is shown and pinned.
     */
    private void showRadioGroupRelativLayouts() {
        generalLayout.setVisibility(listFwa != null && listFwa.size() > 0 && productFilter == -1 ? View.VISIBLE : View.GONE);
        dFLayout.setVisibility(listDfe != null && listDfe.size() > 0 && showLayout(128, dFLayout, dfLbl) ? View.VISIBLE : View.GONE);
        wSLayout.setVisibility(listWse != null && listWse.size() > 0 && showLayout(2, wSLayout, wseLbl) ? View.VISIBLE : View.GONE);
        aELayout.setVisibility(listAee != null && listAee.size() > 0 && showLayout(4, aELayout, aeeLbl) ? View.VISIBLE : View.GONE);
        aVLayout.setVisibility(listAve != null && listAve.size() > 0 && showLayout(16, aVLayout, aveLbl) ? View.VISIBLE : View.GONE);
        pSLayout.setVisibility(listPse != null && listPse.size() > 0 && showLayout(32, pSLayout, pseLbl) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true only for the section matching the current product code, relabelling and moving
     * it as a side effect.
     */
    private boolean showLayout(int productFilterId, RelativeLayout layout, TextView label) {
        if (productFilter == productFilterId) {
            setLabel(layout, label);
            setCurrentFilterLayoutOrder(layout);
            return true;
        } else {
            return false;
        }
    }

    private void setLabel(RelativeLayout layout, TextView label) {
        layout.setVisibility(View.VISIBLE);
        label.setText(getResources().getString(R.string.lbl_filters));
    }

    /**
     * Pins the chosen section to the parent's top and places the common group section directly
     * below it. The cast requires the section to be a direct child of a RelativeLayout.
     */
    private void setCurrentFilterLayoutOrder(RelativeLayout layout) {
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // removeRule needs API 17; below that a BELOW anchor of 0 drops the rule instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rlp.removeRule(RelativeLayout.BELOW);
        } else {
            rlp.addRule(RelativeLayout.BELOW, 0);
        }
        layout.setLayoutParams(rlp);
        RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) commonLayout.getLayoutParams();
        rlp2.addRule(RelativeLayout.BELOW, layout.getId());
        commonLayout.setLayoutParams(rlp2);
        parentLayout.requestLayout();
    }

    /**
     * Dialog callbacks do nothing, so dismissing the no-filter dialog leaves the screen open for
     * another try.
     */
    @Override
    public void onDialogPositiveClick(int actionFlag) {
    }

    @Override
    public void onDialogCancelClick(int actionFlag) {
    }

    /**
     * General, group and policy choices are read whether or not their sections are visible;
     * product status choices only from visible sections. At least one checked group is required
     * before finishing.
     */
    public void onDoneClicked(View v) {
        ArrayList<ParcelableTagItem> mSelectedFilterList = new ArrayList<ParcelableTagItem>();
        boolean isAnyRadioButtonSelected = false;
        if (gpGen != null && gpGen.getCheckedRadioButtonId() != -1) {
            mSelectedFilterList.add(getSelectedTag("General", gpGen, listFwa));
            isAnyRadioButtonSelected = true;
        }
        if (listGp != null && gpGroups.getCheckedRadioButtonId() != -1) {
            mSelectedFilterList.add(getSelectedTag("GroupId", gpGroups, listGp));
            isAnyRadioButtonSelected = true;
        }
        if (listPolicy != null && gpPolicies.getCheckedRadioButtonId() != -1) {
            mSelectedFilterList.add(getSelectedTag("PolicyId", gpPolicies, listPolicy));
            isAnyRadioButtonSelected = true;
        }
        if (dFLayout.getVisibility() == View.VISIBLE && gpDf != null && gpDf.getCheckedRadioButtonId() != -1) {
            mSelectedFilterList.add(getSelectedTag("DFStatus", gpDf, listDfe));
            isAnyRadioButtonSelected = true;
        }
        if (wSLayout.getVisibility() == View.VISIBLE && gpWse != null && gpWse.getCheckedRadioButtonId() != -1) {
            mSelectedFilterList.add(getSelectedTag("WSStatus", gpWse, listWse));
            isAnyRadioButtonSelected = true;
        }
        if (aELayout.getVisibility() == View.VISIBLE && gpAee != null && gpAee.getCheckedRadioButtonId() != -1) {
            mSelectedFilterList.add(getSelectedTag("AEStatus", gpAee, listAee));
            isAnyRadioButtonSelected = true;
        }
        if (aVLayout.getVisibility() == View.VISIBLE && gpAve != null && gpAve.getCheckedRadioButtonId() != -1) {
            mSelectedFilterList.add(getSelectedTag("AVStatus", gpAve, listAve));
            isAnyRadioButtonSelected = true;
        }
        if (pSLayout.getVisibility() == View.VISIBLE && gpPse != null && gpPse.getCheckedRadioButtonId() != -1) {
            mSelectedFilterList.add(getSelectedTag("PSStatus", gpPse, listPse));
            isAnyRadioButtonSelected = true;
        }
        if (isAnyRadioButtonSelected) {
            // Reuses the launching Intent, so its original extras go back together with the
            // selection list.
            Intent intent = getIntent();
            intent.putExtra("DisplaySelectedFilterList", mSelectedFilterList);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.no_filter_selected), getResources().getString(R.string.please_select_at_least_one_filter), 0, false, this);
        }
    }

    public void onCancelClicked(View v) {
        // Finishes without calling setResult, so the caller receives the default cancelled result.
        super.onBackPressed();
    }

    /**
     * Rebuilds a tag from the checked button's id by finding the entry with that numeric ID;
     * returns null when no entry matches.
     */
    private ParcelableTagItem getSelectedTag(String filterCategory, RadioGroup gpFilter, ArrayList<FilterDetails> filterList) {
        final int checkedId = gpFilter.getCheckedRadioButtonId();
        for (FilterDetails filterDetails : filterList) {
            int filterId = Integer.parseInt(filterDetails.getID());
            if (checkedId == filterId) {
                return new ParcelableTagItem(new TagItem(filterDetails.getName(), -2, 0, checkedId, filterCategory));
            }
        }
        return null;
    }

    private String getSelectedFilterId(RadioGroup radioGroup) {
        // Yields "-1" when nothing in the group is checked.
        return String.valueOf(radioGroup.getCheckedRadioButtonId());
    }

    /**
     * Tap trace: an unchecked button becomes checked, onCheckedChanged sets its tag to 1, then
     * this handler sees tag 1 and resets it to 0. A second tap leaves it checked with tag 0, so
     * the group is cleared and the button unchecked.
     */
    @Override
    public void onClick(View v) {
        if (v == null || !(v instanceof RadioButton)) {
            return;
        }
        RadioButton radioButton = (RadioButton) v;
        // Tag 0 means the button was already checked before this click, so the click unchecks it
        if (v.getParent() instanceof RadioGroup && radioButton.getTag() instanceof Integer) {
            int previousState = (int) radioButton.getTag();
            if (radioButton.isChecked() && previousState == 0) {
                ((RadioGroup) v.getParent()).clearCheck();
                radioButton.setChecked(false);
            } else {
                radioButton.setTag(0);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        try {
            // clearCheck reports -1, which is skipped; a missing button or other exception is
            // caught and ignored.
            if (checkedId != -1) {
                RadioButton btn = radioGroup.findViewById(checkedId);
                btn.setTag(1);
            }
        } catch (Exception e) {
        }
    }
}
