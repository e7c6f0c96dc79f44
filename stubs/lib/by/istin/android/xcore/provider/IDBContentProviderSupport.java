// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.provider;

import by.istin.android.xcore.db.impl.DBHelper;

/**
 * Access to the provider's database; batch processors write through it.
 */
public interface IDBContentProviderSupport {

    /**
     * The shared database helper, with the tables of this support's entities created.
     */
    DBHelper getDbHelper();
}
