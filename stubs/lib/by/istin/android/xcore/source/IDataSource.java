// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.source;

import java.io.IOException;
import java.io.InputStream;

import by.istin.android.xcore.XCoreHelper;

/**
 * Loads the body of a request; registered as an app service.
 */
public interface IDataSource extends XCoreHelper.IAppServiceKey {
    InputStream getSource(DataSourceRequest request) throws IOException;
}
