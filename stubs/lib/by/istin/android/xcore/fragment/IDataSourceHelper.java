// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.fragment;

import android.content.Context;

import by.istin.android.xcore.source.DataSourceRequest;

/**
 * A screen that loads its data through DataSourceService.
 */
public interface IDataSourceHelper {

    DataSourceExecuteHelper.IDataSourceListener getDataSourceListener();

    void dataSourceExecute(Context context, DataSourceRequest dataSourceRequest);

    String getDataSourceKey();

    long getCacheExpiration();

    boolean isCacheable();
}
