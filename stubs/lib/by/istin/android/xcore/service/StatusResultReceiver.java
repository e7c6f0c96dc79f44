// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Request status callbacks, posted in process to the receiver's handler (the bundle is never
 * parcelled); the result is under "xcore:result_key".
 */
public abstract class StatusResultReceiver extends ResultReceiver {

    static final int ADD_TO_QUEUE = 0, START = 1, DONE = 2, CACHED = 3, ERROR = 4;

    static final String RESULT_KEY = "xcore:result_key", ERROR_KEY = "xcore:error";

    private final Handler mHandler;

    public StatusResultReceiver(Handler handler) {
        super(handler);
        mHandler = handler;
    }

    /**
     * Unlike ResultReceiver.send, which calls onReceiveResult directly on the calling thread when
     * the handler is null, this post always goes through the handler, so it needs a non-null one.
     */
    void post(final int resultCode, final Bundle resultData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onReceiveResult(resultCode, resultData);
            }
        });
    }

    public void onAddToQueue(Bundle resultData) {
    }

    public abstract void onStart(Bundle resultData);

    public abstract void onDone(Bundle resultData);

    public abstract void onError(Exception exception);

    protected void onCached(Bundle resultData) {
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == ADD_TO_QUEUE) {
            onAddToQueue(resultData);
        } else if (resultCode == START) {
            onStart(resultData);
        } else if (resultCode == DONE) {
            onDone(resultData);
        } else if (resultCode == CACHED) {
            onCached(resultData);
        } else {
            onError((Exception) resultData.getSerializable(ERROR_KEY));
        }
    }
}
