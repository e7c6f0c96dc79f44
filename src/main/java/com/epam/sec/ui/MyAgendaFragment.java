/*
 * Shows the user's favourite events, read locally through one joined SQL query, and lets the user
 * remove several at once. A long press starts a contextual action mode with multiple-choice
 * selection. While that mode is active, row taps update the selected count, and the delete action
 * unfavorites each checked event through an async task before closing the mode. Outside that mode,
 * a tap opens the event screen. The server request fetches every event of the conference, while
 * the local query keeps only the favourites.
 */
package com.epam.sec.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;

import by.istin.android.xcore.XCoreHelper;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.plugin.IXListFragmentPlugin;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.analytics.Analytics;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.EventPresenterEntity;
import com.epam.sec.model.LocationEntity;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.ui.base.BaseListFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

 public class MyAgendaFragment extends BaseListFragment {

    /**
     * _id appears in several joined tables, so it and other event columns are qualified with the
     * event table and aliased back to plain names such as start_date_time, which the adapter
     * reads.
     */
    public static final String[] PROJECTION = new String[] {
        DBHelper.getTableName(EventEntity.class) + "._id AS _id",
        "name",
        "title",
        DBHelper.getTableName(EventEntity.class) + ".start_date_time AS start_date_time",
        DBHelper.getTableName(EventEntity.class) + ".end_date_time AS end_date_time",
        "favoured_by_current_user",
        DBHelper.getTableName(EventEntity.class) + ".dirty AS dirty",
        "tags",
        "GROUP_CONCAT(full_name, ', ') AS PRESENTERS",
    };

    /**
     * getSelectionArgs fills this with "1", so only favourited events are selected.
     */
    public static final String SELECTION = DBHelper.getTableName(EventEntity.class)
            + ".favoured_by_current_user=?";

    public static final String ORDER_BY = DBHelper.getTableName(EventEntity.class)
            + ".start_date_time ASC";

    /**
     * Left outer joins keep events that have no presenter or location. Grouping by event _id folds
     * the presenter rows into one row per event, and GROUP_CONCAT joins their names into
     * PRESENTERS as "A, B", or null when there are none. For example, an event with two presenters
     * yields one row, not two.
     */
    public static final String SQL = SQLiteQueryBuilder.buildQueryString(
            false,
            DBHelper.getTableName(EventEntity.class)
                    + " LEFT OUTER JOIN " + DBHelper.getTableName(EventPresenterEntity.class) + " ON (" + DBHelper.getTableName(EventEntity.class) + "._id=" + DBHelper.getTableName(EventPresenterEntity.class)
                    + ".event_id)" +
                    " LEFT OUTER JOIN " + DBHelper.getTableName(PresenterEntity.class) + " ON (" + DBHelper.getTableName(EventPresenterEntity.class) + ".presenterentity_id=" + DBHelper.getTableName(PresenterEntity.class) + "._id)" +
                    " LEFT OUTER JOIN " + DBHelper.getTableName(LocationEntity.class) + " ON (" + DBHelper.getTableName(LocationEntity.class) + "._id=" + DBHelper.getTableName(EventEntity.class) + ".location_id)",
            PROJECTION,
            SELECTION,
            DBHelper.getTableName(EventEntity.class) + "._id",
            null,
            ORDER_BY,
            null);
    
    private String mAccessToken = null;
    private String mUrl = null;
    /**
     * Non-null only while selection mode is active: it is set on long press and cleared in
     * onDestroyActionMode.
     */
    private ActionMode mActionMode;
    private ListView mListView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUrl = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/events.all.json";
        mAccessToken = AuthHelper.getAuthToken(activity);
    }

    @Override
    public SimpleCursorAdapter createAdapter(FragmentActivity activity, Cursor cursor) {
        SimpleCursorAdapter adapter = new MyAgendaEventsAdapter(activity, cursor);
        // Each registered XCore list plugin can hook into the adapter before it is returned.
        List<IXListFragmentPlugin> listFragmentPlugins = XCoreHelper.get(getActivity()).getListFragmentPlugins();
        if (listFragmentPlugins != null) {
            for (IXListFragmentPlugin plugin : listFragmentPlugins) {
                plugin.createAdapter(this, adapter, activity, cursor);
            }
        }
        return adapter;
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_myagenda;
    }

    @Override
    public Uri getUri() {
        return ModelContract.getSQLQueryUri(SQL, ModelContract.getUri(EventEntity.class));
    }
    
    @Override
    public String getUrl() {
        // URL request for all events in current conference
        String requestUrl = null;
        if (!StringUtil.isEmpty(mAccessToken)) {
            // Returns null without a token. The request covers all events of the fixed conference,
            // and the local selection then narrows them to favourites.
            requestUrl = mUrl + "?token=" + mAccessToken + "&conferenceid=winter2014";
        }
        return requestUrl;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    @Override
    public String[] getSelectionArgs() {
        return new String[] { String.valueOf(1) };
    }

    @Override
    public String getSelection() {
        return SELECTION;
    }

    @Override
    public String getOrder() {
        return ORDER_BY;
    }

    @Override
    public String getProcessorKey() {
        return "core:events:processor";
    }

    @Override
    protected String[] getAdapterColumns() {
        // createAdapter builds its own adapter with its own row layout, so no column, id or layout
        // mapping is given here.
        return null;
    }

    @Override
    protected int[] getAdapterControlIds() {
        return null;
    }

    @Override
    protected int getAdapterLayout() {
        return 0;
    }
    
    @Override
    public long getCacheExpiration() {
        return getResources().getInteger(R.integer.cache_exp_events);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(R.string.my_favorites);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean result = true;
                // A long press while a mode is already active returns false, so the press is not
                // consumed.
                if (mActionMode == null) {
                    ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
                    // Multiple choice must be set first, because setItemChecked records nothing
                    // while the choice mode is none.
                    mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    mActionMode = actionBarActivity.startSupportActionMode(new ModeCallback());
                    // The title starts at one selected item: the row just pressed.
                    mActionMode.setTitle(getResources().getQuantityString(R.plurals.selected_items, 1, 1));
                    mListView.setItemChecked(position, true);
                } else {
                    result = false;
                }
                return result;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Finishing the mode runs onDestroyActionMode, which resets the list's checks, so the mode
        // does not outlive the view it edits.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onListItemClick(Cursor data, View view, int position, long id) {
        if (mActionMode == null) {
            Fragment fragment = EventFragment.newInstance(id, "Agenda");
            showFragment(fragment);
        } else {
            // In multiple choice mode the list has already toggled the tapped row. The array also
            // keeps unchecked positions with false values, so only true entries are counted. For
            // example, tapping one of three checked rows shows "2 selected", and unchecking the
            // last row ends the mode.
            SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
            int count = 0;
            if (checkedItemPositions != null) {
                for (int j = 0; j < checkedItemPositions.size(); j++) {
                    boolean isChecked = checkedItemPositions.valueAt(j);
                    if (isChecked) {
                        ++count;
                    }
                }
            }
            if (count > 0) {
                mActionMode.setTitle(getResources().getQuantityString(R.plurals.selected_items, count, count));
            } else {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        }
    }

    protected void changeEventFavoriteStatus(long id, int dirty, boolean isChecked) {
        Map<String, String> eventProps = new HashMap<String, String>();

        eventProps.put("event_id", String.valueOf(id));

        if (isChecked) {
            eventProps.put("state", "favorite");
        } else {
            eventProps.put("state", "unfavorite");
        }

        Analytics.track("Favorited event", eventProps);

        // The change is logged before the task starts. The row's dirty value passes through
        // unchanged.
        new ChangeEventFavoriteStatusAsyncTask(id, dirty, isChecked, getActivity()).execute();
    }
    
    private final class ModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.fragment_myagenda_cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu needs no refresh.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The stored checked positions are cleared first.
            SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
            if (checkedItemPositions != null) {
                for (int j = 0; j < checkedItemPositions.size(); j++) {
                    boolean isChecked = checkedItemPositions.valueAt(j);
                    if (isChecked) {
                        int position = checkedItemPositions.keyAt(j);
                        mListView.setItemChecked(position, false);
                    }
                }
            }
            // Visible rows are also reset through Checkable, so row views must implement it or the
            // cast throws.
            for (int i = 0; i < mListView.getChildCount(); i++) {
                Checkable row = (Checkable) mListView.getChildAt(i);
                row.setChecked(false);
            }
            // The field is cleared only if the mode ending is the one this fragment tracks.
            if (mode == mActionMode) {
                mActionMode = null;
            }
            // Turning choice mode off makes later taps open events again.
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
                    if (checkedItemPositions != null) {
                        for (int j = 0; j < checkedItemPositions.size(); j++) {
                            boolean isChecked = checkedItemPositions.valueAt(j);
                            if (isChecked) {
                                int position = checkedItemPositions.keyAt(j);
                                // Each checked row's cursor supplies its id and dirty flag, and
                                // every such event is set to not favoured.
                                Cursor data = (Cursor) mListView.getAdapter().getItem(position);
                                Long id = mListView.getAdapter().getItemId(position);
                                Integer dirty = data.getInt(data.getColumnIndex("dirty"));
                                changeEventFavoriteStatus(id, dirty, false);
                            }
                        }
                    }
                    mode.finish(); // Action picked, so close the CAB
                    break;
                default:
                    break;
            }
            // Returns true for every item, including the unmatched default.
            return true;
        }
    }
}
