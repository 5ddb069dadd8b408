package com.wellavan.deepfreezecloudconnector;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.wellavan.deepfreezecloudconnector.util.CameraUtils;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

public class PreferencesActivity extends SliderBaseActivity {
    private static final String TAG = "PreferencesActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);
        setActionBarTitle(getWindow().getContext(), R.string.lbl_preferences);

        // Scanning on launch is offered only where there is a camera; LoginActivity reads the value
        if (CameraUtils.hasCameraSupport(getApplicationContext())) {
            CheckBox cb = (CheckBox) findViewById(R.id.cbScanOnLaunch);
            cb.setChecked(SecurityMgr.getFromPrefsInt(getApplicationContext(), SecurityMgr.PREFS_SCAN_ON_LAUNCH_KEY, 0) == 1);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SecurityMgr.saveToPrefsInt(getApplicationContext(), SecurityMgr.PREFS_SCAN_ON_LAUNCH_KEY, isChecked ? 1 : 0);
                }
            });
        } else {
            findViewById(R.id.llScanOnLaunch).setVisibility(View.GONE);
        }
    }

    public void onNotificationSettingsClicked(View view) {
        DeepFreezeUtils.skipOnClick(view);
        startActivity(new Intent(getApplicationContext(), NotificationSettingsActivity.class));
    }

    public void onHelpClicked(View view) {
        try {
            DeepFreezeUtils.skipOnClick(view);
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("url", "https://portal.example" + String.format("/Cloud/%s/m/help", DeepFreezeUtils.getSelectedLocale()));
            intent.putExtra("pageTitle", getString(R.string.pref_help));
            startActivity(intent);
        } catch (Exception ex) {
            DeepFreezeLogger.LogE(TAG, ex.getMessage());
        }
    }

    public void onShareAppClicked(View view) {
        DeepFreezeUtils.skipOnClick(view);
        startActivity(new Intent(getApplicationContext(), ShareThisAppActivity.class));
    }

    public void onSignOutClicked(View view) {
        DeepFreezeUtils.skipOnClick(view);
        DeepFreezeUtils.performLogOut(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
