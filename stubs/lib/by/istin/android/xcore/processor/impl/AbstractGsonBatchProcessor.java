// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.processor.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.lang.reflect.Field;

import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.provider.IDBContentProviderSupport;
import by.istin.android.xcore.source.DataSourceRequest;

/**
 * After parsing, writes every ContentValues / ContentValues[] field of the result as rows of the
 * entity class, in one transaction committed before onProcessingFinish. Rows are written whether
 * or not the request is cacheable; the parsed values stay in the result.
 */
public abstract class AbstractGsonBatchProcessor<Result> extends AbstractGsonProcessor<Result> {

    private final IDBContentProviderSupport mSupport;

    public AbstractGsonBatchProcessor(Class<?> clazz, Class<? extends Result> resultClass, IDBContentProviderSupport support) {
        super(clazz, resultClass);
        mSupport = support;
    }

    @Override
    public Result execute(DataSourceRequest request, InputStream inputStream) throws Exception {
        Result result = super.execute(request, inputStream);
        DBHelper helper = mSupport.getDbHelper();
        SQLiteDatabase db = helper.getDatabase();
        db.beginTransaction();
        try {
            onStartProcessing(request, helper);
            for (Field field : result.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(result);
                ContentValues[] rows = value instanceof ContentValues ? new ContentValues[] {(ContentValues) value}
                        : value instanceof ContentValues[] ? (ContentValues[]) value : new ContentValues[0];
                for (ContentValues row : rows) {
                    helper.updateOrInsert(request, getClazz(), row);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        onProcessingFinish(request, result, helper);
        return result;
    }

    protected void onStartProcessing(DataSourceRequest request, IDBConnection dbConnection) {
    }

    protected void onProcessingFinish(DataSourceRequest request, Result result, IDBConnection dbConnection) {
    }

    /**
     * Nothing more to store: execute already wrote the rows.
     */
    @Override
    public void cache(Context context, DataSourceRequest request, Result result) throws Exception {
    }
}
