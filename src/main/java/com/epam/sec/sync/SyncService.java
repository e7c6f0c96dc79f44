/*
 * Gives the sync framework the binder of a single SyncAdapter, which is built lazily with its four
 * entity handlers and shared by every instance of the service.
 */
package com.epam.sec.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Arrays;

/**
 * Bound service through which the sync framework reaches the one SyncAdapter of the process.
 */
public class SyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();

    private static SyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            // The lock with the null check ensures that even overlapping creations build the
            // adapter only once.
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true, Arrays.<EntitySyncHandler>asList(
                        new CommentEntitySyncHandler(),
                        new EventEntitySyncHandler(),
                        new PresenterEntitySyncHandler(),
                        new RatingEntitySyncHandler()));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before onBind, so the adapter is set by the time this runs.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
