// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.provider;

import android.content.Context;

import by.istin.android.xcore.db.impl.DBHelper;

/**
 * The provider's database with the tables of the given entities; batch processors write through
 * it.
 */
public class DBContentProviderSupport implements IDBContentProviderSupport {

    private final Context mContext;

    private final Class<?>[] mEntities;

    public DBContentProviderSupport(Context context, Class<?>[] entities) {
        mContext = context;
        mEntities = entities;
    }

    @Override
    public DBHelper getDbHelper() {
        DBHelper helper = DBHelper.get(mContext);
        helper.ensureTables(mEntities);
        return helper;
    }
}
