/*
 * Launches the share intent built by ShareContent from the application context, ignores any
 * failure while building or starting it, and always finishes at once so nothing of this activity
 * stays on screen.
 */
package com.wellavan.deepfreezecloudconnector;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellavan.deepfreezecloudconnector.util.ShareContent;

public class ShareThisAppActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ShareContent shareContent = new ShareContent(getApplicationContext());
            startActivity(shareContent.getIntentToShare());
        }
        catch(Exception e) {
            //Ignore exception to avoid crash and exit
        }

        finish();
    }
}
