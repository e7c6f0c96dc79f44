// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.source.impl.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import by.istin.android.xcore.XCoreHelper;
import by.istin.android.xcore.source.DataSourceRequest;

/**
 * HTTP data source, app service "xcore:httpdatasource", using the client from createHttpClient().
 * The method comes from the "_httptype" query parameter (GET when absent), which is not sent; a
 * POST sends all other parameters as a form body, other methods keep them in the URL query,
 * re-encoded. A non-2xx answer is an IOException.
 */
public class HttpAndroidDataSource implements XCoreHelper.IAppServiceKey {

    public HttpAndroidDataSource() {
    }

    /**
     * The app passes no builder or status handler of its own, so both are unused.
     */
    public HttpAndroidDataSource(IHttpRequestBuilder httpRequestBuilder, IResponseStatusHandler responseStatusHandler) {
    }

    public HttpClient createHttpClient() {
        return new DefaultHttpClient();
    }

    @Override
    public String getAppServiceKey() {
        return "xcore:httpdatasource";
    }

    public InputStream getSource(DataSourceRequest request) throws IOException {
        String uri = request.getUri();
        StringBuilder url = new StringBuilder(uri.split("\\?")[0]);
        String method = "GET";
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> param : DataSourceRequest.getParams(uri).entrySet()) {
            if ("_httptype".equals(param.getKey())) {
                method = param.getValue();
            } else {
                form.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
        }
        HttpUriRequest httpRequest;
        if ("POST".equals(method)) {
            HttpPost post = new HttpPost(url.toString());
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            httpRequest = post;
        } else {
            for (NameValuePair param : form) {
                url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            httpRequest = "PUT".equals(method) ? new HttpPut(url.toString())
                    : "DELETE".equals(method) ? new HttpDelete(url.toString()) : new HttpGet(url.toString());
        }
        HttpClient client = createHttpClient();
        try {
            HttpResponse response = client.execute(httpRequest);
            int code = response.getStatusLine().getStatusCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
