// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The database a write runs on.
 */
public interface IDBConnection {
    SQLiteDatabase getDatabase();
}
