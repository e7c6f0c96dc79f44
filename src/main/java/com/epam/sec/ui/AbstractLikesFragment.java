/*
 * Shows a like checkbox with its count for one entity, whose id comes from the fragment arguments
 * and picks the row through "_id = ?". Subclasses give the URL path and parameter name, read the
 * like data from the cursor by calling setLikeData, and fill in the values to store. When the user
 * toggles the box, the subclass is told first. A background task then writes the row with the
 * count raised or lowered by one and asks for a manual sync.
 */
package com.epam.sec.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.ui.base.BaseEntityFragment;

public abstract class AbstractLikesFragment extends BaseEntityFragment {
    /**
     * Argument key for the entity id; setupInstance writes the same string as a literal.
     */
    public static final String ARG_ENTITY_ID = "ARG_ENTITY_ID";



    protected abstract String getUrlPath();

    protected abstract String getEntityParamName();

    protected abstract void extractLikeData(Cursor cursor);

    /**
     * Receives the count after the toggle has already been applied, not the stored one.
     */
    protected abstract void fillContentValues(ContentValues ce, boolean isLiked, int likeSum, int dirty);

    private CheckBox likes;

    private String mEntityId;

    private static final String SELECTION = "_id = ?";

    private String mAccessToken = null;

    private String mUrl = null;

    private int likeCount;

    /**
     * Meant to be called from extractLikeData, so bindView sees fresh values when it sets the
     * checkbox.
     */
    protected void setLikeData(int likeCount, boolean liked, int dirty) {
        this.likeCount = likeCount;
        this.liked = liked;
        this.dirty = dirty;
    }

    private int dirty;

    private boolean liked;

    /**
     * Only sets the arguments; onCreate throws if the id is missing.
     */
    public static AbstractLikesFragment setupInstance(String entityId, AbstractLikesFragment likesFragment) {
        Bundle args = new Bundle();
        args.putString("ARG_ENTITY_ID", entityId);
        likesFragment.setArguments(args);
        return likesFragment;
    }

    @Override
    public void bindView(Cursor cursor) {
        super.bindView(cursor);

        extractLikeData(cursor);

        likes.setOnCheckedChangeListener(null); // To avoid catching this - without a listener - as an 'input'
        likes.setChecked(liked);
        likes.setText(String.valueOf(likeCount));
        // The listener reads likeCount and dirty from the fields when the box is clicked, so it
        // uses the values from the latest bind.
        likes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                onChangeLikeStatus(mEntityId, checked);
                // Passes the application context so the task does not hold on to the activity.
                new ChangeEventLikeStatusTask(mEntityId, dirty,
                        likeCount, checked, getActivity().getApplicationContext()).execute();
            }
        });
    }

    public abstract void onChangeLikeStatus(String entityId, boolean checked);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mAccessToken = AuthHelper.getAuthToken(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        Bundle args = getArguments();
        // The fragment needs arguments that include the id, or creation fails here.
        this.mEntityId = args.getString(ARG_ENTITY_ID);
        if (mEntityId == null) {
            throw new IllegalStateException("ARG_ENTITY_ID should contain event id");
        }
    }


    @Override
    public int getViewLayout() {
        return R.layout.likes;
    }

    @Override
    public void onViewCreated(View view) {
        this.likes = (CheckBox) view.findViewById(R.id.likes);
    }

    @Override
    public String getSelection() {
        return SELECTION;
    }

    /**
     * No columns are mapped to controls; the checkbox is filled in by hand in bindView.
     */
    @Override
    protected String[] getColumns() {
        return new String[0];
    }

    @Override
    protected int[] getControlIds() {
        return new int[0];
    }

    @Override
    public String[] getSelectionArgs() {
        return new String[]{String.valueOf(mEntityId)};
    }

    @Override
    public String getUrl() {
        String url;
        if (!StringUtil.isEmpty(mAccessToken)) {
            // The URL is built the first time a token is present and reused afterward. For path
            // "/likes", parameter "eventId" and id "42" it is the base URL plus
            // "/likes?eventId=42&token=" and the token.
            if (this.mUrl == null) {
                this.mUrl = Settings.ServerPreference.getServerBaseUrl() + getUrlPath() + "?" + getEntityParamName() + "=" + getEntityParamValue()
                    +"&token=" + mAccessToken;
            }
            url = this.mUrl;
        } else {
            url = null;
        }
        return url;
    }

    protected String getEntityParamValue() {
        return mEntityId;
    }

    private class ChangeEventLikeStatusTask extends AsyncTask<Void, Void, Void> {

        private final String id;

        private final int dirty;

        private final int likeCount;

        private final boolean checked;

        private final Context ctx;

        private ChangeEventLikeStatusTask(String id, int dirty, int likeCount, boolean checked, Context ctx) {
            this.id = id;
            this.dirty = dirty;
            this.likeCount = likeCount;
            this.checked = checked;
            this.ctx = ctx;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(AbstractLikesFragment.this.getClass().getSimpleName(), "doInBackground: id = " + id);
            ContentValues cv = new ContentValues(4);
            cv.put("_id", id);
            // Checking adds one and unchecking takes one away, so 5 becomes 6 when liked and 6
            // becomes 5 when unliked.
            final int newLikeCount = checked ? likeCount + 1 : likeCount - 1;
            fillContentValues(cv, checked, newLikeCount, dirty);
            ContentResolver contentResolver = ctx.getContentResolver();
            // Writes the row through insert with its _id set, on the task's background thread.
            contentResolver.insert(getUri(), cv);
            Bundle bundle = new Bundle();
            // Marks the request as manual and asks for a sync of the model authority for the
            // signed-in account, so the change is sent to the server.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(AuthHelper.getAccount(), ModelContract.getAuthority(ctx), bundle);
            return null;
        }
    }

}
