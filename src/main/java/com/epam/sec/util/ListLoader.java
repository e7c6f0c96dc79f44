package com.epam.sec.util;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Loads a cursor into a SimpleCursorAdapter through the fragment's LoaderManager, using the list
 * view id as the loader id. Setting the adapter on a view is left to the caller.
 */
public class ListLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    private final Fragment mFragment;
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final SimpleCursorAdapter mAdapter;

    /**
     * listViewId is also the loader id, so it must be unique within the fragment. initLoader with
     * an existing id reuses that loader.
     */
    public ListLoader(Fragment fragment, int listViewId, int itemLayoutId, String[] from, int[] to, Uri uri,
                      String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        mFragment = fragment;
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
        // The adapter exists before initLoader, which may deliver a cursor right away.
        mAdapter = new SimpleCursorAdapter(fragment.getActivity(), itemLayoutId, null, from, to, 0);
        // After a re-creation this reconnects to the existing loader and its last cursor.
        fragment.getLoaderManager().initLoader(listViewId, null, this);
    }

    public SimpleCursorAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(mFragment.getActivity(), mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns its cursors and closes them.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }
}
