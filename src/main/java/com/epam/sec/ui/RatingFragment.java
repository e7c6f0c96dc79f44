/*
 * Shows an event's average rating, vote count and the user's own vote, and records a new vote when
 * the user moves the rating bar. The event id comes from the arguments. onAttach turns it into a
 * string id and a request URL, and getSelection with getSelectionArgs limit the local query to
 * that event's row. onLoadFinished copies the first row into fields, which bindView pushes into
 * the views. A user change is written through UpdateEntityAsyncTask as a row with dirty set.
 */
package com.epam.sec.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.utils.CursorUtils;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.RatingEntity;
import com.epam.sec.ui.base.BaseEntityFragment;
import com.epam.sec.util.UiUtils;
import com.epam.sec.util.UpdateEntityAsyncTask;

public class RatingFragment extends BaseEntityFragment {

    /**
     * Argument key for the event id, read as a long in onAttach, getSelectionArgs and
     * prepareFragmentUrl.
     */
    public static String ARG_EVENT_ID = "ARG_EVENT_ID";

    /**
     * The single placeholder is filled by getSelectionArgs with the event id, so the query returns
     * only that event's rating row.
     */
    private static final String SELECTION = "eventId=?";

    private static final String[] PROJECTION = new String[]{
            "_id",
            "eventId",
            "avgRating",
            "userVoice",
            "voicesCount",
            "dirty"
    };

    /**
     * Event ID for sending request.
     */
    private String eventId;

    private RatingBar userRatingBar;

    private RatingBar avgRatingBar;

    /**
     * userVoice, avgRating and voicesCount hold the last loaded values and stay zero until a
     * non-empty cursor arrives.
     */
    private int userVoice;

    private float avgRating;

    private int voicesCount;

    private TextView voicesCountTextView;

    private String url;

    private RatingBar.OnRatingBarChangeListener ratingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            // The float rating is cast down, so 3.5 stars is stored as 3; the id is the string
            // form set in onAttach.
            ContentValues cv = prepareContentValues(eventId, (int) rating);
            // Hands the vote to UpdateEntityAsyncTask for RatingEntity, built with the current
            // activity.
            new UpdateEntityAsyncTask(RatingEntity.class, cv, getActivity()).execute();
        }
    };

    public static RatingFragment newInstance(long id) {
        Bundle bundle = new Bundle(1);
        bundle.putLong(ARG_EVENT_ID, id);

        RatingFragment ratingFragment = new RatingFragment();
        ratingFragment.setArguments(bundle);
        return ratingFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userRatingBar = (RatingBar) UiUtils.findById(R.id.user_ratingbar, getActivity());
        avgRatingBar = (RatingBar) UiUtils.findById(R.id.ratingbar_average, getActivity());
        voicesCountTextView = (TextView) UiUtils.findById(R.id.rating_total_voices, getActivity());

        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as a string because prepareContentValues puts the id into the eventId column as
        // text.
        eventId = String.valueOf(getArguments().getLong(ARG_EVENT_ID));

        // Built once per attach; it is null when no auth token is available, see
        // prepareFragmentUrl.
        url = prepareFragmentUrl();
    }

    @Override
    protected void onLoadFinished(Cursor data) {
        super.onLoadFinished(data);
        // A null or empty cursor leaves the previous values in place, and only the first row is
        // used.
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            avgRating = CursorUtils.getFloat("avgRating", data);
            userVoice = CursorUtils.getInt("userVoice", data);
            voicesCount = CursorUtils.getInt("voicesCount", data);
        }
    }

    @Override
    public void bindView(Cursor data) {
        super.bindView(data);

        // The stored vote is an int, so the bar shows whole stars for it.
        userRatingBar.setRating(userVoice);
        // The listener takes only the user's changes, so restoring the stored vote does not write
        // it back as a new vote.
        userRatingBar.setOnRatingBarChangeListener(ratingBarChangeListener);
        avgRatingBar.setRating(avgRating);

        voicesCountTextView.setText(String.valueOf(voicesCount));
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_rating;
    }

    @Override
    public Uri getUri() {
        return ModelContract.getUri(RatingEntity.class);
    }

    @Override
    public String getUrl() {
        return url;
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
    public String[] getSelectionArgs() {

        return new String[]{String.valueOf(getArguments().getLong(ARG_EVENT_ID))};
    }

    @Override
    public String getProcessorKey() {
        return "core:rating:processor";
    }

    @Override
    protected String[] getColumns() {
        // No column-to-view mapping is given; bindView fills the views itself.
        return new String[0];
    }

    @Override
    protected int[] getControlIds() {
        return new int[0];
    }

    private String prepareFragmentUrl() {
        String token = AuthHelper.getAuthToken(getActivity());
        long eventID = getArguments().getLong(ARG_EVENT_ID);
        // Without a token the fragment has no URL, so getUrl returns null.
        return !StringUtil.isEmpty(token) ? prepareUrl(token, eventID) : null;
    }

    private static ContentValues prepareContentValues(String id, int rating) {
        // Three values: the event id as text, the whole-star vote, and dirty set to true.
        ContentValues cv = new ContentValues(3);

        cv.put("eventId", id);
        cv.put("userVoice", rating);
        cv.put("dirty", true);
        return cv;
    }

    private static String prepareUrl(String token, long eventID) {
        // For token abc and event 42 the result is the server base URL, then the rate path, then
        // ?token=abc&eventid=42.
        StringBuffer url = new StringBuffer(Settings.ServerPreference.getServerBaseUrl());
        url.append("/bin/epamsec/event.rate.json");
        url.append("?token=");
        url.append(token);
        url.append("&eventid=").append(eventID);
        return url.toString();
    }
}
