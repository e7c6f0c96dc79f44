// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.fragment;

import android.os.Bundle;

import by.istin.android.xcore.source.DataSourceRequest;

public class DataSourceExecuteHelper {

    /**
     * Receives the outcome of a request started by an IDataSourceHelper (on the main thread).
     */
    public interface IDataSourceListener {

        void onReceiverOnDone(Bundle resultData);

        void onReceiverOnCached(Bundle resultData);

        void onError(Exception exception, DataSourceRequest dataSourceRequest);

        void setServiceWork(boolean isWork);
    }
}
