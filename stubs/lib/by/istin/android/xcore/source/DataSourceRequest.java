// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.source;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A URL to load plus its cache rules, and requests joined to it (each with its own processor and
 * data source).
 */
public class DataSourceRequest {

    /**
     * A request joined to another one.
     */
    public static class JoinedRequest {

        public final DataSourceRequest request;

        public final String processorKey, dataSourceKey;

        JoinedRequest(DataSourceRequest request, String processorKey, String dataSourceKey) {
            this.request = request;
            this.processorKey = processorKey;
            this.dataSourceKey = dataSourceKey;
        }
    }

    private final String mUri;

    private boolean mCacheable = true;

    private long mCacheExpiration;

    private boolean mForceUpdateData;

    private final List<JoinedRequest> mJoined = new ArrayList<JoinedRequest>();

    public DataSourceRequest(String url) {
        mUri = url;
    }

    public String getUri() {
        return mUri;
    }

    public boolean isCacheable() {
        return mCacheable;
    }

    public void setCacheable(boolean cacheable) {
        mCacheable = cacheable;
    }

    public long getCacheExpiration() {
        return mCacheExpiration;
    }

    public void setCacheExpiration(long cacheExpiration) {
        mCacheExpiration = cacheExpiration;
    }

    public boolean isForceUpdateData() {
        return mForceUpdateData;
    }

    public void setForceUpdateData(boolean forceUpdateData) {
        mForceUpdateData = forceUpdateData;
    }

    /**
     * Nothing reads the parent back (every caller passes null).
     */
    public void setParentUri(String parentUri) {
    }

    public void joinRequest(DataSourceRequest request, String processorKey, String dataSourceKey) {
        mJoined.add(new JoinedRequest(request, processorKey, dataSourceKey));
    }

    public List<JoinedRequest> getJoinedRequests() {
        return mJoined;
    }

    /**
     * Decoded value of a query parameter of the URL, or null.
     */
    public String getParam(String name) {
        return getParams(mUri).get(name);
    }

    /**
     * Query parameters of a URL in order, decoded leniently (raw text is kept where it does not
     * decode).
     */
    public static Map<String, String> getParams(String url) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        int start = url.indexOf('?');
        for (String pair : start < 0 ? new String[0] : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() > 0) {
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return value;
        }
    }
}
