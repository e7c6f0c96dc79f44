package com.epam.sec.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import by.istin.android.xcore.provider.ModelContract;

import com.epam.sec.authenticator.AuthHelper;

/**
 * Writes the values into the entity's table (update or insert by the entity's id), then asks for
 * a manual sync so the sync handlers send rows marked dirty.
 */
public class UpdateEntityAsyncTask extends AsyncTask<Void, Void, Void> {

    private final Class<?> mEntityClass;
    private final ContentValues mValues;
    private final Context mContext;

    public UpdateEntityAsyncTask(Class<?> entityClass, ContentValues values, Context context) {
        mEntityClass = entityClass;
        mValues = values;
        // Uses the application context so the background task holds no activity.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // This runs off the main thread because the provider write can block.
        mContext.getContentResolver().insert(ModelContract.getUri(mEntityClass), mValues);
        Bundle extras = new Bundle();
        // A manual sync runs now, even when automatic sync is off and backoff is in effect.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(AuthHelper.getAccount(), ModelContract.getAuthority(mContext), extras);
        return null;
    }
}
