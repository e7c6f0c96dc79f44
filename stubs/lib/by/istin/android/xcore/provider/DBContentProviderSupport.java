// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.db.impl.DBHelper;

/**
 * Provider operations on the shared database for the given entities; every change notifies the
 * entity URI (without query).
 */
public class DBContentProviderSupport implements IDBContentProviderSupport {

    private final Context mContext;

    private final Class<?>[] mEntities;

    public DBContentProviderSupport(Context context, Class<?>[] entities) {
        mContext = context;
        mEntities = entities;
        for (Class<?> entity : entities) {
            DBHelper.getTableName(entity);
        }
    }

    @Override
    public DBHelper getDbHelper() {
        DBHelper helper = DBHelper.get(mContext);
        helper.ensureTables(mEntities);
        return helper;
    }

    private static Uri entityUri(Uri uri) {
        return uri.buildUpon().clearQuery().fragment(null).build();
    }

    private static Class<?> entityClass(Uri uri) {
        Class<?> clazz = DBHelper.getEntityClass(uri.getPathSegments().get(0));
        if (clazz == null) {
            throw new IllegalArgumentException("unknown entity uri " + uri);
        }
        return clazz;
    }

    private void notifyChange(Uri uri) {
        mContext.getContentResolver().notifyChange(entityUri(uri), null, false);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DBHelper helper = getDbHelper();
        String sql = uri.getQueryParameter(ModelContract.SQL_PARAM);
        Cursor cursor;
        if (sql != null) {
            cursor = helper.getWritableDatabase().rawQuery(sql, selectionArgs);
        } else {
            Class<?> clazz = entityClass(uri);
            helper.ensureTable(clazz);
            cursor = helper.getWritableDatabase().query(DBHelper.getTableName(clazz), projection, selection, selectionArgs, null, null, sortOrder);
        }
        cursor.setNotificationUri(mContext.getContentResolver(), entityUri(uri));
        return cursor;
    }

    public Uri insert(Uri uri, ContentValues values) {
        DBHelper helper = getDbHelper();
        long id = helper.updateOrInsert(null, helper.getConnection(), entityClass(uri), values);
        notifyChange(uri);
        return ContentUris.withAppendedId(entityUri(uri), id);
    }

    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (values == null) {
            return 0;
        }
        DBHelper helper = getDbHelper();
        Class<?> clazz = entityClass(uri);
        IDBConnection connection = helper.getConnection();
        SQLiteDatabase db = connection.getDatabase();
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                helper.updateOrInsert(null, connection, clazz, row);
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        DBHelper helper = getDbHelper();
        Class<?> clazz = entityClass(uri);
        int count;
        if (selection == null && values.containsKey("_id")) {
            helper.updateOrInsert(null, helper.getConnection(), clazz, values);
            count = 1;
        } else {
            helper.ensureTable(clazz);
            count = helper.getWritableDatabase().update(DBHelper.getTableName(clazz), values, selection, selectionArgs);
        }
        notifyChange(uri);
        return count;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DBHelper helper = getDbHelper();
        Class<?> clazz = entityClass(uri);
        helper.ensureTable(clazz);
        int count = helper.getWritableDatabase().delete(DBHelper.getTableName(clazz), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }
}
