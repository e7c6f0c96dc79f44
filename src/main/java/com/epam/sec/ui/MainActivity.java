/*
 * Hosts the signed-in part of the app: a navigation drawer whose items swap the root fragment in a
 * shared container, an action bar whose title and Up button it manages, and the drawer's own
 * options menu shown in place of the screen's while the drawer is open. Without a stored auth
 * token, onCreate sets no layout and leaves mNavigationDrawerFragment null, which is why the
 * drawer-related methods check it. Lifecycle callbacks are passed on to Analytics and switch the
 * sync frequency.
 */
package com.epam.sec.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.analytics.Analytics;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.ui.base.NavigationHelper;
import com.epam.sec.util.TypefaceSpan;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Main entry <code>Activity</code> point after success authentication.
 * <p/>
 * While the activity is in the foreground the minimal sync frequency is used,
 * when it is paused the sync frequency specified by the user is restored.
 * <p/>
 * {@link com.epam.sec.Settings.SyncPreference}
 */
public class MainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private static String TAG = MainActivity.class.getSimpleName();

    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * The action mode currently shown, tracked through the start and finish callbacks so that
     * opening the drawer can close it.
     */
    private ActionMode actionMode;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before any setContentView, which a window feature request requires.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        String authToken = AuthHelper.getAuthToken(this);
        if (!TextUtils.isEmpty(authToken)) {
            Analytics.onCreate();
            setContentView(R.layout.activity_main);
            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        try {
            // position indexes DRAWER_MENU directly, so it must match the drawer's item order;
            // items with a null fragmentClazz do nothing here.
            NavigationDrawerFragment.DrawerMenuItem menuItem = NavigationDrawerFragment.DRAWER_MENU[position];
            if (menuItem.fragmentClazz != null) {
                // newInstance needs a public no-argument constructor; if it fails the error is
                // only logged and the current screen stays.
                Fragment fragment = menuItem.fragmentClazz.newInstance();
                fragment.setArguments(menuItem.arguments);
                NavigationHelper.placeRootElement(getSupportFragmentManager(), fragment);
            }
        } catch (InstantiationException ex) {
            Log.e(TAG, "Cannot create instance of DrawerMenuItem fragmentClazz " + ex.getMessage());
        } catch (IllegalAccessException ex) {
            Log.e(TAG, "Cannot create instance of DrawerMenuItem fragmentClazz " + ex.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Settings.SyncPreference.setSpecifiedFrequency();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Settings.SyncPreference.setMinimalFrequency();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Only the options panel is replaced, and only while the drawer is open: the open action
        // mode is finished, every other fragment's options menu is torn down, and the drawer
        // inflates its own menu into the panel; returning true makes that menu shown.
        if (featureId == Window.FEATURE_OPTIONS_PANEL && mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
            if (actionMode != null) {
                actionMode.finish();
            }
            performDestroyOptionsMenu();
            mNavigationDrawerFragment.onCreateOptionsMenu(menu, getMenuInflater());
            return true;
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    private void performDestroyOptionsMenu() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            // Null entries are skipped, and so is the drawer, because its menu is the one being
            // shown.
            if (fragment == null || fragment == mNavigationDrawerFragment) {
                continue;
            }
            fragment.onDestroyOptionsMenu();
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        actionMode = mode;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        actionMode = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The shown screen's own Up (the map's) goes first, then Up returns to the root.
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
                result = (current != null && current.onOptionsItemSelected(item)) || NavigationHelper.navigateToRoot(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void setDrawerIndicatorEnabled(boolean value) {
        // Null when onCreate skipped the layout for a missing token.
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.setDrawerIndicatorEnabled(value);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.onStop(this);
    }

    @Override
    protected void onDestroy() {
        Analytics.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With 3 entries Back pops to 2, but at 1 or 0 entries the activity finishes rather than
        // popping the last entry.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    public void setActionBarTitle(int textResId) {
        setActionBarTitle(getString(textResId));
    }

    public void setActionBarTitle(CharSequence title) {
        // The span covers the whole title, from 0 to its length, so every character is drawn with
        // the TypefaceSpan built for the named font file.
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(this, "GothamHTF-Light.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);
    }
}
