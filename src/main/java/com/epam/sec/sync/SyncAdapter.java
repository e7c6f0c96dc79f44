/*
 * Runs one sync pass: it first calls CommentsProcessor.syncComments and records its count as
 * inserts, then lets each registered entity sync handler push local changes and return update
 * operations. The operations from all handlers are concatenated in list order and applied as one
 * batch to the model content provider's authority. An exception thrown during the pass, outside
 * the batch step, goes to the app's error handler when one is registered and is counted as an I/O
 * error in the SyncResult. triggerRefresh asks the framework to run this pass right away.
 */
package com.epam.sec.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import by.istin.android.xcore.error.IErrorHandler;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.utils.AppUtils;

import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.processor.CommentsProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * SyncAdapter that syncs comments and runs the registered entity sync handlers,
 * applying their modifications in one batch.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = SyncAdapter.class.getSimpleName();

    /**
     * Handlers run in list order, and their operations are applied in that same order.
     */
    private final List<EntitySyncHandler> entitySyncHandlers;

    public SyncAdapter(Context context, boolean autoInitialize, List<EntitySyncHandler> entitySyncHandlers) {
        super(context, autoInitialize);
        this.entitySyncHandlers = entitySyncHandlers;
    }

    /**
     * The superclass constructor that takes allowParallelSyncs exists from API 11, hence the
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs, List<EntitySyncHandler> entitySyncHandlers) {
        super(context, autoInitialize, allowParallelSyncs);
        this.entitySyncHandlers = entitySyncHandlers;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d(TAG, "Beginning network synchronization");
        try {
            // The comment sync count is the only value written to numInserts, and it is logged
            // when the pass completes.
            syncResult.stats.numInserts = CommentsProcessor.syncComments();

            // Without extras the handlers are skipped, so only comments are synced, and the
            // completion log is not written.
            if (extras == null) {
                return;
            }

            ArrayList<ContentProviderOperation> totalModificationOperations =
                    new ArrayList<ContentProviderOperation>();
            for (EntitySyncHandler entitySyncHandler : entitySyncHandlers) {
                ArrayList<ContentProviderOperation> entitySyncOperations =
                        entitySyncHandler.onPerformSync(account, extras, authority, provider, syncResult, getContext());
                // Handlers return null when their query fails; skipping the null lets the other
                // handlers' operations still be applied.
                if (entitySyncOperations != null) {
                    Log.d(TAG, "onPerformSync: EntitySyncHandler = " + entitySyncHandler + "; size = " + entitySyncOperations.size());
                    totalModificationOperations.addAll(entitySyncOperations);
                }
            }
            // All operations go into one applyBatch call; a failure there is logged inside
            // applyModifications and is not counted in syncResult.
            applyModifications(totalModificationOperations);

        } catch (Exception e) {
            // The error handler is looked up by its registered name and may be absent; it receives
            // only the exception.
            IErrorHandler errorHandler = (IErrorHandler) AppUtils.get(getContext(), "xcore:errorhandler");
            if (errorHandler != null) {
                errorHandler.onError(null, null, null, e);
            }
            Log.e(TAG, "Synchronization error : " + e.toString());
            // An I/O error count tells the sync framework the pass failed so it can schedule a
            // retry; the early return skips the completion log.
            syncResult.stats.numIoExceptions++;
            return;
        }

        final long numberOfNewEntities = syncResult.stats.numInserts;
        Log.i(TAG, "Network synchronization complete, inserted new entities: " + numberOfNewEntities);
    }

    private static final int NOTIFICATION_ID = 1;

    /**
     * Both checked exceptions from applyBatch are logged and swallowed, so a failed batch leaves
     * the rows dirty for the next pass without failing the sync.
     */
    private void applyModifications(ArrayList<ContentProviderOperation> modificationOperations) {
        try {
            //noinspection ConstantConditions
            getContext().getContentResolver().applyBatch(ModelContract.getAuthority(getContext()), modificationOperations);
        } catch (RemoteException e) {
            Log.e(TAG, "failed to apply sync modifications", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "failed to apply sync modifications", e);
        }
    }

    /**
     * Requests a manual, expedited sync for the app account: the manual flag makes the framework
     * run it even when automatic sync is off, and the expedited flag puts it ahead of queued
     * syncs.
     */
    public static void triggerRefresh() {
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(AuthHelper.getAccount(), "com.epam.sec.ModelContentProvider", b);
    }
}
