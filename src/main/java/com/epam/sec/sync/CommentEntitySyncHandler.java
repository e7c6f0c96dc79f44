/*
 * Pushes locally pending comment changes to the server during a sync. onPerformSync queries
 * comment rows whose action is above 0 and builds a request URL for each. An added comment gets a
 * POST to comment.json, and a removed one with a server id stored in date gets a GET to
 * comment.remove.json. Each URL runs synchronously through the comments update processor. A
 * returned comment id becomes an update operation that adopts that id and clears the action, while
 * a response without an id deletes the row at once. The collected update operations are returned.
 */
package com.epam.sec.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.service.AbstractExecutorService;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.CursorUtils;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.Settings;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.CommentEntity;
import com.epam.sec.processor.CommentsUpdateProcessor;
import com.epam.sec.util.Service;

import java.util.ArrayList;

public class CommentEntitySyncHandler implements EntitySyncHandler {

    private static final String TAG = CommentEntitySyncHandler.class.getSimpleName();

    /**
     * Only these columns are read: prepareActionUrl uses date, text, action and evententity_id,
     * and the local _id selects the row to update or delete.
     */
    private static final String[] DEFAULT_PROJECTION = {"_id", "date", "text", "action", "evententity_id"};

    @Override
    public ArrayList<ContentProviderOperation> onPerformSync(Account account,
                                                           Bundle extras,
                                                           String authority,
                                                           ContentProviderClient provider,
                                                           SyncResult syncResult,
                                                           Context ctx) {
        // Stays null when the query fails, so in that case the caller gets null rather than an
        // empty list.
        ArrayList<ContentProviderOperation> operations = null;
        Log.d(TAG, "onPerformSync: querying comments entities...");
        Cursor cursor = queryCommentsEntities(provider);
        if (cursor != null) {
            operations = processCommentEntities(cursor, ctx);
            // Closed here after all rows are processed, because processCommentEntities leaves the
            // cursor open.
            cursor.close();
        }
        return operations;
    }

    private static ArrayList<ContentProviderOperation> processCommentEntities(Cursor cursor, Context ctx) {
        // Sized to the row count, since each row yields at most one operation.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(cursor.getCount());
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Null results are skipped, and a row that was not updated or deleted keeps its
            // action, so the next sync's query picks it up again.
            ContentProviderOperation operation = processCurrentCommentEntity(cursor, ctx);
            if (operation != null) {
                operations.add(operation);
            }
            cursor.moveToNext();
        }
        return operations;
    }

    private static ContentProviderOperation processCurrentCommentEntity(Cursor cursor, Context ctx) {
        ContentProviderOperation operation = null;
        String url = prepareActionUrl(cursor);
        if (url != null) {
            CommentsUpdateProcessor.CommentsUpdateResponse response = processUrl(url, ctx);
            long id = CursorUtils.getLong("_id", cursor);
            if (response != null) {
                // A non-empty commentId leads to an update of the local row, and an empty one
                // deletes it.
                if (!StringUtil.isEmpty(response.commentId)) {
                    operation = createUpdateOperation(id, response.commentId);
                } else {
                    // This delete goes straight through the content resolver, so it takes effect
                    // during the sync instead of being batched with the returned operations.
                    workaroundDeleteMethod(ctx, id);
                }
            }
        }
        return operation;
    }

    private static void workaroundDeleteMethod(Context ctx, long id) {
        String[] args = {String.valueOf(id)};
        // Uses the app context's content resolver, not the sync's ContentProviderClient, and
        // selects the row by its local _id.
        ctx.getContentResolver().delete(ModelContract.getUri(CommentEntity.class), "_id=?", args);
    }

    private static CommentsUpdateProcessor.CommentsUpdateResponse processUrl(String url, Context ctx) {
        DataSourceRequest request = new DataSourceRequest(url);
        // Marked not cacheable, so each sync sends the change and the framework does not keep the
        // reply as a cached response.
        request.setCacheable(false);
        Object response = null;
        try {
            // Runs comments:update:processor over the HTTP data source and returns its processed
            // result directly; any exception is logged, and null is returned.
            response = AbstractExecutorService.execute(ctx, false, "comments:update:processor", "xcore:httpdatasource", request, null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to query comments entities", e);
        }
        // A null result makes processCurrentCommentEntity produce no operation and leave the row
        // pending.
        return (CommentsUpdateProcessor.CommentsUpdateResponse) response;
    }

    private static Cursor queryCommentsEntities(ContentProviderClient provider) {
        // Rows with action 0 have nothing pending and are excluded; the 0 is passed as a bind
        // argument to action>?.
        String type = "0";
        String[] selectionArgs = {type};
        Cursor cursor = null;
        try {
            cursor = provider.query(ModelContract.getUri(CommentEntity.class), DEFAULT_PROJECTION, "action" + ">?", selectionArgs, null);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to query comments entities", e);
        }
        return cursor;
    }

    /**
     * The row selected by its local id takes the server comment id as its _id and date, so a later
     * load of the same comment updates this row, and action is reset to 0 so it is not synced again.
     */
    private static ContentProviderOperation createUpdateOperation(long id, String commentId) {
        return ContentProviderOperation.newUpdate(ModelContract.getUri(CommentEntity.class))
                .withSelection("_id" + "=?", new String[] {String.valueOf(id)})
                .withValue("_id", commentId)
                .withValue("date", commentId)
                .withValue("action", CommentEntity.ACTION_NONE)
                .build();
    }

    private static ContentProviderOperation createDeleteOperation(long id) {
        return ContentProviderOperation.newDelete(ModelContract.getUri(CommentEntity.class))
                .withSelection("_id" + "=?", new String[] {String.valueOf(id)})
                .build();
    }

    private static String prepareActionUrl(Cursor cursor) {
        String authToken = AuthHelper.getAuthToken();
        // Once a comment has been saved, createUpdateOperation stores its server id in date, and
        // that value is sent as commentid.
        long date = CursorUtils.getLong("date", cursor);
        int action = CursorUtils.getInt("action", cursor);
        String res;
        if (action == CommentEntity.ACTION_ADD) {
            long eventId = CursorUtils.getLong("evententity_id", cursor);
            String text = CursorUtils.getString("text", cursor);
            // date is passed for an add as well, so a positive value is sent as commentid
            // alongside the event id and text.
            res = preparePostCommentUrl(authToken, date, eventId, text);
        } else if (action == CommentEntity.ACTION_REMOVE &&
                date != 0) {
            res = prepareRemoveCommentUrl(authToken, date);
        } else {
            res = null;
        }
        return res;
    }

    private static String preparePostCommentUrl(String authToken, long date, long eventId, String text) {
        // Example: with base URL B, token T, date 0, event 7 and text hi there, the result is
        // B/bin/epamsec/comment.json?token=T&_httptype=POST&eventid=7&text=hi%20there.
        StringBuffer sb = prepareBaseRequestUrl(date, "comment.json", authToken, Service.Type.POST);
        sb.append("&").append("eventid").append("=").append(eventId);
        sb.append("&").append("text").append("=").append(Uri.encode(text));
        return sb.toString();
    }

    private static String prepareRemoveCommentUrl(String authToken, long date) {
        // Example: date 42 gives
        // B/bin/epamsec/comment.remove.json?token=T&_httptype=GET&commentid=42.
        StringBuffer sb = prepareBaseRequestUrl(date, "comment.remove.json", authToken, Service.Type.GET);
        return sb.toString();
    }

    private static StringBuffer prepareBaseRequestUrl(long date, String jsonName, String authToken, Service.Type type) {
        StringBuffer sb = prepareBaseRequestUrl(jsonName, authToken, type);
        // Only a positive date is appended, so a comment with date 0 is posted without a commentid
        // parameter.
        if (date > 0) {
            sb.append("&").append("commentid").append("=").append(date);
        }
        return sb;
    }

    private static StringBuffer prepareBaseRequestUrl(String jsonName, String authToken, Service.Type type) {
        // The base URL is read from settings on every call, so a changed server preference applies
        // to the next URL built.
        StringBuffer sb = new StringBuffer(Settings.ServerPreference.getServerBaseUrl());
        sb.append("/bin/epamsec/");
        sb.append(jsonName);
        sb.append("?").append("token").append("=").append(authToken);
        sb.append('&').append("_httptype");
        // _httptype carries the Service.Type name, POST or GET, as a query parameter.
        sb.append('=').append(type.name());
        return sb;
    }


}
