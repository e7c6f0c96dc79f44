/*
 * Supplies the event-specific settings of a like control: the provider URI and columns for event
 * rows, the server path and parameter name for a vote, the layout and processor key, and how a
 * cursor row and a local like change map to and from column values. A new instance carries only
 * the event id, given to setupInstance; reads go through extractLikeData into setLikeData, and
 * writes through fillContentValues.
 */
package com.epam.sec.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.utils.CursorUtils;

import com.epam.sec.R;
import com.epam.sec.analytics.Analytics;
import com.epam.sec.model.EventEntity;

import java.util.HashMap;
import java.util.Map;

public class LikeEventFragment extends AbstractLikesFragment {

    private static final String[] PROJECTION = {"_id", "likes_count", "liked_by_current_user", "dirty"};

    /**
     * The id is stored as a string, so 42L becomes "42" in the fragment's setup.
     */
    public static LikeEventFragment newInstance(long entityId) {
        LikeEventFragment fragment = new LikeEventFragment();
        setupInstance(String.valueOf(entityId), fragment);
        return fragment;
    }

    /**
     * Extract all the necessary data from the cursor
     *
     * @param cursor - the cursor containing the data for a single liked object
     */
    @Override
    protected void extractLikeData(Cursor cursor) {
        int dirty = CursorUtils.getInt("dirty", cursor);
        int likesCount = CursorUtils.getInt("likes_count", cursor);
        boolean likedByCurrentUser = CursorUtils.getBoolean("liked_by_current_user", cursor);
        setLikeData(likesCount, likedByCurrentUser, dirty);
    }

    @Override
    protected void fillContentValues(ContentValues cv, boolean currentState, int likesCount, int dirty) {
        // The flag is OR-ed into the existing dirty value, so every other dirty bit on the row is
        // kept and only the like flag is added: with dirty 0 the row becomes
        // EventEntity.DIRTY_LIKE, and a row already carrying that flag is left as it was.
        cv.put("liked_by_current_user", currentState);
        cv.put("likes_count", likesCount);
        // mark the event like as not yet synchronized
        cv.put("dirty", dirty | EventEntity.DIRTY_LIKE);
    }


    @Override
    public Uri getUri() {
        return ModelContract.getUri(EventEntity.class);
    }

    @Override
    protected String getEntityParamName() {
        return "eventid";
    }

    @Override
    protected String getUrlPath() {
        return "/bin/epamsec/vote.json";
    }

    @Override
    public int getViewLayout() {
        return R.layout.like_event_button;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    @Override
    public String getProcessorKey() {
        return "core:event:likecount:processor";
    }

    @Override
    public void onChangeLikeStatus(String entityId, boolean liked) {
        Map<String , String> eventProps = new HashMap<String, String>();
        eventProps.put("event_id", entityId);
        if (liked) {
            eventProps.put("state", "liked");
        } else {
            eventProps.put("state", "unliked");
        }
        Analytics.track("Liked event");
    }
}
