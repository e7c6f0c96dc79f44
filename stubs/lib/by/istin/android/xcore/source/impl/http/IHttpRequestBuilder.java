// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.source.impl.http;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Builds the HTTP request for a method name (GET, PUT, POST, DELETE) and a complete URL.
 */
public interface IHttpRequestBuilder {
    HttpUriRequest build(String method, String url);
}
