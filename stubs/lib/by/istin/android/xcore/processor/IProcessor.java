// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.processor;

import android.content.Context;

import java.io.InputStream;

import by.istin.android.xcore.XCoreHelper;
import by.istin.android.xcore.source.DataSourceRequest;

/**
 * Turns a data source's body into a result; registered as an app service.
 */
public interface IProcessor<Result> extends XCoreHelper.IAppServiceKey {

    Result execute(DataSourceRequest request, InputStream inputStream) throws Exception;

    /**
     * Stores the result; run only for cacheable requests.
     */
    void cache(Context context, DataSourceRequest request, Result result) throws Exception;
}
