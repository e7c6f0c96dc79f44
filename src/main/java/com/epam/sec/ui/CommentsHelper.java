package com.epam.sec.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import by.istin.android.xcore.provider.ModelContract;

import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.authenticator.UserInfo;
import com.epam.sec.model.CommentEntity;
import com.epam.sec.sync.SyncAdapter;

/**
 * Queues comment changes as CommentEntity rows (the ACTION column) and asks for a sync, which
 * CommentEntitySyncHandler turns into server calls. Both run off the UI thread and return at once.
 */
public final class CommentsHelper {

    private CommentsHelper() {
    }

    /**
     * Stores a pending comment: date 0 (not on the server yet), action add, and the current user
     * as author. The id is given explicitly because generated ids hash the date, which every
     * pending comment shares.
     */
    public static void postComment(Context ctx, final long eventId, final String text) {
        // The application context keeps the background task from holding on to the calling
        // activity.
        final Context context = ctx.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                UserInfo userInfo = AuthHelper.getUserInfo();
                ContentValues cv = new ContentValues();
                // Negative, so it cannot clash with a server comment id.
                cv.put(CommentEntity.ID, -System.currentTimeMillis());
                // DATE 0 is what removeComments checks to tell a pending comment from one already
                // on the server.
                cv.put(CommentEntity.DATE, 0L);
                cv.put(CommentEntity.TEXT, text);
                cv.put(CommentEntity.EVENT_ID, eventId);
                cv.put(CommentEntity.ACTION, CommentEntity.ACTION_ADD);
                cv.put(CommentEntity.USER_ACCOUNT_ID, AuthHelper.getAccountName());
                cv.put(CommentEntity.USER_FIRST_NAME, userInfo.firstName);
                cv.put(CommentEntity.USER_LAST_NAME, userInfo.lastName);
                cv.put(CommentEntity.USER_PHOTO_URL, userInfo.photoUrl);
                cv.put(CommentEntity.USER_POSITION, userInfo.position);
                // The row is inserted before the sync is requested, so the sync finds it.
                context.getContentResolver().insert(ModelContract.getUri(CommentEntity.class), cv);
                SyncAdapter.triggerRefresh();
                return null;
            }
        }.execute();
    }

    /**
     * Comments already on the server (date > 0, the server id) are marked action remove, which
     * hides them at once; comments never sent are deleted locally.
     */
    public static void removeComments(Context ctx, final long[] commentIds) {
        final Context context = ctx.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = ModelContract.getUri(CommentEntity.class);
                for (long commentId : commentIds) {
                    // The same id argument is used by the query and by the update or delete.
                    String[] args = {String.valueOf(commentId)};
                    // A missing row stays at date 0 and goes to the delete branch, which then
                    // matches nothing.
                    long date = 0;
                    Cursor cursor = resolver.query(uri, new String[] {CommentEntity.DATE}, CommentEntity.ID + "=?", args, null);
                    // ContentResolver.query may return null.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            date = cursor.getLong(0);
                        }
                        cursor.close();
                    }
                    // A server comment keeps its row so the sync can send the removal; a
                    // never-sent one has nothing to tell the server.
                    if (date > 0) {
                        ContentValues cv = new ContentValues(1);
                        cv.put(CommentEntity.ACTION, CommentEntity.ACTION_REMOVE);
                        resolver.update(uri, cv, CommentEntity.ID + "=?", args);
                    } else {
                        resolver.delete(uri, CommentEntity.ID + "=?", args);
                    }
                }
                // Requested once after the loop, even when commentIds is empty.
                SyncAdapter.triggerRefresh();
                return null;
            }
        }.execute();
    }
}
