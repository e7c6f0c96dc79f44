// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.source;

import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.annotations.dbString;

/**
 * Bookkeeping table: one row per executed request URL with the time it was loaded.
 */
public class SyncDataSourceRequestEntity {

    @dbLong
    public static final String ID = "_id";

    @dbString
    public static final String URI = "uri";

    @dbLong
    public static final String LAST_UPDATE = "last_update";
}
