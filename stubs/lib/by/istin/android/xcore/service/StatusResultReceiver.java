// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Request status callbacks, delivered in-process on the receiver's handler (the bundle is never
 * parcelled; the result is under "xcore:result_key").
 */
public abstract class StatusResultReceiver extends ResultReceiver {

    public static final String RESULT_KEY = "xcore:result_key";

    private final Handler mHandler;

    public StatusResultReceiver(Handler handler) {
        super(handler);
        mHandler = handler;
    }

    public void onAddToQueue(Bundle resultData) {
    }

    public abstract void onStart(Bundle resultData);

    public abstract void onDone(Bundle resultData);

    public abstract void onError(Exception exception);

    protected void onCached(Bundle resultData) {
    }

    void post(Runnable runnable) {
        if (mHandler == null) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
