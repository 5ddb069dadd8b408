/*
 * Shows an alert popup over the lock screen, turns the screen on, and displays a title and message
 * from the intent extras as HTML. Back presses are ignored, so the user must tap Open or Close,
 * and both clear all notifications. Open forwards the alert's extras to AlertsActivity in a fresh
 * task.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;

public class AlertPopupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Lets the popup show over the keyguard, wake the screen and keep it on while visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON );

        this.setContentView(R.layout.alert_popup);
        showMessage();
    }
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    /**
     * With no extras, the layout's default texts stay.
     */
    private void showMessage() {
        Bundle b = getIntent().getExtras();

        if (b != null) {
            String sTitle = b.getString("NotifTitle");
            String sMessage = b.getString("NotifMessage");

            TextView tvNotif = (TextView) findViewById(R.id.tvTitle);
            if (tvNotif != null)
                tvNotif.setText(Html.fromHtml(sTitle));

            tvNotif = (TextView) findViewById(R.id.tvMessage);
            if (tvNotif != null)
                tvNotif.setText(Html.fromHtml(sMessage));
        }
    }

    public void onOpenClicked(View v) {
        try {
            Intent intent;
            Bundle bundle = getIntent().getExtras();

            // Any exception here, including from missing extras, is only printed, and the popup
            // stays open.
            int origNotifId = bundle.getInt("NotifId_ORIG");
            String notifTitle = bundle.getString("NotifTitle");
            String notifMessage = bundle.getString("NotifMessage");
            String meantFor = bundle.getString("NotifMeantFor");
            int totalNotif = bundle.getInt("NotifCount");
            long notifTime = bundle.getLong("NotifTime", 0L);

            Context context = getApplicationContext();
            intent = new Intent(context, AlertsActivity.class);
            // Together these start AlertsActivity as the root of a new task, clearing any
            // activities already in it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NotifId is always -1; the original id is forwarded only when exactly one
            // notification was counted.
            intent.putExtra("NotifId", -1L);
            if (totalNotif == 1) {
                intent.putExtra("NotifId_ORIG", origNotifId);
            }
            intent.putExtra("NotifTitle", notifTitle);
            intent.putExtra("NotifMessage", notifMessage);
            intent.putExtra("NotifTime", notifTime);
            intent.putExtra("NotifMeantFor", meantFor);

            DeepFreezeUtils.ClearAllNotifications(context);
            AlertPopupActivity.this.finish();
            startActivity(intent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onCloseClicked(View v) {
        DeepFreezeUtils.ClearAllNotifications(getApplicationContext());
        AlertPopupActivity.this.finish();
    }
}
