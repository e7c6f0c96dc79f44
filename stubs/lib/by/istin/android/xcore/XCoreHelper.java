// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import by.istin.android.xcore.plugin.IXListFragmentPlugin;

/**
 * Per-application registry of app services (processors, data sources, the error handler), each
 * found by its getAppServiceKey().
 */
public class XCoreHelper {

    /**
     * Anything registered as an app service.
     */
    public interface IAppServiceKey {
        String getAppServiceKey();
    }

    private static final Map<Context, XCoreHelper> sHelpers = new WeakHashMap<Context, XCoreHelper>();

    private final Map<String, Object> mServices = new ConcurrentHashMap<String, Object>();

    public static XCoreHelper get(Context context) {
        Context app = context.getApplicationContext();
        Context key = app != null ? app : context;
        synchronized (sHelpers) {
            XCoreHelper helper = sHelpers.get(key);
            if (helper == null) {
                helper = new XCoreHelper();
                sHelpers.put(key, helper);
            }
            return helper;
        }
    }

    public void registerAppService(IAppServiceKey service) {
        mServices.put(service.getAppServiceKey(), service);
    }

    public Object getAppService(String key) {
        return mServices.get(key);
    }

    /**
     * No plugins are registered in this app.
     */
    public List<IXListFragmentPlugin> getListFragmentPlugins() {
        return Collections.emptyList();
    }
}
