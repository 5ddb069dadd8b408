/*
 * Base activity that gives every screen a portrait-locked action bar with a custom title view. Its
 * home indicator is either a menu icon with an alert-count badge or a back arrow. onCreate
 * registers a local broadcast receiver for the "notifaction.arrived" action, and onDestroy
 * unregisters it. On each broadcast the icon is redrawn unless the back arrow is showing, and the
 * drawer or alert list counts are refreshed in subclasses. bBackArrowShown is the shared state
 * that keeps updateBackButton and showHomeNavigationIcon from overwriting each other. The
 * preferences menu item opens PreferencesActivity with the context stored by setActionBarTitle.
 */
package com.wellavan.deepfreezecloudconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

import java.lang.reflect.Field;

/**
 * Customize the way the action bar is displayed. Used for showing/hiding our
 * custom home and back button, update the title text.
 */
public class ActionBarBaseActivity extends AppCompatActivity {
    /**
     * Inflated in onCreate only when an action bar exists. If it is null, both setActionBarTitle
     * overloads do nothing.
     */
    private View mCustomView;
    /**
     * Stored by setActionBarTitle and used as the Intent context in onOptionsItemSelected. A title
     * must therefore be set before the preferences item is handled.
     */
    private Context _context;
    // this flag should be set to true if site is changed
    protected boolean bSiteChanged = false;
    /**
     * True while the back arrow is the home indicator. The notification receiver checks it so that
     * it does not replace the arrow with the menu icon.
     */
    boolean bBackArrowShown = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            mCustomView = getLayoutInflater().inflate(
                    R.layout.actionbar_title_layout, null);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT
                    | Gravity.CENTER_VERTICAL);

            actionBar.setCustomView(mCustomView, layoutParams);
            int options = actionBar.getDisplayOptions();
            // XOR flips the title bit relative to its current state, and the mask limits the
            // change to that bit. Example: if the title was shown, the bit is cleared and the
            // default title is hidden.
            options = options ^ ActionBar.DISPLAY_SHOW_TITLE;
            actionBar.setDisplayOptions(options, ActionBar.DISPLAY_SHOW_TITLE);
            options = options ^ ActionBar.DISPLAY_SHOW_CUSTOM;
            actionBar.setDisplayOptions(options, ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Icon and logo are set to a transparent colour resource so that only the indicator
            // and the custom title are visible.
            actionBar.setIcon(R.color.ab_logo_color_transparent);
            actionBar.setLogo(R.color.ab_logo_color_transparent);
            actionBar.show();
            
            showHomeNavigationIcon();
        }
          // The action string must match exactly what the sender broadcasts. The receiver compares
          // it ignoring case.
          IntentFilter filter = new IntentFilter("notifaction.arrived");
          // Register the local broadcast receiver
          LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mNotificationReceiver, filter);
          // Reflection clears ViewConfiguration's private sHasPermanentMenuKey, so the overflow
          // menu appears even on devices with a hardware menu key. Any reflection failure is
          // swallowed, and the platform default then stays.
          try {
              ViewConfiguration config = ViewConfiguration.get(this);
              Field menuKeyField = ViewConfiguration.class
                      .getDeclaredField("sHasPermanentMenuKey");
              if (menuKeyField != null) {
                  menuKeyField.setAccessible(true);
                  menuKeyField.setBoolean(config, false);
              }
          } catch (Exception ex) {
              // Ignore
          }
    }
   
    /**
     * Reapplies the same custom view with centre gravity instead of left. Call it after onCreate,
     * since mCustomView is created there.
     */
    protected void centerAlignTitle() {
        final ActionBar actionBar = getSupportActionBar();
        if ( null != actionBar ) {
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                    
            actionBar.setCustomView(mCustomView, layoutParams);
        }
    }
    
    /**
     * Subclasses can call this to fill in the action bars title.
     *
     * @param resourceID String resource to be displayed in the action bar.
     */
    protected void setActionBarTitle(final Context context, final int resourceID) {
        if (mCustomView != null) {
            TextView title = (TextView) mCustomView
                    .findViewById(R.id.action_bar_title);
            if (title != null) {
                title.setText(resourceID);
                _context = context;
            }
        }
    }
    /**
     * Subclasses can call this to fill in the action bars title.
     *
     * @param title Text to be displayed in the action bar.
     */
    protected void setActionBarTitle(final Context context, final String title) {
        if (mCustomView != null) {
            TextView titleView = (TextView) mCustomView
                    .findViewById(R.id.action_bar_title);
            if (titleView != null) {
                titleView.setText(title);
                _context = context;
            }
        }
    }

    /**
     * Subclasses can call this to show the pointing arrow and hide
     * the notification count on the menu icon.
     */
    protected void updateBackButton()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //set the flags so drawer woundn't update this item
            bBackArrowShown = true;
            // Setting the flag first keeps later notification broadcasts from swapping the arrow
            // back to the menu icon.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back_alpha);
        }
    }

    /**
     * Subclasses can call this to show the menu icon 
     * with the notification count.
     *
     */
    protected void showHomeNavigationIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //clear the flag so drawer can update this item
            bBackArrowShown = false;
            // The badge is drawn only when a count string exists. A null count gives the plain
            // menu icon.
            String alertCount = SecurityMgr.getAlertCount(
                    getApplicationContext(), null);
            if (alertCount != null)
                actionBar.setHomeAsUpIndicator(buildCounterDrawable(
                        alertCount, R.drawable.ic_menu_24dp));
            else
                actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
        }
    }
    

    /** BroadcastReceiver to receive broadcasts from Notification Intent Service threads */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        // Called when a new Intent is dispatched to this BroadcastReceiver
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase( "notifaction.arrived" ) ) {
                // While the back arrow is shown, the indicator stays as it is, but the counts
                // below are still refreshed.
                if (bBackArrowShown == false) {
                    showHomeNavigationIcon();
                }
                updateAlerts();
            }
        }
    };
    /**
     * Update the alerts count in the drawer,
     * and also in the alerts screen if activities matches.
     */
    private void updateAlerts()
    {
        // Only slider activities have a drawer count to refresh. The alert list reloads only for
        // the exact AlertsActivity class, not for its subclasses, because getClass is compared
        // directly.
        if (this instanceof SliderBaseActivity) {
            ((SliderBaseActivity)this).updateNotificationCount();
        //we update only if this is AlertsActivity
            if (this.getClass() == AlertsActivity.class) {
                ((AlertsActivity)this).getNewAlertList(true, null);
            }
        }
    }
    /**
     * Draw the notification count in the UI using the title image
     */
    private Drawable buildCounterDrawable(String count, int backgroundImageId) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Renders the badge layout off screen. It is measured unconstrained to find its natural
        // size, laid out at that size, and then its drawing cache is copied.
        View view = inflater.inflate(R.layout.home_notification, null);
        view.setBackgroundResource(backgroundImageId);

        TextView textView = (TextView) view
                .findViewById(R.id.tvNotification);
        textView.setText(count);
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The copy keeps the bitmap usable after the drawing cache is released on the next line.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return new BitmapDrawable(getResources(), bitmap);
    }
    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mNotificationReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Devices below API 16 get a different menu resource.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
            inflater.inflate( R.menu.action_bar_pref_menu, menu);
        else
            inflater.inflate( R.menu.action_bar_pref_menu_2, menu);
        return true;
    }
    @Override
    public boolean onSupportNavigateUp() {
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // In this base class the home indicator acts as back navigation rather than
                // opening the drawer.
                onBackPressed();
                return true;
            case R.id.menu_item_preferences_action_overflow:
            case R.id.menu_item_preferences_action_bar: {
                Intent intent = new Intent( _context, PreferencesActivity.class );
                // CLEAR_TOP brings an existing PreferencesActivity forward and finishes any
                // activities above it in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
