/*
 * Pushes locally changed presenter like states to the server during a sync and returns the local
 * updates that record which changes were sent. onPerformSync reads every presenter row whose dirty
 * column is not 0. For each row with the DIRTY_LIKE bit set, it builds a POST vote request with
 * buildLikePresenterDataSourceRequest and runs it in syncLikeStatusToServer. That method returns a
 * mask that is ANDed into the row's dirty flags. Only rows whose flags changed yield an update
 * operation, and SyncAdapter applies the returned list in its batch.
 */
package com.epam.sec.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.service.AbstractExecutorService;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.CursorUtils;

import com.epam.sec.Settings;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.util.Service;

import java.util.ArrayList;

public class PresenterEntitySyncHandler implements EntitySyncHandler {

    private static final String TAG = PresenterEntitySyncHandler.class.getSimpleName();

    @Override
    public ArrayList<ContentProviderOperation> onPerformSync(Account account, Bundle extras, String authority,
                                                             ContentProviderClient provider, SyncResult syncResult,
                                                             Context ctx) {

        Log.d(TAG, "onPerformSync");

        Cursor c = null;

        try {
            c = provider.query(ModelContract.getUri(PresenterEntity.class),
                    new String[] { "_id", "account_id",
                            "liked_by_current_user", "dirty" },
                    "dirty <> ?", new String[] { "0" }, null);
        } catch (RemoteException e) {
            Log.e(TAG, "failed to query presenters for sync", e);
            // A failed query returns null instead of an empty list; SyncAdapter skips null
            // results, so no presenter updates come from this handler in that pass.
            return null;
        }
        Log.d(TAG, "dirty rows = " + c.getCount());
        // Sized by the dirty row count because each row yields at most one operation.
        ArrayList<ContentProviderOperation> result = new ArrayList<ContentProviderOperation>(c.getCount());
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // The original value is kept so the check after the request can tell whether any bit
            // was actually cleared.
            final int originalDirtyValue = CursorUtils.getInt("dirty", c);
            int dirty = originalDirtyValue;
            long id = CursorUtils.getLong("_id", c);
            String accountId = CursorUtils.getString("account_id", c);
            Log.d(TAG, "onPerformSync: id = " + id + "; dirty = " + dirty);

            ContentProviderOperation.Builder builder = getContentProviderOperationBuilder(id);

            // The token is fetched again for every row and embedded in that row's request URL.
            String accessToken = AuthHelper.getAuthToken();

            // sync like status to server
            if ((dirty & PresenterEntity.DIRTY_LIKE) == PresenterEntity.DIRTY_LIKE) {
                boolean liked = CursorUtils.getBoolean("liked_by_current_user", c);

                DataSourceRequest dataSourceRequest = buildLikePresenterDataSourceRequest(accountId, accessToken, liked);
                // On success the mask is ~DIRTY_LIKE, so the AND clears only the like bit and
                // keeps any other dirty bits; on failure the mask is dirty itself and the AND
                // changes nothing. For example, a row whose dirty equals DIRTY_LIKE becomes 0
                // after a successful request.
                int dirtyFlags = syncLikeStatusToServer(ctx, dataSourceRequest, dirty);
                dirty = dirty & dirtyFlags;
            }

            // Rows whose request failed produce no operation, so they still match the dirty query
            // and are sent again on the next sync.
            if (dirty != originalDirtyValue) {
                Log.d(TAG, "onPerformSync: dirty modified " + " id = " + id + "; dirty = " + dirty
                        + "; original = " + originalDirtyValue);
                // The operation carries the row's _id as a value together with the reduced dirty
                // flags.
                builder.withValue("dirty", dirty);
                result.add(builder.build());
            }


        }
        if (c != null) {
            c.close();
        }

        return result;
    }

    /**
     * Runs the request through the like processor and the HTTP data source and turns the outcome
     * into an AND mask: ~DIRTY_LIKE when execute returns normally, or the unchanged dirty value
     * when it throws, which makes the caller's AND a no-op.
     */
    private int syncLikeStatusToServer(Context ctx, DataSourceRequest dataSourceRequest, int dirty) {
        try {
            AbstractExecutorService.execute(ctx, false, "core:processor:like", "xcore:httpdatasource", dataSourceRequest, null);
            // mask that clears the like bit
            dirty = ~PresenterEntity.DIRTY_LIKE;
        } catch (Exception e) {
            Log.e(TAG, "error while syncing favorite events", e);
        }
        return dirty;
    }

    /**
     * The URL is built from the configured server base with the auth token, the presenter's
     * account id and like or unlike (taken from the local flag) as query parameters; _httptype
     * asks for POST, and the request is marked not cacheable.
     */
    private DataSourceRequest buildLikePresenterDataSourceRequest(String accountId, String accessToken, boolean liked) {
        String url = new StringBuilder()
                .append(Settings.ServerPreference.getServerBaseUrl())
                .append("/bin/epamsec/presenter.vote.json")
                .append("?token=").append(accessToken)
                .append("&presenter=").append(accountId)
                .append("&action=").append(liked ? "like" : "unlike")
                .append("&").append("_httptype").append("=").append(Service.Type.POST.name()).toString();

        DataSourceRequest dataSourceRequest = new DataSourceRequest(url);
        dataSourceRequest.setCacheable(false);
        return dataSourceRequest;
    }

    /**
     * Starts an update on the presenter table URI; the caller adds the dirty value only when it
     * changed.
     */
    private ContentProviderOperation.Builder getContentProviderOperationBuilder(long id) {
        return ContentProviderOperation.newUpdate(ModelContract.getUri(PresenterEntity.class)).withValue("_id",
                id);
    }

}
