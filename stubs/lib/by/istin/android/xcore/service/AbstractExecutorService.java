// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.io.InputStream;

import by.istin.android.xcore.XCoreHelper;
import by.istin.android.xcore.processor.IProcessor;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.source.DataSourceRequestEntity;
import by.istin.android.xcore.source.IDataSource;
import by.istin.android.xcore.utils.HashUtils;

/**
 * Runs a request on the calling thread: data source, processor, then (only when cacheable) the
 * processor's cache and a bookkeeping record of the URL. Joined requests follow with their own
 * processor, data source and cache rules.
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
        IProcessor<Object> processor = (IProcessor<Object>) service(context, processorKey);
        IDataSource dataSource = (IDataSource) service(context, dataSourceKey);
        Object result;
        InputStream inputStream = dataSource.getSource(request);
        try {
            result = processor.execute(request, inputStream);
        } finally {
            inputStream.close();
        }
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
        Cursor cursor = context.getContentResolver().query(ModelContract.getUri(DataSourceRequestEntity.class),
                new String[] {DataSourceRequestEntity.LAST_UPDATE}, DataSourceRequestEntity.ID + "=? AND " + DataSourceRequestEntity.URI + "=?",
                new String[] {String.valueOf(HashUtils.generateId(request.getUri())), request.getUri()}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && System.currentTimeMillis() - cursor.getLong(0) < request.getCacheExpiration();
        } finally {
            cursor.close();
        }
    }

    private static Object service(Context context, String key) {
        Object service = XCoreHelper.get(context).getAppService(key);
        if (service == null) {
            throw new IllegalStateException("no app service registered for " + key);
        }
        return service;
    }
}
