// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * Queries the uri off the main thread and re-queries when the cursor's notification uri changes
 * (CursorLoader behaviour); the result is wrapped by the creator. ILoading hears when a load
 * starts and when its result is delivered, both on the main thread.
 */
public class CursorModelLoader extends CursorLoader {

    public interface ILoading {

        void onCursorLoaderStartLoading();

        void onCursorLoaderStopLoading();
    }

    private final CursorModel.CursorModelCreator mCreator;

    private final ILoading mLoading;

    public CursorModelLoader(Context context, CursorModel.CursorModelCreator creator, Uri uri, String[] projection,
                             String selection, String[] selectionArgs, String order, ILoading loading) {
        super(context, uri, projection, selection, selectionArgs, order);
        mCreator = creator;
        mLoading = loading;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        return cursor == null || mCreator == null ? cursor : mCreator.create(cursor);
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        if (mLoading != null) {
            mLoading.onCursorLoaderStartLoading();
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (mLoading != null && !isReset()) {
            mLoading.onCursorLoaderStopLoading();
        }
        super.deliverResult(cursor);
    }
}
