package com.epam.sec.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.epam.sec.ui.MainActivity;
import com.epam.sec.ui.NavigationDrawerFragment;

/**
 * Base of the non-list screens: inflates getViewLayout(), enables the options menu and turns the
 * drawer indicator off (the host must implement NavigationDrawerCallbacks and, for
 * setActionBarTitle, be a MainActivity).
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Layout resource inflated in onCreateView.
     */
    public abstract int getViewLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass gets the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the container adds the view.
        View view = inflater.inflate(getViewLayout(), container, false);
        // This one-argument overload is separate from Fragment.onViewCreated(View, Bundle), which
        // the framework still calls after onCreateView returns.
        onViewCreated(view);
        return view;
    }

    /**
     * Called from onCreateView with the inflated view, before onActivityCreated.
     */
    public void onViewCreated(View view) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Off by default: only root screens show the drawer indicator, and child fragments must
        // not turn it back on over their parent.
        setDrawerIndicator(false);
    }

    public void setDrawerIndicator(boolean enable) {
        // Throws ClassCastException if the host does not implement the callbacks.
        NavigationDrawerFragment.NavigationDrawerCallbacks activity = (NavigationDrawerFragment.NavigationDrawerCallbacks) getActivity();
        activity.setDrawerIndicatorEnabled(enable);
    }

    public void showFragment(Fragment fragment) {
        NavigationHelper.showFragment(getActivity(), fragment);
    }

    public void setActionBarTitle(int textResId) {
        ((MainActivity) getActivity()).setActionBarTitle(textResId);
    }

    public void setActionBarTitle(CharSequence title) {
        ((MainActivity) getActivity()).setActionBarTitle(title);
    }
}
