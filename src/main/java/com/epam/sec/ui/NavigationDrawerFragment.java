package com.epam.sec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.epam.sec.R;
import com.epam.sec.ui.base.NavigationHelper;

/**
 * The navigation drawer. Its rows are DRAWER_MENU in order; a row's position is passed to the
 * host's NavigationDrawerCallbacks, except Add comment, Settings and Sign out, which the drawer
 * handles itself.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The host activity must implement this; onAttach casts it.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);

        void setDrawerIndicatorEnabled(boolean enabled);
    }

    /**
     * A drawer row: its title and the root fragment it shows (null for rows the drawer handles
     * itself).
     */
    public static class DrawerMenuItem {
        public final int titleResId;
        public final Class<? extends Fragment> fragmentClazz;
        public final Bundle arguments;

        public DrawerMenuItem(int titleResId, Class<? extends Fragment> fragmentClazz, Bundle arguments) {
            this.titleResId = titleResId;
            this.fragmentClazz = fragmentClazz;
            this.arguments = arguments;
        }
    }

    /**
     * These must equal the indices of their rows in DRAWER_MENU. Reordering the array means
     * updating them.
     */
    private static final int POSITION_ADD_COMMENT = 4;
    private static final int POSITION_SETTINGS = 6;
    private static final int POSITION_SIGN_OUT = 7;

    /**
     * Array order is the row order and the position passed to the callbacks.
     */
    public static final DrawerMenuItem[] DRAWER_MENU = {
            new DrawerMenuItem(R.string.agenda, AgendaFragment.class, null),
            new DrawerMenuItem(R.string.my_favorites, MyAgendaFragment.class, null),
            new DrawerMenuItem(R.string.sessions, SessionsListFragment.class, null),
            new DrawerMenuItem(R.string.speakers, PresentersFragment.class, null),
            new DrawerMenuItem(R.string.add_comment, null, null),
            new DrawerMenuItem(R.string.feedback, FeedbackFragment.class, null),
            new DrawerMenuItem(R.string.settings, null, null),
            new DrawerMenuItem(R.string.sign_out, null, null)
    };

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks mCallbacks;

    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Position of the root screen on show. Only rows that have a fragment change it.
     */
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // selectItem checks for null, so a click after detaching reaches no activity.
        mCallbacks = null;
    }

    /**
     * On first creation the first row is selected, which places the root screen; after a
     * re-creation the fragment manager restores the screens and only the highlight is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        } else {
            // Runs before onCreateView and setUp, so the list and layout are still null.
            // onCreateView then highlights this row.
            selectItem(0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so the toggle gets the home button in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = (ListView) view.findViewById(R.id.drawer_list);
        // Titles are built in DRAWER_MENU order, so a list position is a DRAWER_MENU index.
        String[] titles = new String[DRAWER_MENU.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(DRAWER_MENU[i].titleResId);
        }
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, titles));
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Restores the highlight after a re-creation.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return view;
    }

    /**
     * @param fragmentId   id of this fragment's view inside the drawer layout
     * @param drawerLayout the layout holding the drawer
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The host calls this after the fragment is in its layout. The host must be an
        // ActionBarActivity for the cast below.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        // The home button becomes the drawer toggle.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // MainActivity swaps in the drawer's menu while it is open.
                if (isAdded()) {
                    // The drawer can report after the fragment is removed, when getActivity() is
                    // null.
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The indicator's state is synced once the layout has restored whether the drawer is open.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    public boolean isDrawerOpen() {
        // False before setUp.
        return mDrawerLayout != null && mFragmentContainerView != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Safe to call before setUp, when it does nothing.
     */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(enabled);
        }
    }

    private void selectItem(int position) {
        // Add comment and Settings leave mCurrentSelectedPosition alone, so the highlight below
        // returns to the current root screen.
        if (position == POSITION_ADD_COMMENT) {
            // Shown over the current screen, so Post and Up return to it.
            NavigationHelper.showFragment(getActivity(), CommentsEditorFragment.newInstance());
        } else if (position == POSITION_SETTINGS) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        } else if (position == POSITION_SIGN_OUT) {
            // The activity is finishing, so the highlight and the drawer are left as they are.
            signOut();
            return;
        } else {
            mCurrentSelectedPosition = position;
            if (mCallbacks != null) {
                mCallbacks.onNavigationDrawerItemSelected(position);
            }
        }
        // Null when called from onCreate, before onCreateView.
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }
        // Null before setUp.
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * LoginActivity removes the account; the new task replaces this one.
     */
    private void signOut() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra(LoginActivity.ARG_SIGN_OUT, true);
        // Clearing the task means Back cannot return to the signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle goes first, so the home button opens and closes the drawer.
        return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }
}
