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
 * Runs requests in process on a background thread and reports to the receiver: onAddToQueue,
 * then onCached (cacheable, not forced, recorded within its expiration) or onStart and onDone
 * with the result under "xcore:result_key"; any failure goes to onError instead. Joined requests
 * run after the main one with their own cache rules.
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

    public static void execute(Context context, final DataSourceRequest request, final String processorKey,
                               final String dataSourceKey, final StatusResultReceiver receiver) {
        final Context app = context.getApplicationContext();
        receiver.post(StatusResultReceiver.ADD_TO_QUEUE, new Bundle());
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                int status = StatusResultReceiver.CACHED;
                try {
                    if (!AbstractExecutorService.isCached(app, request)) {
                        receiver.post(StatusResultReceiver.START, new Bundle());
                        Object result = AbstractExecutorService.load(app, request.isCacheable(), processorKey, dataSourceKey, request);
                        bundle.putSerializable(StatusResultReceiver.RESULT_KEY, (Serializable) result);
                        status = StatusResultReceiver.DONE;
                    }
                    AbstractExecutorService.loadJoined(app, request);
                } catch (Exception e) {
                    bundle.putSerializable(StatusResultReceiver.ERROR_KEY, e);
                    status = StatusResultReceiver.ERROR;
                }
                receiver.post(status, bundle);
            }
        });
    }
}
