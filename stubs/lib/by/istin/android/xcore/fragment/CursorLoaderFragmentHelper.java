// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import by.istin.android.xcore.model.CursorModel;
import by.istin.android.xcore.model.CursorModelLoader;

/**
 * Starts a CursorModelLoader for a fragment that describes its query through
 * ICursorLoaderFragmentHelper.
 */
public class CursorLoaderFragmentHelper {

    public interface ICursorLoaderFragmentHelper extends LoaderManager.LoaderCallbacks<Cursor> {

        FragmentActivity getActivity();

        LoaderManager getLoaderManager();

        int getLoaderId();

        Uri getUri();

        String[] getProjection();

        String getSelection();

        String[] getSelectionArgs();

        String getOrder();

        CursorModel.CursorModelCreator getCursorModelCreator();
    }

    /**
     * The loader reports start/stop of its loads to the helper when the helper is an ILoading.
     */
    public static Loader<Cursor> onCreateLoader(ICursorLoaderFragmentHelper helper, int id, Bundle args) {
        CursorModelLoader.ILoading loading = helper instanceof CursorModelLoader.ILoading ? (CursorModelLoader.ILoading) helper : null;
        return new CursorModelLoader(helper.getActivity(), helper.getCursorModelCreator(), helper.getUri(),
                helper.getProjection(), helper.getSelection(), helper.getSelectionArgs(), helper.getOrder(), loading);
    }

    /**
     * Starts (or re-attaches to) the helper's loader; returns true as a cursor load is then under way.
     */
    public static boolean onActivityCreated(ICursorLoaderFragmentHelper helper, Bundle savedInstanceState) {
        helper.getLoaderManager().initLoader(helper.getLoaderId(), null, helper);
        return true;
    }
}
