// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.service;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import by.istin.android.xcore.source.DataSourceRequest;

/**
 * Runs requests in process on a background thread and reports on the receiver's handler:
 * onAddToQueue, then onCached (cacheable, not forced, recorded within its expiration) or onStart
 * and onDone with the result under "xcore:result_key"; any failure goes to onError instead.
 */
public class DataSourceService {

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "xcore-data-source");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(final Context context, final DataSourceRequest request, final String processorKey,
                               final String dataSourceKey, final StatusResultReceiver receiver) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        receiver.post(new Runnable() {
            @Override
            public void run() {
                receiver.onAddToQueue(new Bundle());
            }
        });
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean cached = AbstractExecutorService.isCached(appContext, request);
                    Object result = null;
                    if (!cached) {
                        receiver.post(new Runnable() {
                            @Override
                            public void run() {
                                receiver.onStart(new Bundle());
                            }
                        });
                        result = AbstractExecutorService.load(appContext, request.isCacheable(), processorKey, dataSourceKey, request);
                    }
                    AbstractExecutorService.loadJoined(appContext, request);
                    final Bundle bundle = new Bundle();
                    if (result instanceof Serializable) {
                        bundle.putSerializable(StatusResultReceiver.RESULT_KEY, (Serializable) result);
                    }
                    receiver.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cached) {
                                receiver.onCached(bundle);
                            } else {
                                receiver.onDone(bundle);
                            }
                        }
                    });
                } catch (Throwable t) {
                    final Exception exception = t instanceof Exception ? (Exception) t : new Exception(t);
                    receiver.post(new Runnable() {
                        @Override
                        public void run() {
                            receiver.onError(exception);
                        }
                    });
                }
            }
        });
    }
}
