/*
 * Changes an event's favourite flag off the UI thread and then asks for a sync, after reporting
 * the change to analytics. The change is written to the local event table together with a dirty
 * bitmask that marks the favourite change. A manual sync is then requested for the signed-in
 * account, so the change can be pushed to the server.
 */
package com.epam.sec.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import by.istin.android.xcore.provider.ModelContract;

import com.epam.sec.analytics.Analytics;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.EventEntity;

import java.util.HashMap;
import java.util.Map;

public class ChangeEventFavoriteStatusAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ChangeEventFavoriteStatusAsyncTask.class.getSimpleName();
    /**
     * Dirty bits the row already carries; they are kept and the favourite bit is added on top.
     */
    private final int dirty;
    private final long id;
    private final boolean checked;
    private final Context ctx;

    ChangeEventFavoriteStatusAsyncTask(long id, int dirty, boolean checked, Context ctx) {
        super();
        this.id = id;
        this.dirty = dirty;
        this.checked = checked;
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work, so the analytics event is sent even if
        // the write fails.
        trackFavoriteChange(checked, id);
    }

    protected void trackFavoriteChange(boolean checked, Long id) {
        final Map<String, String> eventProps = new HashMap<String, String>();
        eventProps.put("event_id", String.valueOf(id));

        if (checked) {
            eventProps.put("state", "favorite");
        } else {
            eventProps.put("state", "unfavorite");
        }

        Analytics.track("Favorited event");
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "ChangeEventFavoriteStatusAsyncTask:doInBackground: id = " + id);

        //update the database
        ContentValues cv = new ContentValues(3);
        cv.put("_id", id);
        cv.put("favoured_by_current_user", checked);
        // The bitwise OR keeps any dirty bits already set and adds DIRTY_FAVORITE; if that bit is
        // already present the value is unchanged.
        cv.put("dirty", dirty | EventEntity.DIRTY_FAVORITE);

        final ContentResolver contentResolver = ctx.getContentResolver();
        // The row is written through the event content URI, keyed by the event's _id.
        contentResolver.insert(ModelContract.getUri(EventEntity.class), cv);

        Bundle extras = new Bundle();
        // SYNC_EXTRAS_MANUAL marks the sync as user-requested, so the framework runs it without
        // waiting for automatic sync scheduling.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        ContentResolver.requestSync(AuthHelper.getAccount(), ModelContract.getAuthority(ctx), extras);
        return null;
    }
}
