/*
 * Shows the conference agenda as one swipeable tab per room, each tab holding a RoomEventsFragment
 * for that room. Once attached with an auth token, the fragment asks the base class to load the
 * events feed, plus a joined presenters request, then queries the local location table for rooms.
 * onLoadFinished turns the cursor into the mRooms array that SectionsPagerAdapter reads for its
 * tab count, titles and pages. The adapter records live pages in pagerFragments so that a
 * page-change listener can copy the list scroll position from the current room to the rooms it is
 * scrolling towards.
 */
package com.epam.sec.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.StringUtil;

import com.astuetz.PagerSlidingTabStrip;
import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.analytics.Analytics;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.LocationEntity;
import com.epam.sec.ui.base.BaseEntityFragment;
import com.epam.sec.ui.view.CustomViewPager;
import com.epam.sec.util.UiUtils;

public class AgendaFragment extends BaseEntityFragment {

    /**
     * Bundle key for the screen the user came from; onCreate reports it to analytics.
     */
    public static final String ARG_NAV_SOURCE = "ARG_NAV_SOURCE";
    /**
     * Bound as the single selection argument, so SELECTION only matches locations of this type.
     */
    private static final String TYPE_ROOM = "room";
    /**
     * The table-qualified _id is aliased back to plain _id, which onLoadFinished and cursor-based
     * code read by name.
     */
    public static final String[] PROJECTION = new String[]{DBHelper.getTableName(LocationEntity.class) + "._id AS _id", "name"};

    // Rooms only, excluding two fixed location ids
    public static final String SELECTION = DBHelper.getTableName(LocationEntity.class) + ".type = ?"
            + " AND " + DBHelper.getTableName(LocationEntity.class) + "._id" + " <> 1388137865727"
            + " AND " + DBHelper.getTableName(LocationEntity.class) + "._id" + " <> 1380290238659";

    public static final String ORDER = "name ASC";

    /**
     * Full SELECT over the location table, built once from the projection, selection and order
     * above; the type placeholder is left unbound here and is filled in from getSelectionArgs.
     */
    public static final String SQL = SQLiteQueryBuilder.buildQueryString(false, DBHelper.getTableName(LocationEntity.class), PROJECTION, SELECTION, null, null, ORDER, null);

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private CustomViewPager mViewPager;
    /**
     * One entry per room row, in cursor order; the pager adapter reads count, titles and ids from
     * it, so it must be set before the adapter is attached.
     */
    private Room[] mRooms;
    /**
     * Page that was current when the last drag began; the scroll-sync listener uses it as the
     * source page.
     */
    private int lastCurrent;

    /**
     * Live room pages keyed by pager position; filled in instantiateItem and cleared in
     * destroyItem, so positions that are not attached have no entry.
     */
    private SparseArray<RoomEventsFragment> pagerFragments = new SparseArray<>();
    private PagerSlidingTabStrip tabs;

    private String mAccessToken = null;
    private String mUrl = null;

    /**
     * The navigation source is stored in the arguments so that it survives fragment re-creation.
     */
    public static AgendaFragment newInstance(String navigationSource) {
        final AgendaFragment fragment = new AgendaFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString(ARG_NAV_SOURCE, navigationSource);
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String navigationSource = null;
        Bundle fragmentArguments = getArguments();
        if (fragmentArguments != null) {
            // A missing or empty source is reported as "Menu" below.
            navigationSource = getArguments().getString(ARG_NAV_SOURCE);
        }
        if (!StringUtil.isEmpty(navigationSource)) {
            Analytics.track("Opened agenda", navigationSource);
        } else {
            Analytics.track("Opened agenda", "Menu");
        }
    }

    @Override
    public void setDrawerIndicator(boolean enable) {
        // Ignores the requested value and always keeps the drawer indicator enabled on this
        // screen.
        super.setDrawerIndicator(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both values are read here, before any loading starts, because getUrl and
        // createDataSourceRequest depend on them.
        mUrl = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/events.all.json";
        mAccessToken = AuthHelper.getAuthToken(activity);
    }

    @Override
    public DataSourceRequest createDataSourceRequest(String url, Boolean isForceUpdate, String uuid) {
        // Without a token only the base request is returned; with one, a presenters request is
        // joined to it under the same parent uuid and handled by the presenters processor.
        DataSourceRequest loadDataSourceRequest = super.createDataSourceRequest(url, isForceUpdate, uuid);
        if (!StringUtil.isEmpty(mAccessToken)) {
            String presentersUrl = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/presenters.json?token=" + mAccessToken + "&conferenceid=winter2014";
            DataSourceRequest request = new DataSourceRequest(presentersUrl);
            request.setCacheable(true);
            // The presenters data is cacheable and never forced, so a forced refresh of the events
            // feed does not also force the presenters download.
            request.setCacheExpiration(getResources().getInteger(R.integer.cache_exp_presenters));
            request.setForceUpdateData(false);
            request.setParentUri(uuid);
            loadDataSourceRequest.joinRequest(request, "core:presenters:processor", getDataSourceKey());
        }
        return loadDataSourceRequest;
    }

    @Override
    protected void onLoadFinished(Cursor cursor) {
        super.onLoadFinished(cursor);
        FragmentActivity activity = getActivity();
        // The load can finish after the fragment has left its activity or lost its view; both
        // cases are ignored so that nothing touches a missing pager.
        if (activity == null) {
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }
        // An empty or null cursor leaves the previous rooms and pager untouched.
        if (cursor != null && cursor.getCount() > 0) {
            // Sized from the row count and filled by cursor position, so index i is the i-th room
            // by name order.
            mRooms = new Room[cursor.getCount()];
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int position = cursor.getPosition();
                Room room = new Room();
                room.id = cursor.getLong(cursor.getColumnIndex("_id"));
                room.name = cursor.getString(cursor.getColumnIndex("name"));
                mRooms[position] = room;
                cursor.moveToNext();
            }
            if (mSectionsPagerAdapter == null) {
                mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
            }
            // The first load attaches the adapter, turns paging on and binds the tab strip; later
            // loads only tell the existing adapter that the rooms changed.
            if (mViewPager.getAdapter() == null) {
                mViewPager.setAdapter(mSectionsPagerAdapter);
                lastCurrent = mViewPager.getCurrentItem();
                mViewPager.setPagingEnabled(true);
                tabs.setViewPager(mViewPager);
            } else {
                mSectionsPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_agenda;
    }

    @Override
    public Uri getUri() {
        return ModelContract.getSQLQueryUri(SQL, ModelContract.getUri(EventEntity.class));
    }

    @Override
    public String getUrl() {
        // With no token there is no URL at all; with one, the token and conference id are added as
        // query parameters.
        return !StringUtil.isEmpty(mAccessToken) ? mUrl + "?token=" + mAccessToken + "&conferenceid=winter2014" : null;
    }

    @Override
    public long getCacheExpiration() {
        return getResources().getInteger(R.integer.cache_exp_rooms);
    }

    @Override
    public String getSelection() {
        return SELECTION;
    }

    @Override
    public String[] getSelectionArgs() {
        return new String[]{TYPE_ROOM};
    }

    @Override
    public String getOrder() {
        return ORDER;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    /**
     * Key of the processor that stores the events feed named by getUrl.
     */
    @Override
    public String getProcessorKey() {
        return "core:events:processor";
    }

    @Override
    protected String[] getColumns() {
        return null;
    }

    @Override
    protected int[] getControlIds() {
        return null;
    }

    @Override
    protected int getProgressViewId() {
        return R.id.progress;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(R.string.agenda);
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        mViewPager = (CustomViewPager) UiUtils.findById(R.id.pager, view);
        tabs = (PagerSlidingTabStrip) UiUtils.findById(R.id.tabs, view);
        // The tab strip gets its own page-change listener here, so scroll syncing runs on every
        // page change the tabs report.
        tabs.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamHTF-Light.otf"), Typeface.NORMAL);
        tabs.setOnPageChangeListener(new SyncAgendaScrollOnPageChangeListener());
    }

    /**
     * Keeps the event lists of neighbouring rooms lined up with the room the user is looking at,
     * so swiping shows the same time slot.
     */
    private class SyncAgendaScrollOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int stateScrollAction) {
            switch (stateScrollAction) {
                // When a drag starts, the current page's position is pushed to both neighbours,
                // since the drag may go either way.
                case ViewPager.SCROLL_STATE_DRAGGING:
                    lastCurrent = mViewPager.getCurrentItem();
                    final int next = lastCurrent + 1;
                    final int previous = lastCurrent - 1;
                    synchronizeScrollPosition(lastCurrent, next, previous);
                    break;
                // On settle, every page between the old and new page is synced from the old one,
                // which covers tab taps that jump several rooms.
                case ViewPager.SCROLL_STATE_SETTLING:
                    int destination = mViewPager.getCurrentItem();
                    int[] positions = calculateScrollingPositions(destination);
                    if (positions != null) {
                        synchronizeScrollPosition(lastCurrent, positions);
                        lastCurrent = destination;
                    }
                    break;
            }
        }

        /**
         * Reads the first visible row and its pixel offset from the source page and applies both
         * to each target; targets outside the page range or not attached are skipped.
         */
        protected void synchronizeScrollPosition(int source, final int... destinations) {
            final RoomEventsFragment currentPage = pagerFragments.get(source);
            int firstVisiblePosition = currentPage.getFirstVisiblePosition();
            int topOffset = currentPage.getTopOffset();
            for (final int destination : destinations) {
                if (destination >= 0 && destination < mSectionsPagerAdapter.getCount()) {
                    final RoomEventsFragment page = pagerFragments.get(destination);
                    if (page != null) {
                        page.setScrollPosition(firstVisiblePosition, topOffset);
                    }
                }
            }
        }

        /**
         * Returns null when the page did not change; otherwise it returns the positions passed
         * over, ending at the destination. Example: from 2 to 5 gives diff 3 and start 3, so [3,
         * 4, 5]; from 5 to 2 gives start 2, so [2, 3, 4].
         */
        protected int[] calculateScrollingPositions(int destination) {
            int[] positions = null;
            if (lastCurrent == destination) {
                positions = null;
            } else {
                int diff = Math.abs(destination - lastCurrent);
                positions = new int[diff];
                int positionIndex = (lastCurrent > destination ? destination : lastCurrent + 1);
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = positionIndex + i;
                }
            }
            return positions;
        }

    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public RoomEventsFragment instantiateItem(ViewGroup container, int position) {
            // The base adapter may hand back a page it already holds instead of calling getItem;
            // either way it is recorded so the scroll sync can reach it.
            RoomEventsFragment fragment = (RoomEventsFragment) super.instantiateItem(container, position);
            if (pagerFragments.get(position) == null) {
                pagerFragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public RoomEventsFragment getItem(int position) {
            Room room = mRooms[position];
            // Each page is created only from the room id; the room name is used for the tab title
            // instead.
            return RoomEventsFragment.newInstance(room.id);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps pagerFragments limited to pages that are still attached.
            pagerFragments.remove(position);
        }

        @Override
        public int getCount() {
            return mRooms.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Room room = mRooms[position];
            return room.name;
        }
    }

    /**
     * Holds one room row as read from the cursor: its location id and display name.
     */
    private static class Room {
        long id;
        String name;
    }
}
