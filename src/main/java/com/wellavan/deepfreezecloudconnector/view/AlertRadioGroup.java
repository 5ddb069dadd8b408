package com.wellavan.deepfreezecloudconnector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The radio group that picks the kind of alerts listed (all, unread, reviewed).
 */
public class AlertRadioGroup extends RadioGroup {

	public AlertRadioGroup(Context context) {
		super(context);
	}

	public AlertRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
