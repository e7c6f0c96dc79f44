// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import by.istin.android.xcore.processor.impl.AbstractGsonProcessor;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.source.DataSourceRequestEntity;
import by.istin.android.xcore.source.impl.http.HttpAndroidDataSource;
import by.istin.android.xcore.utils.AppUtils;
import by.istin.android.xcore.utils.CursorUtils;
import by.istin.android.xcore.utils.HashUtils;

/**
 * Runs a request on the calling thread: data source, processor, then (only when cacheable) the
 * processor's cache and a bookkeeping record of the URL; joined requests follow. Returns the
 * processor's result and throws on any failure.
 */
public class AbstractExecutorService {

    public static Object execute(Context context, boolean isCacheable, String processorKey, String dataSourceKey,
                                 DataSourceRequest request, Bundle extra) throws Exception {
        Object result = load(context, isCacheable, processorKey, dataSourceKey, request);
        loadJoined(context, request);
        return result;
    }

    @SuppressWarnings("unchecked")
    static Object load(Context context, boolean cacheable, String processorKey, String dataSourceKey,
                       DataSourceRequest request) throws Exception {
        AbstractGsonProcessor<Object> processor = (AbstractGsonProcessor<Object>) AppUtils.get(context, processorKey);
        Object result = processor.execute(request, ((HttpAndroidDataSource) AppUtils.get(context, dataSourceKey)).getSource(request));
        if (cacheable) {
            processor.cache(context, request, result);
            ContentValues record = new ContentValues();
            record.put(DataSourceRequestEntity.ID, HashUtils.generateId(request.getUri()));
            record.put(DataSourceRequestEntity.URI, request.getUri());
            record.put(DataSourceRequestEntity.LAST_UPDATE, System.currentTimeMillis());
            context.getContentResolver().insert(ModelContract.getUri(DataSourceRequestEntity.class), record);
        }
        return result;
    }

    /**
     * Each joined request with its own processor, data source and cache rules.
     */
    static void loadJoined(Context context, DataSourceRequest request) throws Exception {
        for (DataSourceRequest.JoinedRequest joined : request.getJoinedRequests()) {
            if (!isCached(context, joined.request)) {
                load(context, joined.request.isCacheable(), joined.processorKey, joined.dataSourceKey, joined.request);
            }
            loadJoined(context, joined.request);
        }
    }

    /**
     * True for a cacheable, not forced request whose URL was recorded within its expiration.
     */
    static boolean isCached(Context context, DataSourceRequest request) {
        if (!request.isCacheable() || request.isForceUpdateData()) {
            return false;
        }
        Cursor cursor = context.getContentResolver().query(ModelContract.getUri(DataSourceRequestEntity.class), null,
                DataSourceRequestEntity.ID + "=?", new String[] {String.valueOf(HashUtils.generateId(request.getUri()))}, null);
        try {
            return cursor.moveToFirst()
                    && System.currentTimeMillis() - CursorUtils.getLong(DataSourceRequestEntity.LAST_UPDATE, cursor) < request.getCacheExpiration();
        } finally {
            cursor.close();
        }
    }
}
