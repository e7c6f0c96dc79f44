/*
 * Sends pending favourite and like changes of events to the server during a sync. It reads rows
 * with a non-zero dirty bit mask and sends at most one change per row in each run, with favourite
 * taking priority over like. Each change goes out by running the matching processor synchronously
 * over the HTTP data source. When a request succeeds its bit is cleared and an update operation
 * carrying the new mask is collected. Rows whose request failed produce no operation and stay
 * dirty, and the collected operations are returned.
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
import com.epam.sec.model.EventEntity;
import com.epam.sec.util.Service;

import java.util.ArrayList;

public class EventEntitySyncHandler implements EntitySyncHandler {

    private static final String TAG = EventEntitySyncHandler.class.getSimpleName();

    @Override
    public ArrayList<ContentProviderOperation> onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult, Context ctx) {
        Log.d(TAG, "onPerformSync");
        Cursor cursor = null;
        try {
            // Reads only the id, the two flags and the mask, and dirty <> 0 selects every row with
            // any pending bit.
            cursor = provider.query(ModelContract.getUri(EventEntity.class), new String[] {"_id", "favoured_by_current_user", "liked_by_current_user", "dirty"}, "dirty" + " <> ?",
                                    new String[] {"0"}, null);
        } catch (RemoteException e) {
            Log.e(TAG, "failed to query events for sync", e);
            // Returning null before the cursor is used matches what CommentEntitySyncHandler does
            // on a failed query.
            return null;
        }
        Log.d(TAG, "dirty rows = " + cursor.getCount());
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(cursor.getCount());
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // The original mask is kept so that an operation is built only when a request
            // succeeded and so changed the mask.
            int originalDirtyValue = CursorUtils.getInt("dirty", cursor);
            int dirtyValue = originalDirtyValue;
            long id = CursorUtils.getLong("_id", cursor);
            Log.d(TAG, "onPerformSync: id = " + id + "; dirty = " + dirtyValue);
            ContentProviderOperation.Builder builder = getContentProviderOperationBuilder(id);
            String accessToken = AuthHelper.getAuthToken();
            // bit 1: favourite status changed, bit 2: like status changed
            if ((dirtyValue & EventEntity.DIRTY_FAVORITE) == EventEntity.DIRTY_FAVORITE) {
                // The current flag value is sent rather than a toggle, so the server receives the
                // latest local state even after several changes.
                boolean favoured = CursorUtils.getBoolean("favoured_by_current_user", cursor);
                DataSourceRequest dataSourceRequest = buildFavoriteEventDataSourceRequest(id, accessToken, favoured);
                dirtyValue = syncFavoriteStatusToServer(ctx, dirtyValue, dataSourceRequest);
            } else if ((dirtyValue & EventEntity.DIRTY_LIKE) == EventEntity.DIRTY_LIKE) {
                boolean liked = CursorUtils.getBoolean("liked_by_current_user", cursor);
                DataSourceRequest dataSourceRequest = buildLikeEventDataSourceRequest(id, accessToken, liked);
                dirtyValue = syncLikeStatusToServer(ctx, dirtyValue, dataSourceRequest);
            }
            // An unchanged mask means the request failed or no handled bit was set, so the row
            // gets no write and stays dirty.
            if (dirtyValue != originalDirtyValue) {
                Log.d(TAG, "onPerformSync: dirty modified " + " id = " + id + "; dirty = " + dirtyValue + "; original = " + originalDirtyValue);
                // Writes the reduced mask, so any bit still set keeps the row pending.
                builder.withValue("dirty", dirtyValue);
                operations.add(builder.build());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return operations;
    }

    private int syncFavoriteStatusToServer(Context ctx, int dirty, DataSourceRequest dataSourceRequest) {
        try {
            AbstractExecutorService.execute(ctx, false, "event:favorite:change:processor", "xcore:httpdatasource", dataSourceRequest, null);
            // Cleared only after execute returns without throwing; on an exception the bit stays
            // set and the change is tried again on the next sync.
            dirty &= ~EventEntity.DIRTY_FAVORITE;
        } catch (Exception e) {
            Log.e(TAG, "error while syncing favorite events", e);
        }
        return dirty;
    }

    private int syncLikeStatusToServer(Context ctx, int dirty, DataSourceRequest dataSourceRequest) {
        try {
            AbstractExecutorService.execute(ctx, false, "core:processor:like", "xcore:httpdatasource", dataSourceRequest, null);
            // Same rule as for the favourite bit: the like bit is cleared only after a successful
            // request.
            dirty &= ~EventEntity.DIRTY_LIKE;
        } catch (Exception e) {
            Log.e(TAG, "error while syncing favorite events", e);
        }
        return dirty;
    }

    private DataSourceRequest buildFavoriteEventDataSourceRequest(Long id, String accessToken, boolean favoured) {
        // Example: id 5 with favoured true gives
        // B/bin/epamsec/favorite.json?token=T&eventid=5&action=favorite&_httptype=POST, where the
        // token is appended without encoding.
        String url = new StringBuilder(Settings.ServerPreference.getServerBaseUrl())
                .append("/bin/epamsec/favorite.json")
                .append("?").append("token").append("=").append(accessToken)
                .append("&").append("eventid").append("=").append(id)
                .append("&").append("action").append("=").append(favoured ? "favorite" : "unfavorite")
                .append("&").append("_httptype").append("=").append(Service.Type.POST.name())
                .toString();
        DataSourceRequest dataSourceRequest = new DataSourceRequest(url);
        // Not cacheable, because each call reports a change of state rather than fetching data.
        dataSourceRequest.setCacheable(false);
        return dataSourceRequest;
    }

    private DataSourceRequest buildLikeEventDataSourceRequest(Long id, String accessToken, boolean liked) {
        // Same shape as the favourite URL, but on vote.json with action like or unlike.
        String url = new StringBuilder(Settings.ServerPreference.getServerBaseUrl())
                .append("/bin/epamsec/vote.json")
                .append("?").append("token").append("=").append(accessToken)
                .append("&").append("eventid").append("=").append(id)
                .append("&").append("action").append("=").append(liked ? "like" : "unlike")
                .append("&").append("_httptype").append("=").append(Service.Type.POST.name())
                .toString();
        DataSourceRequest dataSourceRequest = new DataSourceRequest(url);
        dataSourceRequest.setCacheable(false);
        return dataSourceRequest;
    }

    private ContentProviderOperation.Builder getContentProviderOperationBuilder(long id) {
        return ContentProviderOperation.newUpdate(ModelContract.getUri(EventEntity.class))
                .withValue("_id", id);
    }

}
