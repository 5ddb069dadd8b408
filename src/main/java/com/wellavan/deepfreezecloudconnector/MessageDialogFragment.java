/*
 * Shows a title, a message and either one OK button or a yes/cancel pair in a retained dialog, and
 * reports the click to a listener together with an action code chosen by the caller. newInstance
 * stores everything in fields rather than fragment arguments, and setRetainInstance keeps that
 * instance, fields included, across configuration changes, while onAttach moves the listener to
 * the recreated activity. The show overloads catch IllegalStateException, so a show the fragment
 * manager refuses is only logged.
 */
package com.wellavan.deepfreezecloudconnector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;

public class MessageDialogFragment extends DialogFragment implements View.OnClickListener {
	public interface MessageDialogListener {
		public void onDialogPositiveClick(int okAction);
		public void onDialogCancelClick(int cancelAction);
	}

	/**
	 * Set only through newInstance and never written to a Bundle; they outlive a configuration
	 * change only because the instance is retained.
	 */
	private String                mTitle;
	private String                mMessage;
	private MessageDialogListener mListener;
	/**
	 * Code passed back on both positive and cancel clicks.
	 */
	private int                   mOkAction;
	private boolean               bShowCancelButton;

	public static MessageDialogFragment newInstance(String title, String message, final int okAction, boolean showCancelButton, MessageDialogListener listener) {
		MessageDialogFragment frag = new MessageDialogFragment();
		frag.mTitle = title;
		frag.mMessage = message;
		frag.mListener = listener;
		frag.mOkAction = okAction;
		frag.bShowCancelButton = showCancelButton;
		frag.setStyle(STYLE_NO_TITLE, 0);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The retained dialog is attached again to the activity recreated after a configuration change
		if (mListener instanceof Activity && context instanceof MessageDialogListener)
			mListener = (MessageDialogListener) context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Touches outside do not close the dialog; the transparent window background leaves only
		// the inflated layout drawn.
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout to use as dialog or embedded fragment
		View rootView = inflater.inflate(R.layout.alert_dialog, container, false);
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.alert_dialog);
		if (layout != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The dialog is at least 90% of the screen width, e.g. 972 px on a 1080 px wide
			// display.
			layout.setMinimumWidth(metrics.widthPixels * 90 / 100);
		}

		TextView txtViewDlgTitle = (TextView) rootView.findViewById(R.id.textview_dialog_title);
		if (txtViewDlgTitle != null) txtViewDlgTitle.setText(mTitle);
		TextView txtViewDlgText = (TextView) rootView.findViewById(R.id.textview_dialog_text);
		if (txtViewDlgText != null) txtViewDlgText.setText(mMessage);
		final Button btnOk = (Button) rootView.findViewById(R.id.button_dialog_ok);
		if (null != btnOk) {
			btnOk.setVisibility(bShowCancelButton ? View.GONE : View.VISIBLE);
			btnOk.setOnClickListener(this);
		}

		// With a cancel button the single OK stays hidden, and the yes and cancel buttons inside
		// view_dialog_cancel are shown; both route to onClick.
		if (bShowCancelButton) {
			btnOk.setVisibility(View.GONE);
			final View view = rootView.findViewById(R.id.view_dialog_cancel);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				final Button btnYes = (Button) rootView.findViewById(R.id.button_dialog_ok1);
				if (null != btnYes) {
					btnYes.setVisibility(bShowCancelButton ? View.VISIBLE : View.GONE);
					btnYes.setOnClickListener(MessageDialogFragment.this);
				}
				final Button btnCancel = (Button) rootView.findViewById(R.id.button_dialog_cancel);
				if (null != btnCancel) {
					btnCancel.setVisibility(bShowCancelButton ? View.VISIBLE : View.GONE);
					btnCancel.setOnClickListener(MessageDialogFragment.this);
				}
			}
		}
		return rootView;
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		try {
			return super.show(transaction, tag);
		} catch (IllegalStateException e) {
			DeepFreezeLogger.LogE(tag, e.getMessage());
		}
		return -1;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			super.show(manager, tag);
		} catch (IllegalStateException e) {
			DeepFreezeLogger.LogE(tag, e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		// Every click dismisses the dialog first; the cancel button reports mOkAction as its
		// cancel code, and nothing is reported if the listener is null.
		this.getDialog().dismiss();
		switch (v.getId()) {
		case R.id.button_dialog_ok:
		case R.id.button_dialog_ok1:
			if (mListener != null) mListener.onDialogPositiveClick(mOkAction);
			break;
		case R.id.button_dialog_cancel:
			if (mListener != null) mListener.onDialogCancelClick(mOkAction);
			break;
		default:
			break;
		}
	}
};
