// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import by.istin.android.xcore.XCoreHelper;
import by.istin.android.xcore.error.IErrorHandler;
import by.istin.android.xcore.model.CursorModel;
import by.istin.android.xcore.model.CursorModelLoader;
import by.istin.android.xcore.plugin.IXListFragmentPlugin;
import by.istin.android.xcore.service.DataSourceService;
import by.istin.android.xcore.service.StatusResultReceiver;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.AppUtils;
import by.istin.android.xcore.utils.StringUtil;

/**
 * List screen over a cursor loaded from getUri() with the selection getters, filled from
 * getUrl() through DataSourceService. The layout (getViewLayout) holds android.R.id.list and may
 * hold android.R.id.progress (shown while the loader or the service works) and android.R.id.empty
 * (shown only when loaded, empty and idle).
 */
public abstract class XListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        CursorLoaderFragmentHelper.ICursorLoaderFragmentHelper, IDataSourceHelper,
        DataSourceExecuteHelper.IDataSourceListener, CursorModelLoader.ILoading {

    private static final int LOADER_ID = 1;

    /** Search value that clears the filter. */
    private static final String FILTER_ALL = "%";

    private boolean isLoaderWork;

    private boolean isServiceWork;

    private boolean isLoaded;

    /** The last cursor the loader delivered; the loader owns (closes) it. */
    private Cursor mLoaderCursor;

    /** Active search text, null when the list is not filtered. Written on the filter thread. */
    private volatile CharSequence mConstraint;

    public abstract int getViewLayout();

    @Override
    public abstract Uri getUri();

    public abstract String getUrl();

    public abstract String getProcessorKey();

    /** Called with the adapter's cursor moved to the clicked row. */
    public abstract void onListItemClick(Cursor cursor, View view, int position, long id);

    protected abstract String[] getAdapterColumns();

    protected abstract int[] getAdapterControlIds();

    protected abstract int getAdapterLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getViewLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ListFragment hands android.R.id.empty to the ListView; the empty view is toggled here instead.
        getListView().setEmptyView(null);
        onViewCreated(view);
        checkStatus();
    }

    /**
     * Called once the view exists (also after a view re-creation, when the adapter survives).
     */
    public void onViewCreated(View view) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set first: a loader that already has data may report it from inside initLoader.
        isLoaderWork = true;
        isLoaderWork = CursorLoaderFragmentHelper.onActivityCreated(this, savedInstanceState) && isLoaderWork;
        loadData(false);
        checkStatus();
    }

    /** Reloads getUrl() from the server, ignoring the cache. */
    public void refresh() {
        loadData(true);
    }

    private void loadData(boolean forceUpdate) {
        String url = getUrl();
        FragmentActivity activity = getActivity();
        if (!StringUtil.isEmpty(url) && activity != null) {
            DataSourceRequest request = new DataSourceRequest(url);
            request.setCacheable(isCacheable());
            request.setCacheExpiration(getCacheExpiration());
            request.setForceUpdateData(forceUpdate);
            dataSourceExecute(activity, request);
        }
    }

    @Override
    public void dataSourceExecute(Context context, final DataSourceRequest dataSourceRequest) {
        setServiceWork(true);
        DataSourceService.execute(context, dataSourceRequest, getProcessorKey(), getDataSourceKey(),
                new StatusResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onStart(Bundle resultData) {
                    }

                    @Override
                    public void onError(Exception exception) {
                        XListFragment.this.onError(exception, dataSourceRequest);
                    }

                    @Override
                    public void onDone(Bundle resultData) {
                        setServiceWork(false);
                        if (getActivity() != null) {
                            onReceiverOnDone(resultData);
                        }
                    }

                    @Override
                    protected void onCached(Bundle resultData) {
                        super.onCached(resultData);
                        setServiceWork(false);
                        if (getActivity() != null) {
                            onReceiverOnCached(resultData);
                        }
                    }
                });
    }

    @Override
    public void onReceiverOnDone(Bundle resultData) {
        List<IXListFragmentPlugin> plugins = XCoreHelper.get(getActivity()).getListFragmentPlugins();
        if (plugins != null) {
            for (IXListFragmentPlugin plugin : plugins) {
                plugin.onStatusResultReceiverDone(this, resultData);
            }
        }
    }

    @Override
    public void onReceiverOnCached(Bundle resultData) {
    }

    /**
     * The handler registered as "xcore:errorhandler" gets the error; without one its message is toasted.
     */
    @Override
    public void onError(Exception exception, DataSourceRequest dataSourceRequest) {
        isServiceWork = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            IErrorHandler errorHandler = (IErrorHandler) AppUtils.get(activity, "xcore:errorhandler");
            if (errorHandler != null) {
                errorHandler.onError(activity, this, dataSourceRequest, exception);
            } else {
                Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        checkStatus();
    }

    @Override
    public void setServiceWork(boolean isWork) {
        isServiceWork = isWork;
        checkStatus();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        isLoaderWork = true;
        return CursorLoaderFragmentHelper.onCreateLoader(this, id, args);
    }

    /**
     * The first data creates the adapter through createAdapter (with getAdapterViewBinder set on
     * it); later data is swapped in, or re-filtered while a search is active.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null || getView() == null) {
            // Delivered again when the view is back.
            return;
        }
        if (cursor != null && cursor.isClosed()) {
            // The search filter closed this cursor; fetch a fresh one.
            loader.forceLoad();
            return;
        }
        isLoaderWork = false;
        isLoaded = true;
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
        if (adapter == null) {
            mLoaderCursor = cursor;
            adapter = createAdapter(getActivity(), cursor);
            adapter.setViewBinder(getAdapterViewBinder());
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    checkStatus();
                }

                @Override
                public void onInvalidated() {
                    checkStatus();
                }
            });
            setListAdapter(adapter);
        } else if (mConstraint != null && adapter.getFilterQueryProvider() != null) {
            adapter.getFilter().filter(mConstraint);
        } else {
            swapLoaderCursor(adapter, cursor);
        }
        checkStatus();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ListAdapter adapter = getListAdapter();
        if (adapter instanceof SimpleCursorAdapter) {
            swapLoaderCursor((SimpleCursorAdapter) adapter, null);
        }
    }

    /** Filtered cursors belong to the adapter and are closed here; the loader closes its own. */
    private void swapLoaderCursor(SimpleCursorAdapter adapter, Cursor cursor) {
        Cursor old = adapter.swapCursor(cursor);
        if (old != null && old != mLoaderCursor && old != cursor) {
            old.close();
        }
        mLoaderCursor = cursor;
    }

    @Override
    public void onCursorLoaderStartLoading() {
        isLoaderWork = true;
        checkStatus();
    }

    @Override
    public void onCursorLoaderStopLoading() {
        isLoaderWork = false;
        checkStatus();
    }

    /**
     * Progress shows while the loader or the service works; the empty view only when the data is
     * loaded, the list is empty and nothing works.
     */
    private void checkStatus() {
        View view = getView();
        if (getActivity() == null || view == null) {
            return;
        }
        boolean working = isLoaderWork || isServiceWork;
        View progress = view.findViewById(android.R.id.progress);
        if (progress != null) {
            progress.setVisibility(working ? View.VISIBLE : View.GONE);
        }
        View empty = view.findViewById(android.R.id.empty);
        if (empty != null) {
            ListAdapter adapter = getListAdapter();
            boolean isEmpty = adapter == null || adapter.isEmpty();
            empty.setVisibility(isLoaded && isEmpty && !working ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Object item = listView.getItemAtPosition(position);
        onListItemClick(item instanceof Cursor ? (Cursor) item : null, view, position, id);
    }

    /**
     * Default adapter from the adapter layout, columns and control ids; when getSearchField() is
     * set, its filter re-queries getUri() with "field LIKE %text%" ("%" or "" = all rows).
     */
    public SimpleCursorAdapter createAdapter(FragmentActivity activity, Cursor cursor) {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, getAdapterLayout(), cursor,
                getAdapterColumns(), getAdapterControlIds(), 0);
        final String searchField = getSearchField();
        if (!StringUtil.isEmpty(searchField)) {
            final Context context = activity.getApplicationContext();
            final Uri uri = getUri();
            final String[] projection = getProjection();
            final String selection = getSelection();
            final String[] selectionArgs = getSelectionArgs();
            final String order = getOrder();
            adapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    if (constraint == null || constraint.length() == 0 || FILTER_ALL.contentEquals(constraint)) {
                        mConstraint = null;
                        return context.getContentResolver().query(uri, projection, selection, selectionArgs, order);
                    }
                    mConstraint = constraint;
                    String search = searchField + " LIKE ?";
                    String where = StringUtil.isEmpty(selection) ? search : "(" + selection + ") AND " + search;
                    int count = selectionArgs == null ? 0 : selectionArgs.length;
                    String[] args = new String[count + 1];
                    if (count > 0) {
                        System.arraycopy(selectionArgs, 0, args, 0, count);
                    }
                    args[count] = "%" + constraint + "%";
                    return context.getContentResolver().query(uri, projection, where, args, order);
                }
            });
        }
        List<IXListFragmentPlugin> plugins = XCoreHelper.get(activity).getListFragmentPlugins();
        if (plugins != null) {
            for (IXListFragmentPlugin plugin : plugins) {
                plugin.createAdapter(this, adapter, activity, cursor);
            }
        }
        return adapter;
    }

    /**
     * Routes ImageViews to setAdapterViewImage; other views (and images it leaves) are bound by
     * the adapter.
     */
    protected SimpleCursorAdapter.ViewBinder getAdapterViewBinder() {
        return new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                return view instanceof ImageView && setAdapterViewImage((ImageView) view, cursor.getString(columnIndex));
            }
        };
    }

    /** Returns true when the image was bound; false lets the adapter bind it. */
    protected boolean setAdapterViewImage(ImageView imageView, String value) {
        return false;
    }

    public String getSearchField() {
        return null;
    }

    @Override
    public int getLoaderId() {
        return LOADER_ID;
    }

    @Override
    public String[] getProjection() {
        return null;
    }

    @Override
    public String getSelection() {
        return null;
    }

    @Override
    public String[] getSelectionArgs() {
        return null;
    }

    @Override
    public String getOrder() {
        return null;
    }

    @Override
    public CursorModel.CursorModelCreator getCursorModelCreator() {
        return CursorModel.CursorModelCreator.DEFAULT;
    }

    @Override
    public DataSourceExecuteHelper.IDataSourceListener getDataSourceListener() {
        return this;
    }

    @Override
    public String getDataSourceKey() {
        return "xcore:httpdatasource";
    }

    @Override
    public long getCacheExpiration() {
        return 60 * 60 * 1000;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }
}
