/*
 * Lists one room's events, plus every Breaks and Keynotes and General event, from a raw SQL query
 * over events left-joined to presenters and locations and ordered by start time. onAttach gathers
 * the server URL and token that getUrl combines into the request. The list's adapter also feeds an
 * AgendaTimeView, which reads each row's start time. A scroll position can be handed in through
 * setScrollPosition and is applied once the list has rows. The getters return the live position,
 * or the pending one while there is nothing to read from.
 */
package com.epam.sec.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import by.istin.android.xcore.XCoreHelper;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.plugin.IXListFragmentPlugin;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.utils.CursorUtils;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.EventPresenterEntity;
import com.epam.sec.model.LocationEntity;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.ui.base.BaseListFragment;
import com.epam.sec.ui.view.AgendaTimeView;
import com.epam.sec.util.UiUtils;

import java.lang.reflect.Field;
import java.util.List;

public class RoomEventsFragment extends BaseListFragment {

    public static final String ARG_ROOM_ID = "ARG_ROOM_ID";

    private static final String TAG = RoomEventsFragment.class.getSimpleName();

    public static final String PRESENTERS = "PRESENTERS";

    /**
     * _id, the start and end times and dirty are qualified with the event table and aliased back
     * to plain names, so they come from the event row whatever the other joined tables hold;
     * full_name is exposed as PRESENTERS.
     */
    public static final String[] PROJECTION = new String[]{DBHelper.getTableName(EventEntity.class) + "._id AS _id",
            "name",
            "tracking_number",
            "title",
            "track",
            DBHelper.getTableName(EventEntity.class) + ".start_date_time AS start_date_time",
            DBHelper.getTableName(EventEntity.class) + ".end_date_time AS end_date_time",
            "favoured_by_current_user",
            "tags",
            "full_name AS " + PRESENTERS,
            DBHelper.getTableName(EventEntity.class) + ".dirty AS dirty"
    };

    /**
     * The one placeholder is the room id from getSelectionArgs. The two OR terms add every event
     * on the Breaks and Keynotes and General tracks whatever its room, so those appear in each
     * room's list.
     */
    public static final String SELECTION = DBHelper.getTableName(LocationEntity.class) + "._id = ?" +
            "  OR " + DBHelper.getTableName(EventEntity.class) + ".track = 'Breaks'" +
            " OR " + DBHelper.getTableName(EventEntity.class) + ".track = 'Keynotes and General'";

    public static final String ORDER_BY = DBHelper.getTableName(EventEntity.class) + ".start_date_time ASC";

    /**
     * Left joins keep events that have no presenter or no location. Grouping on the event _id
     * folds the several rows that an event with multiple presenters produces into one row. The
     * arguments are: distinct off, tables, columns, where, group by, no having, order by, no
     * limit.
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


    /**
     * Marks that no scroll position is pending; applyScrolling only acts on values above it.
     */
    public static final int INVALID_POSITION = -1;

    private Long mRoomId = null;
    private String mAccessToken = null;
    private String mUrl = null;
    private ListView agendaList;
    /**
     * firstVisiblePosition and topOffset hold a scroll position waiting to be applied, set through
     * setScrollPosition.
     */
    private int firstVisiblePosition = INVALID_POSITION;
    private int topOffset;

    public static RoomEventsFragment newInstance(long id) {
        RoomEventsFragment fragment = new RoomEventsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ROOM_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoomId = getArguments().getLong(ARG_ROOM_ID);
        // getLong returns 0 when the key is absent, so a missing room id fails here at creation.
        if (mRoomId == 0) {
            throw new IllegalStateException("ARG_ROOM_ID should contain location id");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUrl = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/events.all.json";
        // Read on each attach; an empty token later makes getUrl return null.
        mAccessToken = AuthHelper.getAuthToken(activity);
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        agendaList = (ListView) UiUtils.findById(android.R.id.list, view);
        removeOverScrollEffect();
        // createAdapter wires the agenda view only when an adapter is built. When one already
        // exists as a new view is created, the new AgendaTimeView is wired here and a pending
        // scroll is applied.
        if (getListAdapter() != null) {
            setupAgendaProvider(view, (SimpleCursorAdapter) getListAdapter());
            applyScrolling();
        }
    }

    /**
     * workaround for disabling overscroll on platform versions before ICS.
     */
    private void removeOverScrollEffect(){
        // Runs only below API 14. The glow fields are looked up on the direct superclass of the
        // list's runtime class, AbsListView for a plain ListView, and their edge and glow
        // drawables are swapped for transparent ones. Any failure, such as a missing field or a
        // null object, is caught and logged, and the list keeps its default effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Class superClass = agendaList.getClass().getSuperclass();

                Field edgeGlowTop = superClass.getDeclaredField("mEdgeGlowTop");
                edgeGlowTop.setAccessible(true);
                Object object = edgeGlowTop.get(agendaList);
                Class edgeGlowTopClass = object.getClass();

                Field edgeTopDrawable = edgeGlowTopClass.getDeclaredField("mEdge");
                edgeTopDrawable.setAccessible(true);
                edgeTopDrawable.set(object, getResources().getDrawable(android.R.color.transparent));

                Field glowTopDrawable = edgeGlowTopClass.getDeclaredField("mGlow");
                glowTopDrawable.setAccessible(true);
                glowTopDrawable.set(object, getResources().getDrawable(android.R.color.transparent));

                edgeGlowTop.set(agendaList, object);

                Field edgeGlowBottom = superClass.getDeclaredField("mEdgeGlowBottom");
                edgeGlowBottom.setAccessible(true);
                object = edgeGlowBottom.get(agendaList);
                Class edgeGlowBottomClass = object.getClass();

                Field edgeBottomDrawable = edgeGlowBottomClass.getDeclaredField("mEdge");
                edgeBottomDrawable.setAccessible(true);
                edgeBottomDrawable.set(object, getResources().getDrawable(android.R.color.transparent));

                Field glowBottomDrawable= edgeGlowBottomClass.getDeclaredField("mGlow");
                glowBottomDrawable.setAccessible(true);
                glowBottomDrawable.set(object, getResources().getDrawable(android.R.color.transparent));

                edgeGlowBottom.set(agendaList, object);
            } catch (Exception e) {
                Log.w(TAG, "failed to remove the overscroll effect", e);
            }
        }
    }

    /**
     * Scroll the list after change a fragment.
     */
    protected void applyScrolling() {
        // Applies the pending position once and then clears it. For example, setScrollPosition(12,
        // -30) puts item 12 at the top with its top edge 30 pixels above the list's top edge.
        if (firstVisiblePosition > INVALID_POSITION ) {
            agendaList.setSelectionFromTop(firstVisiblePosition, topOffset);
            firstVisiblePosition = INVALID_POSITION;
        }
    }

    @Override
    public void onListItemClick(Cursor data, View view, int position, long id) {
        // The id is the row's _id, which the projection takes from the event table.
        Fragment eventFragment = EventFragment.newInstance(id, "Agenda");
        showFragment(eventFragment);
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_room_events;
    }

    @Override
    public Uri getUri() {
        return ModelContract.getSQLQueryUri(SQL, ModelContract.getUri(EventEntity.class));
    }

    @Override
    public String getUrl() {
        // Returns null when the token is empty; otherwise it appends the token and a fixed
        // conference id as query parameters.
        return !StringUtil.isEmpty(mAccessToken) ? mUrl + "?token=" + mAccessToken + "&conferenceid=winter2014" : null;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    @Override
    public String[] getSelectionArgs() {
        return new String[]{String.valueOf(mRoomId)};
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
        // Columns, control ids and layout are left empty because createAdapter builds an
        // AgendaEventsAdapter directly.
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
    public SimpleCursorAdapter createAdapter(FragmentActivity fragmentActivity, Cursor data) {
        SimpleCursorAdapter adapter = new AgendaEventsAdapter(fragmentActivity, data);
        // Each registered list plugin gets the new adapter before it is returned; a null plugin
        // list is skipped.
        List<IXListFragmentPlugin> plugins = XCoreHelper.get(getActivity()).getListFragmentPlugins();
        if (plugins != null) {
            for (IXListFragmentPlugin plugin : plugins) {
                plugin.createAdapter(this, adapter, fragmentActivity, data);
            }
        }
        // Wires the agenda view to this adapter as soon as it exists, using the fragment's current
        // view.
        setupAgendaProvider(getView(), adapter);
        return adapter;
    }

    /**
     * Sets up agenda provider for AgendaTimeView and populates it with events.
     * @param parent parent view that contains AgendaTimeView.
     * @param adapter SimpleCursorAdapter.
     */
    protected void setupAgendaProvider(View parent, final SimpleCursorAdapter adapter) {
        AgendaTimeView timeView = (AgendaTimeView) parent.findViewById(R.id.agendaView);
        timeView.setAgendaAdapter(new AgendaTimeView.AgendaAdapter() {
            @Override
            public long getStartTime(int position) {
                // getItem moves the adapter's cursor to the position and returns it, so the start
                // time read is that row's.
                Cursor data = (Cursor)adapter.getItem(position);
                return CursorUtils.getLong("start_date_time", data);
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Checked before the base call, so it reflects the state before this load. The pending
        // scroll is then applied only for a list that had no adapter, not on later reloads.
        boolean isNewAdapter = getListView().getAdapter() == null;
        super.onLoadFinished(loader, data);
        if (isNewAdapter) {
            applyScrolling();
        }
    }

    /**
     * Get current ListView position.
     * @return first visible position.
     */
    public int getFirstVisiblePosition() {
        // With no data or no laid-out rows there is no live position, so the stored one is
        // returned, which may be INVALID_POSITION.
        return isEmptyAdapter() || agendaList.getChildCount() == 0 ? firstVisiblePosition : agendaList.getFirstVisiblePosition();
    }

    /**
     * Get ListView item top offset.
     * @return top offset for ListView item.
     */
    public int getTopOffset() {
        // The offset is the first visible child's top relative to the list; it is negative when
        // that row is partly scrolled off.
        return isEmptyAdapter() || agendaList.getChildCount() == 0 ? topOffset : agendaList.getChildAt(0).getTop();
    }

    protected boolean isEmptyAdapter() {
        return getListAdapter() == null || getListAdapter().isEmpty();
    }

    /**
     * Set position of agenda list and scroll it to needed position.
     * @param firstVisiblePosition needed first visible position.
     * @param topOffset needed top offset.
     */
    public void setScrollPosition(int firstVisiblePosition, int topOffset) {
        this.firstVisiblePosition = firstVisiblePosition;
        this.topOffset = topOffset;
        // Scrolls at once only when the list has rows and a view; otherwise the values wait for
        // onLoadFinished or onViewCreated.
        if(!isEmptyAdapter() && getView() != null) {
            applyScrolling();
        }
    }
}
