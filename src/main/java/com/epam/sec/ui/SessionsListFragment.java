/*
 * Lists every event outside the Breaks track, one row per event, ordered by start time, from a raw
 * SQL query over events joined to their presenters and locations. The presenters' names are merged
 * into one column, so each row carries all of an event's speakers. onAttach gathers the server URL
 * and auth token that getUrl combines into the request, and a tap opens the event detail.
 * SessionPickerFragment extends this class and replaces the tap handling.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.istin.android.xcore.XCoreHelper;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.plugin.IXListFragmentPlugin;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.EventPresenterEntity;
import com.epam.sec.model.LocationEntity;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.ui.base.BaseListFragment;

import java.util.List;

public class SessionsListFragment extends BaseListFragment {

    /**
     * GROUP_CONCAT joins the full names of all of an event's presenters with a comma and space, so
     * presenters A and B give "A, B"; it is null for an event with no presenter. The alias matches
     * RoomEventsFragment.PRESENTERS.
     */
    public static final String[] PROJECTION = new String[]{DBHelper.getTableName(EventEntity.class) + "._id AS _id",
            "title", "track", "tags",
            "GROUP_CONCAT(full_name, ', ')" + " AS " + RoomEventsFragment.PRESENTERS,
            "name"
    };

    /**
     * Rows whose track is NULL are also dropped, since NULL <> 'Breaks' is not true in SQL. There
     * is no placeholder, so no selection arguments are needed.
     */
    public static final String SELECTION = DBHelper.getTableName(EventEntity.class) + ".track <> 'Breaks'";

    public static final String ORDER_BY = DBHelper.getTableName(EventEntity.class) + ".start_date_time ASC";

    /**
     * Grouping on the event _id is what lets GROUP_CONCAT gather one event's presenter rows; left
     * joins keep events with no presenter or location.
     */
    public static final String SQL = SQLiteQueryBuilder.buildQueryString(false,
            DBHelper.getTableName(EventEntity.class)
                    + " LEFT OUTER JOIN "
                    + DBHelper.getTableName(EventPresenterEntity.class)
                    + " ON (" + DBHelper.getTableName(EventEntity.class) + "._id=" + DBHelper.getTableName(EventPresenterEntity.class) + ".event_id)"
                    + " LEFT OUTER JOIN "
                    + DBHelper.getTableName(PresenterEntity.class)
                    + " ON (" + DBHelper.getTableName(EventPresenterEntity.class) + ".presenterentity_id=" + DBHelper.getTableName(PresenterEntity.class) + "._id)"
                    + " LEFT OUTER JOIN "
                    + DBHelper.getTableName(LocationEntity.class)
                    + " ON (" + DBHelper.getTableName(LocationEntity.class) + "._id=" + DBHelper.getTableName(EventEntity.class) + ".location_id)",
            PROJECTION, SELECTION, DBHelper.getTableName(EventEntity.class) + "._id", null, ORDER_BY, null);

    private String mAccessToken = null;
    private String mUrl = null;

    @Override
    public SimpleCursorAdapter createAdapter(FragmentActivity fragmentActivity, Cursor data) {
        SimpleCursorAdapter adapter = new SessionsAdapter(fragmentActivity, data);
        List<IXListFragmentPlugin> plugins = XCoreHelper.get(getActivity()).getListFragmentPlugins();
        // Each plugin sees the adapter before it is returned, and a null list is skipped. Unlike
        // the room list, no agenda view is wired here.
        if (plugins != null) {
            for (IXListFragmentPlugin plugin : plugins) {
                plugin.createAdapter(this, adapter, fragmentActivity, data);
            }
        }
        return adapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUrl = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/events.all.json";
        mAccessToken = AuthHelper.getAuthToken(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the action bar title before the base class builds the view.
        setActionBarTitle(R.string.sessions);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_sessions;
    }

    @Override
    public void onListItemClick(Cursor data, View view, int position, long id) {
        Fragment eventFragment = EventFragment.newInstance(id, "Sessions");
        showFragment(eventFragment);
    }

    @Override
    public Uri getUri() {
        return ModelContract.getSQLQueryUri(SQL, ModelContract.getUri(EventEntity.class));
    }

    @Override
    public String getUrl() {
        // Null when the token is empty; otherwise the token and a fixed conference id are added as
        // query parameters.
        return !StringUtil.isEmpty(mAccessToken) ? mUrl + "?token=" + mAccessToken + "&conferenceid=winter2014" : null;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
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
        // Left empty because createAdapter builds a SessionsAdapter directly.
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
}
