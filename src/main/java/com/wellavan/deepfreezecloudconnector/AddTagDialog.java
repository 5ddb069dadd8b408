/*
 * Lets the user build a list of tags shown as chip views inside a TagViewLayout, with the EditText
 * always moved back to be the last child. Tags passed in the intent extras are loaded with modify
 * flag 1. Tags typed and confirmed with Done are split on commas and added with id -1 and flag 0.
 * Each chip's view tag holds "Tag n:type:id:flag"; deleting a loaded chip hides it and sets flag
 * 2, while deleting a new chip removes it. OK and Cancel both return every chip whose flag is not
 * 1.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.view.ParcelableTagItem;
import com.wellavan.deepfreezecloudconnector.view.TagItem;
import com.wellavan.deepfreezecloudconnector.view.TagViewLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Pattern;

public class AddTagDialog extends ActionBarBaseActivity implements TextView.OnEditorActionListener, MessageDialogFragment.MessageDialogListener {

    /**
     * Static, so it is shared by all instances: onCreate pushes this activity's class, and each
     * button handler pops one entry to use as the result intent's component.
     */
    private static Stack<Class<?>> parents = new Stack<>();
    private TagViewLayout mTagViewLayout;
    private EditText mTagEditor;
    /**
     * Source of chip view ids; it is incremented before use, so the first chip gets id 1. It is
     * never decremented on delete, so ids stay unique for the life of the activity.
     */
    private int mTagCount = 0;
    /**
     * Type and background drawable for the next chip; setTagType or setTagResId must set both
     * before addTag reads them.
     */
    private int mCurrentTagType = 0;
    private int mCurrentTagResId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parents.push(getClass());
        setContentView(R.layout.add_tags_layout);
        setActionBarTitle(getWindow().getContext(), R.string.add_tags);
        updateBackButton();

        //Hide the keyboard on starting the dialog
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // May be null if the lookup failed; addTag and the list builders then do nothing.
        mTagViewLayout = (TagViewLayout) getTagViewLayoutView();
        setEditTextListener();

        // If the incoming chunk contains any listed character, it is dropped whole by returning
        // "". A single keystroke is dropped silently, but input longer than one character, such as
        // a paste, also shows an error dialog. Returning null keeps the input unchanged. Commas
        // are not blocked because onEditorAction splits on them.
        InputFilter tagFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern ps = Pattern.compile("[$^&*+=|\\\\/?<>.:;\"']+"); //<,>,$,^,&,*,+,=,|,\,.,:,;,",/,?, ',

                if (source != null && ps.matcher(source).find()) {
                    if ((end - start) > 1) {
                        // getInstance() is used because `this` inside the anonymous filter is the
                        // filter, not the activity.
                        DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_error), getResources().getString(R.string.err_tag_invalid_pattern), 0, getInstance());
                    }
                    return "";
                }
                return null;
            }
        };
        // The filter is appended to the editor's current filters rather than replacing them, so
        // filters already set on it keep working.
        InputFilter[] newFilters;
        InputFilter[] oldFilters = mTagEditor.getFilters();

        newFilters = new InputFilter[oldFilters.length + 1];
        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);

        newFilters[oldFilters.length] = tagFilter;
        mTagEditor.setFilters(newFilters);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ArrayList<ParcelableTagItem> existingTags = bundle.getParcelableArrayList("com.wellavan.deepfreezecloudconnector.ExistingTagList");
            loadTags(existingTags);
        }
    }

    private void loadTags(ArrayList<ParcelableTagItem> existingTags){
        if(existingTags != null) {
            for (ParcelableTagItem ti : existingTags) {
                TagItem tagItem = ti.getTagItem();
                if (tagItem != null) {
                    // Sets the current type and drawable from the stored item, so the chip gets
                    // the right colour; flag 1 marks it as pre-existing.
                    setTagResId(tagItem.getTagType());
                    addTag(tagItem.getTagName(), tagItem.getTagId(),1);
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Example: the text "red, ,blue" adds "red" and "blue" and skips the blank piece. Both
        // branches return false, so default IME handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (mTagEditor != null && mTagEditor.getText().toString().length() > 0) {
                setTagType();
                String tags[] = (mTagEditor.getText().toString().split(","));
                for (String tag : tags
                ) {
                    if (tag.trim().length() > 0)
                        addTag(tag.trim(), -1, 0);
                }
                hideKeyBoard();
            }
            return false;
        }
        return false;
    }

    /**
     * Maps the checked radio button to a type. Any other id, including -1 when nothing is checked,
     * gives type 1. If the group is missing, the previous values stay.
     */
    private void setTagType(){
        RadioGroup rbGrpTagType = findViewById(R.id.rbGrpTagType);
        if(rbGrpTagType != null){
            switch (rbGrpTagType.getCheckedRadioButtonId()){
                case R.id.rbNormal: mCurrentTagResId = R.drawable.tags_type_zero_bg; mCurrentTagType = 0; break;
                case R.id.rbTicket: mCurrentTagResId = R.drawable.tags_type_eleven_bg; mCurrentTagType = 11; break;
                default: mCurrentTagResId = R.drawable.tags_type_one_bg; mCurrentTagType = 1; break;
            }
        }
    }

    /**
     * The same mapping keyed by a stored type number; unknown values fall to type 1 (for example 5
     * becomes 1).
     */
    private int setTagResId(int tagType){
        switch (tagType){
            case 0: mCurrentTagResId = R.drawable.tags_type_zero_bg; mCurrentTagType = 0; break;
            case 11: mCurrentTagResId = R.drawable.tags_type_eleven_bg; mCurrentTagType = 11; break;
            default: mCurrentTagResId = R.drawable.tags_type_one_bg; mCurrentTagType = 1; break;
        }
        return mCurrentTagResId;
    }

    private ViewGroup getTagViewLayoutView(){
        TagViewLayout tvl = null;
        try {
            tvl = findViewById(R.id.tvl_scrollview);
        }
        catch (Exception e){
            DeepFreezeLogger.LogE("AddTags:getTagViewLayoutView ", e.getMessage());
        }
        return tvl;
    }

    private ViewGroup getTagView(String newTag){
        ViewGroup tagViewGroup;
        tagViewGroup =  (ViewGroup)getLayoutInflater().inflate( R.layout.tags_layout, null);
        if(null != tagViewGroup){
            try {
                if(tagViewGroup != null)
                    tagViewGroup.setBackgroundResource(mCurrentTagResId);
                TextView tvTag = tagViewGroup.findViewById(R.id.tvTagName);
                if(tvTag != null)
                    tvTag.setText(newTag);
                ImageView ivClose =  tagViewGroup.findViewById(R.id.delete_tag_btn);
                if(ivClose != null){
                    ivClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The close icon's grandparent is the chip root that carries the id
                            // and tag string.
                            ViewGroup vg = (ViewGroup)v.getParent().getParent();
                            if(vg != null){
                                int tvId =vg.getId();
                                String tag = (String) vg.getTag();
                                if (tag.contains(String.format(Locale.getDefault(), "Tag %d", tvId))){
                                    String tags[] = tag.split(":");
                                    // Flag 0 (added this session) removes the view outright.
                                    // Otherwise the chip is hidden and its flag set to 2 so the
                                    // returned list reports the deletion, e.g. "Tag 3:11:42:1"
                                    // becomes "Tag 3:11:42:2".
                                    if(Integer.parseInt(tags[3]) == 0){
                                        mTagViewLayout.removeView(vg);
                                    }
                                    else{
                                        vg.setTag( String.format(Locale.getDefault(),"%s:%s:%s:%d",tags[0],tags[1],tags[2],2));
                                        vg.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    });
                }
            }
            catch (Exception e){
                DeepFreezeLogger.LogE("AddTags:getTagView ", e.getMessage());
            }
        }
        return tagViewGroup;
    }

    private void setEditTextListener(){
        try {
            mTagEditor = (EditText) findViewById(R.id.etTagEditor);
            if(mTagEditor != null){
                mTagEditor.setOnEditorActionListener(this);
                // Gives focus to the cancel button so the editor does not take focus when the
                // screen opens.
                Button b = findViewById(R.id.btn_cancel);
                if(b != null)
                    b.requestFocus();
            }
        }
        catch (Exception e){
            DeepFreezeLogger.LogE("AddTags:getTagViewLayoutView ", e.getMessage());
        }
    }

    /**
     * On a duplicate name the editor is cleared and an error is shown, and nothing is added.
     * Otherwise the editor is removed and re-added after the new chip so it stays last.
     */
    private void addTag(String sNewtag, int nTagId, int nModifyFlag){
        if(mTagViewLayout != null){
            ViewGroup vg = getTagView(sNewtag);
            if(vg != null) {
                if(true == tagAlreadyExist(sNewtag)){
                    mTagEditor.setText("");
                    DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_error),
                            getResources().getString(R.string.err_tag_already_exists), 0, this);
                    return;
                }
                mTagViewLayout.removeView(mTagEditor);
                vg.setId(++mTagCount);
                vg.setTag(String.format(Locale.getDefault(),"Tag %d:%d:%d:%s", mTagCount, mCurrentTagType, nTagId, nModifyFlag ));
                mTagViewLayout.addView(vg);
                mTagViewLayout.addView(mTagEditor);
                mTagEditor.setText("");
                final ScrollView scrollview = (ScrollView)findViewById(R.id.svTagLayout);
                // Posted so the scroll runs after the new chip has been laid out.
                scrollview.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                getWindow().getDecorView().refreshDrawableState();
            }
        }
    }

    /**
     * Returns an empty list when at most one child exists (the editor alone). Chips with flag 1
     * are skipped as unchanged, so the result holds new chips (flag 0) and deleted loaded chips
     * (flag 2).
     */
    private ArrayList<ParcelableTagItem> getParcelableTagList(){
        ArrayList<ParcelableTagItem> tagList = new ArrayList<ParcelableTagItem>();
        if(mTagViewLayout != null){
            int totalChild = mTagViewLayout.getChildCount();
            if(totalChild <= 1)
                return tagList;
            for(int nIndex = 0; nIndex < totalChild; nIndex++){
                View child = mTagViewLayout.getChildAt(nIndex);
                String tag = (String) child.getTag();
                if(tag.equals("TagEditor"))
                    continue;
                else if(!tag.contains("Tag"))
                    continue;
                String tags[] = tag.split(":");
                // Only four-field tag strings are read; a parse failure is logged and that chip is
                // left out.
                if(tags.length == 4){
                    try{
                        int nTagType = Integer.parseInt(tags[1]);
                        TextView tvTag = child.findViewById(R.id.tvTagName);
                        int nTagId = Integer.parseInt(tags[2]);
                        int nModifyFlag = Integer.parseInt(tags[3]);
                        if(tvTag != null && nModifyFlag != 1) {
                            TagItem ti = new TagItem(tvTag.getText().toString(), nTagType, nModifyFlag, nTagId);
                            ParcelableTagItem pti = new ParcelableTagItem(ti);
                            tagList.add(pti);
                        }
                    }
                    catch (Exception e){
                        DeepFreezeLogger.LogE("AddTags:getParcelableTagList ", e.getMessage());
                    }
                }
            }
        }
        return  tagList;
    }

    /**
     * Comparison ignores case, so "Red" matches "red". Hidden chips are skipped, so a deleted
     * loaded tag can be added again as a new one.
     */
    private Boolean tagAlreadyExist(String sTag){
        if(mTagViewLayout != null){
            int totalChild = mTagViewLayout.getChildCount();
            if(totalChild <= 1)
                return false;
            for(int nIndex = 0; nIndex < totalChild; nIndex++){
                View child = mTagViewLayout.getChildAt(nIndex);
                if(child.getVisibility()==View.GONE)
                    continue;
                String tag = (String) child.getTag();
                if(tag.equals("TagEditor"))
                    continue;
                else if(!tag.contains("Tag"))
                    continue;
                String tags[] = tag.split(":");
                if(tags.length == 4){
                    try{
                        TextView tvTag = child.findViewById(R.id.tvTagName);
                        if(tvTag != null && tvTag.getText().toString().equalsIgnoreCase(sTag)) {
                            return true;
                        }
                    }
                    catch (Exception e){
                        DeepFreezeLogger.LogE("AddTags:getParcelableTagList ", e.getMessage());
                    }
                }
            }
        }
        return false;
    }

    /**
     * Cancel still sends the current list, with RESULT_CANCELED, leaving the choice to the caller.
     */
    public void onCancelBtnClicked(View v){
        Intent intent = new Intent(this, parents.pop());
        intent.putParcelableArrayListExtra("com.wellavan.deepfreezecloudconnector.TagList", getParcelableTagList());
        this.setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Same result as Cancel plus an "Action" extra of "AddTag" and RESULT_OK.
     */
    public void onOkBtnClicked(View v){
        Intent intent = new Intent(this, parents.pop());
        intent.putParcelableArrayListExtra("com.wellavan.deepfreezecloudconnector.TagList", getParcelableTagList());
        intent.putExtra("Action", "AddTag");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Hides the keyboard from whichever view has focus; with no focused view nothing happens.
     */
    private void hideKeyBoard(){
        if(mTagEditor != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                View v = getCurrentFocus();
                if (v == null) {
                    return;
                }
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Both dialog callbacks ignore every request code; the error dialogs need no follow-up.
     */
    @Override
    public void onDialogPositiveClick(int requestCode) {
        switch(requestCode){
            default:
                break;
        }
    }

    @Override
    public void onDialogCancelClick(int requestCode) {
        switch(requestCode){
            default:
                break;
        }
    }

    public AddTagDialog getInstance(){
        return this;
    }

    /**
     * Returns true without inflating anything, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
