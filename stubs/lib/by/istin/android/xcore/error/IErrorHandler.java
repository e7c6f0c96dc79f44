// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.error;

import android.support.v4.app.FragmentActivity;

import by.istin.android.xcore.XCoreHelper;
import by.istin.android.xcore.fragment.IDataSourceHelper;
import by.istin.android.xcore.source.DataSourceRequest;

/**
 * Registered under "xcore:errorhandler"; every argument but the exception may be null.
 */
public interface IErrorHandler extends XCoreHelper.IAppServiceKey {
    void onError(FragmentActivity activity, IDataSourceHelper dataSourceHelper, DataSourceRequest request, Exception exception);
}
