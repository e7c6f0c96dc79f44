/*
 * Lists the comments of one event. A LEFT OUTER JOIN of the comment and event tables is built once
 * as raw SQL, wrapped into a content URI by ModelContract, and handed to the base fragment through
 * getUri together with the projection, selection, arguments and order getters. The event id and
 * title come from the fragment arguments and are read in onCreate, so they are set before
 * getSelectionArgs fills the query's placeholder. The add-comment button opens the comment editor
 * for the same event, and each creation records an analytics event.
 */
package com.epam.sec.ui;

import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.provider.ModelContract;

import com.epam.sec.R;
import com.epam.sec.analytics.Analytics;
import com.epam.sec.model.CommentEntity;
import com.epam.sec.model.EventEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents display of comments related with event
 */
public class EventCommentsFragment extends AbstractCommentsFragment {

    public static final String ARG_EVENT_ID = "ARG_EVENT_ID";
    public static final String ARG_EVENT_TITLE = "ARG_EVENT_TITLE";

    private static final String TAG = EventCommentsFragment.class.getSimpleName();

    /**
     * Both joined tables have an _id column, so the comment id is qualified with its table name
     * and aliased back to plain _id to keep the name unambiguous in the result.
     */
    private static final String[] PROJECTION = new String[] {
            DBHelper.getTableName(CommentEntity.class) + "._id AS _id",
            "date",
            "text",
            "user_account_id",
            "user_first_name",
            "user_last_name",
            "title",
            "tags"
    };

    /**
     * The one "?" is bound to the event id by getSelectionArgs, and BASE_SELECTION from the base
     * class is ANDed on; because this filters on the event table's _id, outer-joined rows with no
     * matching event cannot pass.
     */
    protected static final String SELECTION = DBHelper.getTableName(EventEntity.class) + "._id=? AND " + BASE_SELECTION;

    /**
     * Built once at class load with no DISTINCT, GROUP BY, HAVING or LIMIT; the placeholder stays
     * in the SQL text unbound.
     */
    private static final String SQL = SQLiteQueryBuilder.
            buildQueryString(
                    false,
                    DBHelper.getTableName(CommentEntity.class) +
                    " LEFT OUTER JOIN " +
                    DBHelper.getTableName(EventEntity.class) +
                    " ON (" + DBHelper.getTableName(CommentEntity.class) + ".evententity_id=" +
                    DBHelper.getTableName(EventEntity.class) + "._id)",
                    PROJECTION,
                    SELECTION,
                    null,
                    null,
                    ORDER_BY,
                    null
            );


    private Long mEventId;

    private String mEventTitle;

    private static EventCommentsFragment newInstance() {
        return newInstance(0, "");
    }

    public static EventCommentsFragment newInstance(long eventId, String eventTitle) {
        Bundle args = new Bundle();
        args.putLong(ARG_EVENT_ID, eventId);
        args.putString(ARG_EVENT_TITLE, eventTitle);

        EventCommentsFragment fragment = new EventCommentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing id reads as the default 0, which is then treated the same as an explicit 0 and
        // rejected.
        mEventId = args.getLong(ARG_EVENT_ID, 0);
        mEventTitle = args.getString(ARG_EVENT_TITLE);
        if (mEventId == 0) {
            throw new IllegalStateException("ARG_EVENT_ID should not be empty");
        }
        trackAnalytics(mEventId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(R.string.session_comments);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initAddCommentButton(view);
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_event_comments;
    }

    /**
     * Whatever value callers pass, the drawer indicator is switched off on this screen.
     */
    @Override
    public void setDrawerIndicator(boolean isEnabled) {
        super.setDrawerIndicator(false);
    }

    @Override
    public Uri getUri() {
        Uri uri = ModelContract.getUri(CommentEntity.class);
        // The prebuilt join SQL is carried inside the comment-entity URI, so the query depends on
        // the provider handling this SQL-query form of URI.
        return ModelContract.getSQLQueryUri(SQL, uri);
    }

    @Override
    public String getSelection() {
        return SELECTION;
    }

    @Override
    public String[] getSelectionArgs() {
        // Fills the single placeholder in SELECTION; for event 42 this yields {"42"}.
        return new String[] { String.valueOf(mEventId) };
    }

    @Override
    public String getOrder() {
        return ORDER_BY;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected String[] getAdapterColumns() {
        // Parallel to getAdapterControlIds: the column at each index is shown in the view at the
        // same index, so both arrays must keep the same length and order.
        return new String[] {
                "date",
                "text",
                "user_first_name"
        };
    }

    @Override
    protected int[] getAdapterControlIds() {
        // Maps date to comment_date, text to comment_text and user_first_name to
        // comment_user_name, matching getAdapterColumns index by index.
        return new int[] {
                R.id.comment_date,
                R.id.comment_text,
                R.id.comment_user_name
        };
    }

    @Override
    protected int getAdapterLayout() {
        return R.layout.list_item_event_comments;
    }

    private void initAddCommentButton(View view) {
        Button commentButton = (Button) view.findViewById(R.id.add_comment_button);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read when the button is clicked, so the editor receives the id
                // and title that onCreate loaded.
                showFragment(CommentsEditorFragment.newInstance(mEventId, mEventTitle));
            }
        });
    }

    /**
     * Static and given the id as a parameter, so it reads no fragment state; the screen name sent
     * is the fixed "Session Details".
     */
    private static void trackAnalytics(final long eventId) {
        final Map<String, String> eventProps = new HashMap<String, String>();
        eventProps.put("event_id", String.valueOf(eventId));
        eventProps.put("current_screen", "Session Details");
        Analytics.track("Opened eventComments", eventProps);
    }
}
