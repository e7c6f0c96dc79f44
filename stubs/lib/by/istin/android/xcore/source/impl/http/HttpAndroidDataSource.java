// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.source.impl.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.source.IDataSource;

/**
 * HTTP data source, app service "xcore:httpdatasource". The method comes from the "_httptype"
 * query parameter (GET when absent), which is not sent; all other parameters go in the URL query,
 * re-encoded. A non-2xx answer is an IOException.
 */
public class HttpAndroidDataSource implements IDataSource {

    public static final String APP_SERVICE_KEY = "xcore:httpdatasource";

    public static final String TYPE_PARAM = "_httptype";

    private final IHttpRequestBuilder mRequestBuilder;

    private final IResponseStatusHandler mStatusHandler;

    public HttpAndroidDataSource() {
        this(null, null);
    }

    public HttpAndroidDataSource(IHttpRequestBuilder httpRequestBuilder, IResponseStatusHandler responseStatusHandler) {
        mRequestBuilder = httpRequestBuilder != null ? httpRequestBuilder : new IHttpRequestBuilder() {
            @Override
            public HttpUriRequest build(String method, String url) {
                if ("POST".equals(method)) {
                    return new HttpPost(url);
                } else if ("PUT".equals(method)) {
                    return new HttpPut(url);
                } else if ("DELETE".equals(method)) {
                    return new HttpDelete(url);
                }
                return new HttpGet(url);
            }
        };
        mStatusHandler = responseStatusHandler != null ? responseStatusHandler : new IResponseStatusHandler() {
            @Override
            public void statusHandle(String url, HttpResponse response) throws IOException {
                int code = response.getStatusLine().getStatusCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + response.getStatusLine().getReasonPhrase() + ": " + url);
                }
            }
        };
    }

    public HttpClient createHttpClient() {
        return new DefaultHttpClient();
    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }

    @Override
    public InputStream getSource(DataSourceRequest request) throws IOException {
        String uri = request.getUri();
        int query = uri.indexOf('?');
        StringBuilder url = new StringBuilder(query < 0 ? uri : uri.substring(0, query));
        String method = "GET";
        char separator = '?';
        for (Map.Entry<String, String> param : DataSourceRequest.getParams(uri).entrySet()) {
            if (TYPE_PARAM.equals(param.getKey())) {
                method = param.getValue().toUpperCase();
                continue;
            }
            url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        HttpClient client = createHttpClient();
        try {
            HttpResponse response = client.execute(mRequestBuilder.build(method, url.toString()));
            HttpEntity entity = response.getEntity();
            byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            mStatusHandler.statusHandle(url.toString(), response);
            return new ByteArrayInputStream(body);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
