// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.db.entity;

import android.content.ContentValues;

import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.source.DataSourceRequest;

/**
 * Entity whose _id is generated when the values carry none.
 */
public interface IGenerateID {
    long generateId(DBHelper dbHelper, IDBConnection db, DataSourceRequest dataSourceRequest, ContentValues contentValues);
}
