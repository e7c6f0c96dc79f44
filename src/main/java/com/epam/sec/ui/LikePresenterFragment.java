/*
 * Supplies the presenter-specific settings of a like control, in the same shape as the event one,
 * except that the vote request names the presenter by a separate account id rather than by the
 * entity id. Both ids travel in the fragment arguments: newInstance stores them, and onCreate
 * reads the account id back into a field that getEntityParamValue later returns.
 */
package com.epam.sec.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.utils.CursorUtils;

import com.epam.sec.analytics.Analytics;
import com.epam.sec.model.PresenterEntity;

import java.util.HashMap;
import java.util.Map;

public class LikePresenterFragment extends AbstractLikesFragment {


    public static final String ARG_PRESENTER_ACCOUNT_ID = "PRESENTER_ACCOUNT_ID";
    private static final String[] PROJECTION = {"_id", "likes_count", "liked_by_current_user", "dirty"};

    private String presenterAccountId;


    public static LikePresenterFragment newInstance(String presenterId, String presenterAccountId) {
        LikePresenterFragment fragment = new LikePresenterFragment();
        setupInstance(presenterId, fragment);
        // setupInstance must leave an arguments Bundle on the fragment, since the account id is
        // written straight into getArguments(); a null Bundle here would throw.
        fragment.getArguments().putString(ARG_PRESENTER_ACCOUNT_ID, presenterAccountId);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments rather than kept from newInstance, so the value is back after
        // the system recreates the fragment from its saved arguments.
        presenterAccountId = getArguments().getString(ARG_PRESENTER_ACCOUNT_ID);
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
        setLikeData(likesCount, likedByCurrentUser, dirty);  //update the views with the returned information
    }

    @Override
    protected String getUrlPath() {
        return "/bin/epamsec/presenter.vote.json";
    }

    @Override
    protected String getEntityParamName() {
        return "presenter";
    }

    @Override
    protected String getEntityParamValue() {
        // Null when newInstance was given a null account id, since getString then finds a null
        // value under the key.
        return presenterAccountId;
    }

    @Override
    protected void fillContentValues(ContentValues cv, boolean currentState, int likesCount, int dirty) {
        // The flag is OR-ed into the existing dirty value, so the other dirty bits are kept: a row
        // with dirty 0 gets PresenterEntity.DIRTY_LIKE, and a row that already has it stays the
        // same.
        cv.put("liked_by_current_user", currentState);
        cv.put("likes_count", likesCount);
        // mark the presenter like as not yet synchronized
        cv.put("dirty", dirty | PresenterEntity.DIRTY_LIKE);
    }

    @Override
    public Uri getUri() {
        return ModelContract.getUri(PresenterEntity.class);
    }


    @Override
    public String[] getProjection() {
        return PROJECTION;

    }

    @Override
    public String getProcessorKey() {
        return "core:presenter:likecount:processor";
    }

    @Override
    public void onChangeLikeStatus(String entityId, boolean liked) {
        Map<String, String> eventProps = new HashMap<String, String>();
        eventProps.put("element_id", entityId);
        if (liked) {
            eventProps.put("state", "liked");
        } else {
            eventProps.put("state", "unliked");
        }
        Analytics.track("Liked presenter");
    }
}
