// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.source.impl.http;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Checks a response; throws when it is a failure.
 */
public interface IResponseStatusHandler {
    void statusHandle(String url, HttpResponse response) throws IOException;
}
