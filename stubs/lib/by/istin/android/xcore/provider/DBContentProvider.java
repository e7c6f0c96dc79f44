// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;

import by.istin.android.xcore.source.DataSourceRequestEntity;
import by.istin.android.xcore.source.SyncDataSourceRequestEntity;

/**
 * Provider over the shared database: a table per class of getEntities() plus the request
 * bookkeeping tables. Does not use ContextHolder (it is created before Application.onCreate).
 */
public abstract class DBContentProvider extends ContentProvider {

    private DBContentProviderSupport mSupport;

    public abstract Class<?>[] getEntities();

    @Override
    public boolean onCreate() {
        Class<?>[] entities = getEntities();
        Class<?>[] all = Arrays.copyOf(entities, entities.length + 2);
        all[entities.length] = DataSourceRequestEntity.class;
        all[entities.length + 1] = SyncDataSourceRequestEntity.class;
        mSupport = new DBContentProviderSupport(getContext(), all);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mSupport.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return mSupport.insert(uri, values);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return mSupport.bulkInsert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mSupport.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mSupport.update(uri, values, selection, selectionArgs);
    }
}
