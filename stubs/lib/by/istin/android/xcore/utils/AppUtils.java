// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.utils;

import android.content.Context;

import by.istin.android.xcore.XCoreHelper;

public class AppUtils {

    /**
     * The app service registered under the key, or null.
     */
    public static Object get(Context context, String appServiceKey) {
        return XCoreHelper.get(context).getAppService(appServiceKey);
    }
}
