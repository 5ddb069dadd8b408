/*
 * Shows one of two prompts and reports the answer to the host Activity. The maintenance prompt
 * asks for a number of minutes and a keyboard checkbox. The local control scan prompt asks only
 * for a checkbox. setIsLocalControlScan chooses the prompt and must be called before the view is
 * created, because onCreateView reads it for section visibility and the OK handler reads it to
 * pick a callback. onAttach takes the host Activity as the OnAEActionListener, and OK passes the
 * result to it and then dismisses. Both show overloads log an IllegalStateException under the tag
 * instead of throwing it.
 */
package com.wellavan.deepfreezecloudconnector;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;

public class AEActionDialog extends DialogFragment {

    /**
     * Assigned in onAttach from the host Activity. While it is null, OK neither reports anything
     * nor dismisses the dialog.
     */
    private OnAEActionListener mAEActionListener;
    private boolean mIsLocalControlScan = false;
    
    /**
     * The default of false means the maintenance prompt. Set this before the dialog is shown so
     * onCreateView builds the matching section.
     */
    public void setIsLocalControlScan( boolean bIsLocalControlScan ) {
        mIsLocalControlScan = bIsLocalControlScan;
    }
 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only outside touches are blocked here; the Cancel button still dismisses.
        dialog.setCanceledOnTouchOutside( false );
        // A transparent window lets the inflated layout supply its own background and shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         
        final View rootView = inflater.inflate(R.layout.fragment_ae_message, container, false);

        if ( rootView != null ) {
            // Hide the title bar.
            getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );
            getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;
        
            RelativeLayout rlMaintenanceLayout = (RelativeLayout)rootView.findViewById( R.id.view_maintenance_detail );
            if ( rlMaintenanceLayout != null ) {
                rlMaintenanceLayout.setVisibility( ( mIsLocalControlScan == false ) ? View.VISIBLE : View.GONE );
               
                final EditText etMinute = (EditText)rootView.findViewById( R.id.etMinute );
                if ( etMinute != null ) {
                    // The filter rebuilds the text the field would hold after the edit. It keeps
                    // the edit if that value is 1 to 1440 or not positive. Otherwise it rejects
                    // the edit and writes 1440. Example: the field holds "14" and the user types
                    // "41", giving 1441, so the field becomes "1440". The setText call runs the
                    // filter again on "1440", which passes.
                    etMinute.setFilters(new InputFilter[] { new InputFilter() {
                                public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                    try {
                                        // Value the field would hold after this edit
                                        int input = Integer.parseInt(dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend));
                                        // Zero passes here. The OK handler later raises any value
                                        // below 1 to 1.
                                        if ( input <= 0 || isInRange( 1, 1440, input ) ) {
                                            return null;
                                        }
                                        // Clamp to the maximum number of minutes
                                        etMinute.setText( "1440" );
                                    }
                                    catch (NumberFormatException nfe) { }
                                    // Returning "" drops the inserted text, and returning null
                                    // keeps it. An unparseable result, such as one with a
                                    // non-digit, ends here. A deletion inserts nothing, so
                                    // clearing the field still succeeds.
                                    return "";
                                }
                            } 
                        }
                    );
                }
            }

            RelativeLayout rlLocalControlScanLayout = (RelativeLayout)rootView.findViewById( R.id.view_localcontrol_detail );
            if ( rlLocalControlScanLayout != null ) {
                rlLocalControlScanLayout.setVisibility( ( mIsLocalControlScan == false ) ? View.GONE : View.VISIBLE );
            }

            Button button = (Button)rootView.findViewById( R.id.button_dialog_ok );
            if ( button != null ) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if ( mAEActionListener != null ) {

                            if ( mIsLocalControlScan ) {
                                // Pass on the checkbox state.
                                mAEActionListener.onLocalControlScan( ((CheckBox)rootView.findViewById( R.id.chk_add_dll )).isChecked() );
                            }
                            else {
                                // Load the value of the number of minutes selected by the user.
                                EditText etMinute = (EditText)rootView.findViewById( R.id.etMinute );
                                String strMinuteInput = etMinute.getText().toString();
                                // An empty field or a value below 1 is sent as 1 and also written
                                // back into the field. Example: "0" is reported as 1 minute.
                                if (( strMinuteInput.length() == 0 ) || ( Integer.parseInt( strMinuteInput ) < 1 )) {
                                    strMinuteInput = "1";
                                    etMinute.setText( "1" );
                                }
                                mAEActionListener.onEnableMaintenance( Integer.parseInt( strMinuteInput ),
                                        ((CheckBox)rootView.findViewById( R.id.chk_disable_kb )).isChecked() );
                            }

                            // Dismissal happens only after the listener has received the result.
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

    /**
     * If the transaction cannot be committed, for example after state is saved, the error is
     * logged and -1 is returned in place of a back stack id.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        try { 
            return super.show(transaction, tag);
        }
        catch(IllegalStateException e) {
            DeepFreezeLogger.LogE(tag, e.getMessage() );
            return -1;
        }
    }

    /**
     * Same handling as the transaction overload. A failed show is only logged, so callers are not
     * told the dialog did not appear.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try { 
            super.show(manager, tag);
        }
        catch(IllegalStateException e) {
            DeepFreezeLogger.LogE(tag, e.getMessage() );
        }
    }
    
    /**
     * Must be implemented by any Activity that hosts this dialog; onAttach enforces this.
     */
    public interface OnAEActionListener {
        public void onEnableMaintenance( int nMinutes, boolean bDisableKeyboard );
        public void onLocalControlScan( boolean bAddDLLFiles );
    }

    /**
     * The deprecated Activity overload is used. A host that does not implement the listener fails
     * at attach time, with a message naming that Activity.
     */
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        try {
            mAEActionListener = (OnAEActionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAEActionListener");
        }
    }

    /**
     * Inclusive bounds that work in either order. Example: isInRange(1, 1440, 1440) is true. If
     * min equals max, only that value passes.
     */
    private boolean isInRange(int min, int max, int n) {
        return max > min ? n >= min && n <= max : n >= max && n <= min;
    }
}
