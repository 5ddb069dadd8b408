/*
 * Asks for a message to show on the selected computers. Send hands the text to the host Activity
 * (OnSendMessageListener, taken in onAttach) and closes; Cancel only closes.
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
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class SendMessageFragment extends DialogFragment {

    /**
     * Must be implemented by any Activity that hosts this dialog; onAttach enforces this.
     */
    public interface OnSendMessageListener {
        void onSendMessage(String message);
    }

    private OnSendMessageListener mSendMessageListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside( false );
        // A transparent window lets the inflated layout supply its own background and shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.send_message_layout, container, false);

        if ( rootView != null ) {
            getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );
            getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;

            Button button = (Button)rootView.findViewById( R.id.button_dialog_ok );
            if ( button != null ) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String message = ((EditText)rootView.findViewById( R.id.etMessage )).getText().toString().trim();
                        // An empty message is not sent; the dialog stays open.
                        if ( mSendMessageListener != null && message.length() > 0 ) {
                            mSendMessageListener.onSendMessage( message );
                            dismiss();
                        }
                    }
                });
            }

            button = (Button)rootView.findViewById( R.id.button_dialog_cancel );
            if ( button != null ) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        try {
            mSendMessageListener = (OnSendMessageListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSendMessageListener");
        }
    }
}
