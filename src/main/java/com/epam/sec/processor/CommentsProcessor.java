/*
 * Downloads new comments for one conference and batch-stores them as CommentEntity rows.
 * syncComments reads the newest stored comment date and the auth token, builds an incremental
 * request from them, and runs it through the executor service under this processor's key. It
 * returns how many comments came back. The base class handles the response with CommentEntity and
 * the content provider support given to the constructor, and onProcessingFinish then notifies the
 * CommentEntity URI so observers re-query.
 */
package com.epam.sec.processor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import by.istin.android.xcore.ContextHolder;
import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.processor.impl.AbstractGsonBatchProcessor;
import by.istin.android.xcore.provider.IDBContentProviderSupport;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.service.AbstractExecutorService;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.Settings;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.CommentEntity;

import java.io.Serializable;

public class CommentsProcessor extends AbstractGsonBatchProcessor<CommentsProcessor.CommentsResponse> {

    /**
     * Key that syncComments passes to the executor service so this processor handles the reply.
     */
    public static final String APP_SERVICE_KEY = "core:comments:processor";

    public CommentsProcessor(IDBContentProviderSupport contentProviderSupport) {
        super(CommentEntity.class, CommentsResponse.class, contentProviderSupport);
    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }

    @Override
    protected void onStartProcessing(DataSourceRequest dataSourceRequest, IDBConnection dbConnection) {
        super.onStartProcessing(dataSourceRequest, dbConnection);
    }

    @Override
    protected void onProcessingFinish(DataSourceRequest dataSourceRequest, CommentsResponse commentsResponse, IDBConnection dbConnection) {
        super.onProcessingFinish(dataSourceRequest, commentsResponse, dbConnection);
        ContentResolver contentResolver = ContextHolder.getInstance().getContext().getContentResolver();
        contentResolver.notifyChange(ModelContract.getUri(CommentEntity.class), null);
    }

    public static class CommentsResponse extends AbstractResponse implements Serializable {

        /**
         * Comment rows as key-value sets; their count is what syncComments returns.
         */
        public ContentValues[] comments;

    }


    /**
     * Throws before any query or network call when no auth token is present. Otherwise returns the
     * number of comments in the server's reply.
     */
    public static long syncComments() throws Exception {
        Context context = ContextHolder.getInstance().getContext();

        final String token = AuthHelper.getAuthToken();
        if (StringUtil.isEmpty(token)) {
            throw new Exception("Application is not authorized");
        }

        // Stays 0 when the query gives no cursor or no rows, so the request then asks from=0.
        Long maxId = 0l;
        // Selects the largest stored date as a single aliased column, so only comments after it
        // need to be fetched.
        Cursor cursor = context.getContentResolver().query(ModelContract.getUri(CommentEntity.class),
                new String[] {"MAX(date) AS date"}, null, null, null);
        if (cursor!= null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            maxId = cursor.getLong(cursor.getColumnIndex("date"));
        }
        // Closed before the network call, so the cursor is not held open while the request runs.
        if (cursor != null) {
            cursor.close();
        }
        // Example: token abc and newest date 1700 append
        // comments.json?token=abc&conferenceid=winter2014&from=1700 to the server base URL.
        String url = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/comments.json?" +
                "token=" + token + "&conferenceid=winter2014&from=" + maxId;
        DataSourceRequest request = new DataSourceRequest(url);
        // Not cacheable and forced to update, so each sync goes to the server instead of reusing a
        // stored reply.
        request.setCacheable(false);
        request.setForceUpdateData(true);
        // Uses the processor registered under APP_SERVICE_KEY and the data source registered as
        // xcore:httpdatasource, and casts the processed result back to CommentsResponse.
        CommentsResponse commentsResponse = (CommentsResponse) AbstractExecutorService.execute(
                context, false, APP_SERVICE_KEY, "xcore:httpdatasource", request, null);
        return commentsResponse.comments.length;
    }
}
