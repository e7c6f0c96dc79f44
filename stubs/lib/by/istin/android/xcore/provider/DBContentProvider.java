// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import by.istin.android.xcore.db.impl.DBHelper;

/**
 * Provider over the shared database: a table per class of getEntities(), and of any other entity
 * whose URI it is given (the request bookkeeping tables). The table comes from the URI path; every
 * change notifies the entity URI. Does not use ContextHolder (it is created before
 * Application.onCreate).
 */
public abstract class DBContentProvider extends ContentProvider {

    private DBContentProviderSupport mSupport;

    public abstract Class<?>[] getEntities();

    @Override
    public boolean onCreate() {
        mSupport = new DBContentProviderSupport(getContext(), getEntities());
        return true;
    }

    private static Uri entityUri(Uri uri) {
        return uri.buildUpon().clearQuery().build();
    }

    private static Class<?> entityClass(Uri uri) {
        Class<?> clazz = DBHelper.getEntityClass(uri.getPathSegments().get(0));
        if (clazz == null) {
            throw new IllegalArgumentException("unknown entity uri " + uri);
        }
        return clazz;
    }

    private DBHelper helper(Uri uri) {
        DBHelper helper = mSupport.getDbHelper();
        helper.ensureTables(entityClass(uri));
        return helper;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(entityUri(uri), null, false);
    }

    /**
     * A getSQLQueryUri URI runs its SQL with the selection arguments only (projection, selection
     * and order are already in it); the cursor watches the entity URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper(uri).getDatabase();
        String sql = uri.getQueryParameter(ModelContract.SQL_PARAM);
        Cursor cursor = sql != null ? db.rawQuery(sql, selectionArgs)
                : db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), entityUri(uri));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper(uri).updateOrInsert(null, entityClass(uri), values);
        notifyChange(uri);
        return ContentUris.withAppendedId(entityUri(uri), id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        DBHelper helper = helper(uri);
        SQLiteDatabase db = helper.getDatabase();
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                helper.updateOrInsert(null, entityClass(uri), row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return values.length;
    }

    /**
     * Without a selection and with _id in the values: update-or-insert of that row. Otherwise a
     * plain SQL UPDATE.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        DBHelper helper = helper(uri);
        int count = 1;
        if (selection == null && values.containsKey("_id")) {
            helper.updateOrInsert(null, entityClass(uri), values);
        } else {
            count = helper.getDatabase().update(uri.getPathSegments().get(0), values, selection, selectionArgs);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper(uri).getDatabase().delete(uri.getPathSegments().get(0), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }
}
