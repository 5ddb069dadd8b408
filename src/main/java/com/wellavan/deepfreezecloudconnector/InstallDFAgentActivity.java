package com.wellavan.deepfreezecloudconnector;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

/**
 * Shown once InstallOptionsActivity's install request was accepted (it starts this screen in a
 * new task): tells that the agent install was requested for the scanned computer and leads back
 * to the scanner, by its button or by back.
 */
public class InstallDFAgentActivity extends ActionBarBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_df_agent_layout);
        setActionBarTitle(getWindow().getContext(), R.string.ab_title_manage_ur_comp);
        centerAlignTitle();
        updateBackButton();

        SiteInfo selectedSite = SecurityMgr.getFromPrefsSiteInfo(getApplicationContext());
        TextView tvSiteName = (TextView) findViewById(R.id.tvSelectedSite);
        if (tvSiteName != null && selectedSite != null) {
            tvSiteName.setText(String.format("%s %s", getResources()
                    .getString(R.string.lbl_site), selectedSite.getSiteName()));
        }
    }

    public void onScanAgainClicked(View view) {
        startActivity(new Intent(getApplicationContext(), QRCScannerActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        onScanAgainClicked(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
