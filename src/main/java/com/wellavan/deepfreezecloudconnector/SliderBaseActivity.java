/*
 * Base for screens with the slide-out settings panel: it creates an ActivitySlider holding a
 * SettingsFragment, opens and closes the panel from the home button, swipes and taps outside it,
 * and routes the panel's menu entries to other screens. It owns the site-expanded flag that the
 * fragment reads, and passes it on as the SiteExpanded extra whenever it starts another screen. A
 * NotifMeantFor extra can switch the stored selected site on create or on a new intent. Back
 * presses close the panel first; otherwise the second press sends the task to the background.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.FeedbackConfigManager;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.ArrayList;
import java.util.List;

public class SliderBaseActivity extends ActionBarBaseActivity {
    /**
     * True while the panel is open; dispatchTouchEvent intercepts gestures only in that state.
     */
    private boolean               mShowSettingView = false;
    /**
     * Touch x at ACTION_DOWN and at the last slide step; each slide moves by the distance since
     * lastX.
     */
    private float                 firstX, lastX;
    private ActivitySlider        mSlider;
    private boolean               bSiteExpanded = false;
    /**
     * Set once a drag passes the 150 px threshold, so later moves keep sliding even if the finger
     * comes back near the start.
     */
    private boolean               bSliderMoving = false;
    /**
     * Counts back presses while the panel is closed; reset to 0 on the second.
     */
    private int                   mnBackPressCount = 0;

    //Default lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the slider exists, so it only changes preferences here; onNewIntent also
        // reloads the panel's sites.
        setCurrentSiteFromIntent();

        mSlider = new ActivitySlider(this);

        //Initialize menu fragment
        mSlider.setMenuFragment(new SettingsFragment());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (setCurrentSiteFromIntent())
            mSlider.reloadSites();
    }

    @Override
    protected void onResume() {
        mSlider.onResume();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (mShowSettingView)
            hideSettingView();
        else {
            // The toast shows while the count is below 2, so on both presses; the second press
            // brings it to 2, resets it and moves the task back without finishing the activity.
            if (mnBackPressCount < 2)
                Toast.makeText(this, getString(R.string.app_exit_message), Toast.LENGTH_SHORT).show();
            mnBackPressCount++;
            if (mnBackPressCount >= 2) {
                mnBackPressCount = 0;
                moveTaskToBack(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar home button toggles the panel.
        if (id == android.R.id.home) {
            if (mShowSettingView)
                hideSettingView();
            else
                showSettingView();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With the panel closed, every touch passes straight through.
        if (!mShowSettingView)
            return super.dispatchTouchEvent(ev);

        int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                firstX      = ev.getX();
                lastX       = ev.getX();
                bSliderMoving = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only after the finger moves more than 150 px from the down point;
                // from then on each move slides by the change since the previous move.
                if (bSliderMoving || Math.abs(firstX - ev.getX()) > 150) {
                    mSlider.slide(ev.getX() - lastX, mShowSettingView);
                    lastX = ev.getX();
                    bSliderMoving = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a drag, the release point picks the end state: left of the screen middle
                // closes, right keeps it open. Example: width 1080, release at 400 < 540 closes.
                if (lastX != firstX) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int midPoint = displayMetrics.widthPixels / 2;

                    if (ev.getX() < midPoint)
                        hideSettingView();
                    else
                        showSettingView();

                    return true;
                }
                break;
        }

        //Close settings area if any click detected beyond menu area
        if (ev.getX() > DeepFreezeUtils.dpToPixel(this, (DeepFreezeUtils.isTabletDevice(getApplicationContext()) ? 360 : 240) )) {
            hideSettingView();
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    //Intent methods
    public void onComputersClicked(View view) {
        // Alert counts are refreshed before navigating. On ManageComputerHome itself, no activity
        // starts; it is told whether the site changed, the flag is cleared and the panel closes.
        MainService.updateAlertsCount(getApplicationContext());
        mSlider.updateSelected(ManageComputerHome.class);

        // Exact class comparison, so a subclass of the target still starts a new activity.
        if (getClass() != ManageComputerHome.class) {
            Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), R.anim.load_activity, 0).toBundle();
            Intent intent = new Intent(getApplicationContext(), ManageComputerHome.class);
            intent.putExtra("SiteExpanded", bSiteExpanded);
            ActivityCompat.startActivity(this, intent, bundle);
        }
        else {
            ((ManageComputerHome)this).siteChanged(bSiteChanged);
            bSiteChanged = false;
            hideSettingView();
        }
    }

    public void onScanQRCodeClicked(View view) {
        mSlider.updateSelected(QRCScannerActivity.class);

        // Same pattern as onComputersClicked: start the screen with the current expanded state, or
        // just close the panel if already on it.
        if (getClass() != QRCScannerActivity.class) {
            Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), R.anim.load_activity, 0).toBundle();
            Intent intent = new Intent(getApplicationContext(), QRCScannerActivity.class);
            intent.putExtra("SiteExpanded", bSiteExpanded);
            ActivityCompat.startActivity(this, intent, bundle);
        }
        else
            hideSettingView();
    }

    public void onAlertsClicked(View view) {
        mSlider.updateSelected(AlertsActivity.class);

        if (getClass() != AlertsActivity.class) {
            Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), R.anim.load_activity, 0).toBundle();
            Intent intent = new Intent(getApplicationContext(), AlertsActivity.class);
            intent.putExtra("SiteExpanded", bSiteExpanded);
            ActivityCompat.startActivity(this, intent, bundle);
        }
        else
            hideSettingView();
    }

    public void onPreferencesClicked(View view) {
        mSlider.updateSelected(PreferencesActivity.class);

        if (getClass() != PreferencesActivity.class) {
            Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), R.anim.load_activity, 0).toBundle();
            Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
            intent.putExtra("SiteExpanded", bSiteExpanded);
            ActivityCompat.startActivity(this, intent, bundle);
        }
        else
            hideSettingView();
    }

    public void onFeedbackClicked(View view) {
        // The forum opens only when the feedback configuration initialises.
        if (FeedbackConfigManager.init(getApplicationContext()))
            UserVoice.launchForum(this);
    }

    //Other methods
    public void showSettingView() {
        mShowSettingView = true;
        // The expanded state is read from a stored preference each time the panel opens, then the
        // list is redrawn from preferences without a fetch.
        setSiteExpanded(SecurityMgr.needSiteExpand(this));
        mSlider.showSettingView();
        updateSiteList(false);
    }

    public void hideSettingView() {
        mShowSettingView = false;
        mSlider.hideSettingView();
    }

    public void updateNotificationCount() {
        mSlider.updateNotificationCount();
    }

    public boolean settingViewIsVisble() {
        return mShowSettingView;
    }

    public void setSiteExpanded(boolean bSiteExpand) {
        bSiteExpanded = bSiteExpand;
    }

    public boolean siteExpanded() {
        return bSiteExpanded;
    }

    /**
     * Uses the first SettingsFragment in the fragment manager, either starting a server fetch or
     * only redrawing from preferences; with no such fragment nothing happens.
     */
    protected void updateSiteList(boolean bFetchLatetSiteList) {
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof SettingsFragment) {
                if (bFetchLatetSiteList)
                    ((SettingsFragment)fragment).getNewSiteList();
                else
                    ((SettingsFragment)fragment).reloadSites();
                break;
            }
        }
    }

    //Implement methods to set current site on activity start from intent
    //Do this for each activity that needs to respond to notifications
    public boolean setCurrentSiteFromIntent() {
        // NotifMeantFor is split on '|' and its second field is matched exactly, case included,
        // against stored site names; the first match becomes selected. Example: "x|Lab" selects
        // the stored site named Lab. Returns false if the extra is absent, has fewer than two
        // fields or matches no site.
        if (getIntent() != null && getIntent().hasExtra("NotifMeantFor")) {
            String notifMeantFor = getIntent().getStringExtra("NotifMeantFor");
            if (!TextUtils.isEmpty(notifMeantFor)) {
                String[] siteInfoArray = notifMeantFor.split("\\|");
                if (siteInfoArray.length >= 2) {
                    String siteName = siteInfoArray[1];
                    ArrayList<SiteInfo> sites = SecurityMgr.getFromPrefsSiteInfos(getApplicationContext());

                    if (sites != null) {
                        for(SiteInfo site : sites){
                            if (site.getSiteName().equals(siteName)) {
                                SecurityMgr.saveToPrefs(getApplicationContext(), SecurityMgr.PREFS_SELECTED_SITE_KEY, site.getSiteID());
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }
}
