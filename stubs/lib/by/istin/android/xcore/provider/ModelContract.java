// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.provider;

import android.content.Context;
import android.net.Uri;

import by.istin.android.xcore.ContextHolder;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.source.DataSourceRequest;

/**
 * Content URIs of entity tables: content://<package>.ModelContentProvider/<table>.
 */
public class ModelContract {

    /**
     * Query parameter carrying a complete SELECT (see getSQLQueryUri).
     */
    public static final String SQL_PARAM = "xcore_sql";

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".ModelContentProvider";
    }

    public static Uri getUri(Class<?> clazz) {
        return Uri.parse("content://" + getAuthority(ContextHolder.getInstance().getContext()) + "/" + DBHelper.getTableName(clazz));
    }

    /**
     * The same URI as getUri(clazz): the request is not carried.
     */
    public static Uri getUri(DataSourceRequest request, Class<?> clazz) {
        return getUri(clazz);
    }

    /**
     * The entity URI carrying a SELECT; a query on it runs that SQL with the selection arguments
     * only, and its cursor watches the entity URI.
     */
    public static Uri getSQLQueryUri(String sql, Uri uri) {
        return uri.buildUpon().appendQueryParameter(SQL_PARAM, sql).build();
    }
}
