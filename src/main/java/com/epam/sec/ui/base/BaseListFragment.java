/*
 * List fragment base that turns on the options menu in onCreate and the drawer indicator once the
 * host activity exists, and forwards navigation and action bar title changes to that activity.
 */
package com.epam.sec.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import by.istin.android.xcore.fragment.XListFragment;

import com.epam.sec.ui.MainActivity;
import com.epam.sec.ui.NavigationDrawerFragment;

public abstract class BaseListFragment extends XListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    } 

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setDrawerIndicator(true);
    }

    public void setDrawerIndicator(boolean enable) {
        // The host activity must implement NavigationDrawerCallbacks, and setActionBarTitle needs
        // a MainActivity host; otherwise these casts throw ClassCastException.
        NavigationDrawerFragment.NavigationDrawerCallbacks activity = (NavigationDrawerFragment.NavigationDrawerCallbacks) getActivity();
        activity.setDrawerIndicatorEnabled(enable);
    }

    public void showFragment(Fragment fragment) {
        NavigationHelper.showFragment(getActivity(), fragment);
    }

    public void setActionBarTitle(int textResId) {
        MainActivity activity = (MainActivity) getActivity();
        activity.setActionBarTitle(textResId);
    }
}
