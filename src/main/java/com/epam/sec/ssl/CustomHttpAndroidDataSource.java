/*
 * HTTP data source that subclasses HttpAndroidDataSource. Both constructors and createHttpClient
 * pass straight to the parent, so it behaves the same as the parent. The overridden
 * createHttpClient is the single place to change how its client is built.
 */
package com.epam.sec.ssl;

import by.istin.android.xcore.source.impl.http.HttpAndroidDataSource;
import by.istin.android.xcore.source.impl.http.IHttpRequestBuilder;
import by.istin.android.xcore.source.impl.http.IResponseStatusHandler;

import org.apache.http.client.HttpClient;

public class CustomHttpAndroidDataSource extends HttpAndroidDataSource {

    public static final String TAG = CustomHttpAndroidDataSource.class.getSimpleName();

    public CustomHttpAndroidDataSource() {
        super();
    }

    public CustomHttpAndroidDataSource(IHttpRequestBuilder httpRequestBuilder, IResponseStatusHandler responseStatusHandler) {
        super(httpRequestBuilder, responseStatusHandler);
    }

    @Override
    public HttpClient createHttpClient() {
        return super.createHttpClient();
    }

}
