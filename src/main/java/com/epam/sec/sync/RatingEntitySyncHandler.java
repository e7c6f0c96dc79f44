/*
 * Sends the user's pending event ratings to the server during a sync and returns updates that
 * store the server's totals back into the local rows. onPerformSync queries rating rows with dirty
 * above 0 and passes the cursor to processRatingEntities, which calls processCurrentRatingEntity
 * for each row. That method builds the rate URL from the row and runs it through the rating
 * processor in processUrl. A non-null RatingResponse becomes an update from createUpdateOperation.
 * Rows whose request fails get no operation and stay dirty.
 */
package com.epam.sec.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.service.AbstractExecutorService;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.CursorUtils;

import com.epam.sec.Settings;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.RatingEntity;
import com.epam.sec.processor.RatingProcessor;
import com.epam.sec.util.Service;

import java.util.ArrayList;

public class RatingEntitySyncHandler implements EntitySyncHandler {

    private static final String TAG = RatingEntitySyncHandler.class.getSimpleName();


    /**
     * Only the columns read when building the request and the update are fetched.
     */
    private static final String[] DEFAULT_PROJECTION = new String[] {
            "_id",
            "eventId",
            "userVoice",
            "dirty"
    };

    @Override
    public ArrayList<ContentProviderOperation> onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,  Context ctx) {
        ArrayList<ContentProviderOperation> result = null;
        Log.d(TAG, "onPerformSync: querying rating entities...");
        Cursor ratingCursor = queryRatingEntities(provider);

        // A null cursor from a failed query makes this handler return null, which SyncAdapter
        // skips.
        if (ratingCursor != null) {
            result = processRatingEntities(ratingCursor, ctx);
            // Closed here after every row is processed, because the helpers only read from the
            // cursor and never close it.
            ratingCursor.close();
        }

        return result;
    }

    private static ArrayList<ContentProviderOperation> processRatingEntities(Cursor ratingCursor, Context ctx) {
        // Capacity is the row count; rows without a response are left out, so the list may be
        // shorter.
        ArrayList<ContentProviderOperation> result = new ArrayList<ContentProviderOperation>(ratingCursor.getCount());
        for (ratingCursor.moveToFirst(); !ratingCursor.isAfterLast(); ratingCursor.moveToNext()) {
            ContentProviderOperation operation = processCurrentRatingEntity(ratingCursor, ctx);
            if (operation != null) {
                result.add(operation);
            }
        }
        return result;
    }

    private static ContentProviderOperation processCurrentRatingEntity(Cursor ratingCursor, Context ctx) {
        ContentProviderOperation result = null;

        String actionUrl = prepareActionUrl(ratingCursor);
        if (actionUrl != null) {
            final RatingProcessor.RatingResponse response = processUrl(actionUrl, ctx);
            long id = CursorUtils.getLong("_id", ratingCursor);
            // A null response, whether from a caught exception or a processor returning null,
            // yields no operation, so the row keeps its dirty value and is picked up again by the
            // next sync.
            if (response != null) {
                result = createUpdateOperation(id, response);
            }
        }
        return result;
    }

    /**
     * Clears dirty, marks the event as rated by the user, and copies the new average and vote
     * count from the server reply, so after the batch is applied the local row holds the server's
     * totals; the _id goes in as a value next to these columns.
     */
    private static ContentProviderOperation createUpdateOperation(long id, RatingProcessor.RatingResponse response) {
        return ContentProviderOperation.newUpdate(ModelContract.getUri(RatingEntity.class))
                .withValue("_id", id)
                .withValue("dirty", false)
                .withValue("isUserRated", true)
                .withValue("avgRating", response.avgRating)
                .withValue("voicesCount", response.voicesCount)
                .build();
    }

    private static RatingProcessor.RatingResponse processUrl(String actionUrl, Context ctx) {
        // The same false value is given both to the request and to execute.
        Boolean isCacheable = false;
        DataSourceRequest dataSourceRequest = new DataSourceRequest(actionUrl);
        dataSourceRequest.setCacheable(isCacheable);
        Object response = null;
        try {
            response = AbstractExecutorService.execute(ctx, isCacheable,
                    "core:rating:processor", "xcore:httpdatasource", dataSourceRequest, null);
        } catch (Exception e) {
            // Errors are only printed; response stays null, which the caller treats as a failed
            // send for this row.
            e.printStackTrace();
        }
        // The cast assumes the rating processor returns a RatingResponse; any other non-null type
        // throws ClassCastException here, which reaches SyncAdapter's catch and fails the whole
        // pass.
        return (RatingProcessor.RatingResponse) response;
    }


    private static Cursor queryRatingEntities(ContentProviderClient provider) {
        final String[] whereArgs = new String[] { "0" };
        Cursor ratingCursor = null;

        try {
            ratingCursor = provider.query(ModelContract.getUri(RatingEntity.class),
                    DEFAULT_PROJECTION,
                    "dirty>?",
                    whereArgs, null);
        } catch (RemoteException e) {
            // On a remote failure null is returned and onPerformSync skips processing.
            Log.e(TAG, "Failed to query comments entities", e);
        }
        return ratingCursor;
    }

    private static String prepareActionUrl(Cursor ratingCursor) {
        // Reads the token, the row's event id and the user's rating; the cursor must already be
        // positioned on the row.
        final String accessToken = AuthHelper.getAuthToken();
        final long eventId = CursorUtils.getLong("eventId", ratingCursor);
        final int rating = CursorUtils.getInt("userVoice", ratingCursor);

        return prepareActionUrl(accessToken, eventId, rating);
    }

    private static String prepareActionUrl(String accessToken, long eventId, int rating) {
        // Event id and rating are appended as numbers and _httptype=POST asks for a POST; for
        // example event 42 rated 5 gives the base URL plus
        // /bin/epamsec/event.rate.json?token=...&eventid=42&rating=5&_httptype=POST.
        final StringBuffer result = new StringBuffer(Settings.ServerPreference.getServerBaseUrl());
        result.append("/bin/epamsec/event.rate.json");
        result.append("?token=");
        result.append(accessToken);
        result.append("&eventid=");
        result.append(eventId);
        result.append("&rating=");
        result.append(rating);
        result.append('&').append("_httptype");
        result.append('=').append(Service.Type.POST.name());
        return result.toString();
    }
}
