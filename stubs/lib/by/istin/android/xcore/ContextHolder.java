// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore;

import android.content.Context;

/**
 * Holds the application context; the Application sets it in onCreate.
 */
public class ContextHolder {

    private static final ContextHolder INSTANCE = new ContextHolder();

    private volatile Context mContext;

    public static ContextHolder getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }
}
