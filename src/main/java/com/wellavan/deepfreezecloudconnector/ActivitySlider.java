/*
 * Slides an activity's whole content sideways to reveal a menu panel placed behind it. The
 * constructor inserts a FrameLayout at index 0 of the content's parent, so the panel is drawn
 * beneath the content. Moving the content's left margin, or its padding below API 11, exposes the
 * panel. setMenuFragment fills the panel, and onResume then sizes it and runs updateSelected.
 * updateSelected highlights the current screen and caches the badge views that
 * updateNotificationCount writes to. slide follows a drag within 0 to mMenuWidth, and slideTo
 * animates to a fixed open or closed position.
 */
package com.wellavan.deepfreezecloudconnector;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

/**
 * Helper class to implement the PanelMenu slider feature.
 * 
 * To use it, put {@linkplain ActivitySlider#onResume()} into your onResume
 * method.
 */
public class ActivitySlider {

    private final FragmentActivity activity;
    private final View content;
    private final FrameLayout menuContainer;
    /**
     * The slide limit in pixels: 360dp on tablets and 240dp otherwise.
     */
    private final int mMenuWidth;

    /**
     * Found and cached by updateSelected. updateNotificationCount uses them directly, so
     * updateSelected must run first.
     */
    private TextView vNotifIcon;
    private View vNotifCountBg;

    public ActivitySlider(FragmentActivity activity) {
        this.activity = activity;
        mMenuWidth = DeepFreezeUtils.dpToPixel(activity,
                DeepFreezeUtils.isTabletDevice(activity) ? 360 : 240);
        // The view one level above android.R.id.content. Its layout params are later cast to
        // FrameLayout.LayoutParams, so its parent must be a FrameLayout.
        content = (View) activity.findViewById(android.R.id.content).getParent();
        final ViewGroup parent = (ViewGroup) content.getParent();

        menuContainer = new FrameLayout(activity);
        menuContainer.setId(R.id.flMenuContainer);

        // Index 0 places the panel beneath the content, so it is exposed as the content shifts
        // right.
        parent.addView(menuContainer, 0);
        // Stays invisible until a slide or showSettingView makes it visible, so it never shows
        // through while the content is closed.
        menuContainer.setVisibility(View.INVISIBLE);
    }

    public void onResume() {

        // The panel width is applied only here, so the host must call onResume.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                mMenuWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        menuContainer.setLayoutParams(params);

        updateSelected(activity.getClass());

    }

    /**
     * Compares exact classes, so a subclass of a listed screen gets no highlight. The menu
     * fragment's rows must already be inside the container, or the lookups return null.
     */
    public void updateSelected(Class<?> klass) {
        final int selected = activity.getResources().getColor(
                R.color.color_setting_selected);
        final int unselected = activity.getResources().getColor(
                R.color.color_setting_unselected);

        menuContainer.findViewById(R.id.tvComputers).setBackgroundColor(
                klass == ManageComputerHome.class ? selected : unselected);
        menuContainer.findViewById(R.id.layoutScanQRCode).setBackgroundColor(klass == QRCScannerActivity.class ? selected : unselected);        
        menuContainer.findViewById(R.id.layoutAlerts).setBackgroundColor(
                klass == AlertsActivity.class ? selected : unselected);
        menuContainer.findViewById(R.id.layoutPreferences).setBackgroundColor(
                klass == PreferencesActivity.class ? selected : unselected);
        
        vNotifCountBg  =  menuContainer.findViewById(R.id.lNotification);
        vNotifIcon  =  (TextView) menuContainer.findViewById(R.id.tNotification);
        updateNotificationCount();
        
    }

    public void setMenuFragment(Fragment fragment) {
        FragmentTransaction transaction = activity.getSupportFragmentManager()
                .beginTransaction();
        // The tag is the key reloadSites uses to find this fragment again.
        transaction.replace(R.id.flMenuContainer, fragment, SettingsFragment.TAG);
        transaction.commit();
    }


    
    public void updateNotificationCount() {
        String alertCount;
        SiteInfo currentSiteInfo = SecurityMgr.getFromPrefsSiteInfo( activity );
    
        // With no stored site, the badge is left as it was.
        if (currentSiteInfo != null) {
            alertCount = SecurityMgr.getAlertCount(activity, currentSiteInfo.getSiteID());
            // A null count hides the badge background, and setText then shows empty text.
            vNotifCountBg.setVisibility(alertCount == null ? View.GONE : View.VISIBLE);
            vNotifIcon.setText(alertCount);
        }
    }

    public void showSettingView() {
        menuContainer.setVisibility(View.VISIBLE);
        // The panel is made visible before the content moves so it is never uncovered while
        // invisible.
        slideTo(mMenuWidth, 0);

    }

    public void hideSettingView() {
        // The panel is hidden once the closing animation ends, in onAnimationEnd.
        slideTo(0, 0);
    }

    /**
     * Adds the drag offset to the current position and clamps the result to 0 to mMenuWidth.
     * Example with width 240: at 200, an offset of +60 lands at 240. At 30, a negative drag of -50
     * lands at 0. A positive drag that still ends at or below 0 is ignored.
     */
    public void slide(float xoffset, boolean negative) {
        menuContainer.setVisibility(View.VISIBLE);
        if (!negative) {

            final int x = (int) (getActivityPositionX() + xoffset);
            if (x > 0) {
                setActivityPosition(x > mMenuWidth ? mMenuWidth : x,
                        getActivityPositionY());
            }
        } else {
            final int x = (int) (getActivityPositionX() + xoffset);
            if (x < mMenuWidth) {
                setActivityPosition(x < 0 ? 0 : x, getActivityPositionY());
            }
        }

    }

    private void slideTo(final int x, final int y) {
        final int currentX = getActivityPositionX();
        final int currentY = getActivityPositionY();

        // The content jumps to the target first. The animation then starts displaced by the old
        // distance and eases to zero, so the move looks continuous. Example: opening from 0 to 240
        // starts at -240, which appears to be the old spot.
        setActivityPosition(x, y);

        final TranslateAnimation anim = new TranslateAnimation(
                currentX - x, 0, currentY
                        - y, 0);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The panel is hidden only after a full close, not after opening.
                if (x == 0) {
                    menuContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
        content.startAnimation(anim);
    }

    public void setActivityPosition(int x, int y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content
                    .getLayoutParams();
            // Equal negative right and bottom margins shift the content without changing its size.
            params.setMargins(x, y, -x, -y);
            content.setLayoutParams(params);
        } else {
            // Padding shifts the children inside the content rather than the content view itself.
            content.setPadding(x, y, -x, -y);
        }
    }

    public int getActivityPositionX() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content
                    .getLayoutParams();
            return params.leftMargin;
        } else {
            return content.getPaddingLeft();
        }
    }

    public int getActivityPositionY() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content
                    .getLayoutParams();
            return params.topMargin;
        } else {
            return content.getPaddingTop();
        }
    }

    public void reloadSites() {
        // The lookup goes through the fragment tag set in setMenuFragment, so nothing happens
        // until that fragment is attached.
        if (activity != null) {
            Fragment fragment = activity.getSupportFragmentManager()
                    .findFragmentByTag(SettingsFragment.TAG);
            if (fragment != null && fragment instanceof SettingsFragment)
                ((SettingsFragment) fragment).reloadSites();
        }
    }
}
