/*
 * Base fragment that shows one entity read through a cursor loader and, when getUrl returns a
 * non-empty URL, also asks DataSourceService to fetch that URL using the subclass's processor key.
 * onActivityCreated starts both; onLoadFinished copies the first cursor row into views by pairing
 * getControlIds with getColumns. Two flags, isLoaderWork and isServiceWork, are set and cleared by
 * the loader and service callbacks, and those callbacks end with checkStatus, which turns the
 * flags into progress-view visibility. Service callbacks are delivered on the main looper, so they
 * touch views and flags on the UI thread.
 */
package com.epam.sec.ui.base;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.istin.android.xcore.error.IErrorHandler;
import by.istin.android.xcore.fragment.CursorLoaderFragmentHelper;
import by.istin.android.xcore.fragment.DataSourceExecuteHelper;
import by.istin.android.xcore.fragment.IDataSourceHelper;
import by.istin.android.xcore.model.CursorModel;
import by.istin.android.xcore.model.CursorModelLoader;
import by.istin.android.xcore.service.DataSourceService;
import by.istin.android.xcore.service.StatusResultReceiver;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.AppUtils;
import by.istin.android.xcore.utils.CursorUtils;
import by.istin.android.xcore.utils.HashUtils;
import by.istin.android.xcore.utils.Log;
import by.istin.android.xcore.utils.StringUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseEntityFragment extends BaseFragment implements
        CursorLoaderFragmentHelper.ICursorLoaderFragmentHelper, IDataSourceHelper,
        DataSourceExecuteHelper.IDataSourceListener, CursorModelLoader.ILoading {

    /**
     * Priority levels for setLoaderWork: while the stored state is HIGH and working, a SERVICE
     * call cannot overwrite it.
     */
    public static final int LOADER_PRIORITY_SERVICE = 1;

    public static final int LOADER_PRIORITY_HIGH = 2;

    private boolean isServiceWork = false;

    /**
     * Priority of the last accepted setLoaderWork call; 0 until the first one.
     */
    private int loaderPriority = 0;

    private boolean isLoaderWork = false;

    public abstract Uri getUri();

    public abstract String getUrl();

    public abstract String getProcessorKey();

    protected abstract String[] getColumns();

    protected abstract int[] getControlIds();

    @Override
    public int getLoaderId() {
        // Derived from the class and its arguments, so two instances with equal arguments share a
        // loader id; the long hash is narrowed to int.
        return (int) HashUtils.generateId(getClass(), getArguments());
    }

    @Override
    public String getSelection() {
        return null;
    }

    @Override
    public String getOrder() {
        return null;
    }

    @Override
    public String[] getSelectionArgs() {
        return null;
    }

    @Override
    public String[] getProjection() {
        return null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Marked before the loader exists so the checkStatus call below already shows progress.
        setLoaderWork(true, LOADER_PRIORITY_HIGH);
        Loader<Cursor> cursorLoader = CursorLoaderFragmentHelper.onCreateLoader(this, id, args);
        checkStatus("onCreateLoader");
        return cursorLoader;
    }

    @Override
    public DataSourceExecuteHelper.IDataSourceListener getDataSourceListener() {
        return this;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Runs only while attached; a HIGH call is always accepted by setLoaderWork, so this
            // clears the flag whatever service updates came before.
            setLoaderWork(false, LOADER_PRIORITY_HIGH);
            onLoadFinished(cursor);
            // The onLoadFinished hook runs for every result, but views are bound only when the
            // cursor has rows.
            if (!CursorUtils.isEmpty(cursor)) {
                bindView(cursor);
            }
            checkStatus("onLoadFinished");
        }
    }

    public void bindView(Cursor cursor) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            View view = getView();
            if (view != null) {
                // Only the first row is bound.
                cursor.moveToFirst();
                int[] controls = getControlIds();
                String[] columns = getColumns();
                // Each control id is paired with the column at the same index, so getColumns needs
                // at least as many entries as getControlIds; a null from either skips binding.
                if (controls != null && columns != null) {
                    for (int i = 0; i < controls.length; i++) {
                        int control = controls[i];
                        String columnName = columns[i];
                        int columnIndex = cursor.getColumnIndex(columnName);
                        String value = cursor.getString(columnIndex);
                        View controlView = view.findViewById(control);
                        bindControlView(cursor, controlView, value);
                    }
                }
            }
        }
    }

    /**
     * A TextView, or any subclass of it, gets the string as text; an ImageView treats it as an
     * image URI and loads it through Universal Image Loader's singleton; any other view, including
     * a null one not found by id, is left alone.
     */
    public void bindControlView(Cursor cursor, View controlView, String value) {
        if (controlView instanceof TextView) {
            TextView textView = (TextView) controlView;
            textView.setText(value);
        } else if (controlView instanceof ImageView) {
            ImageView imageView = (ImageView) controlView;
            ImageLoader.getInstance().displayImage(value, imageView);
        }
    }

    protected void onLoadFinished(Cursor cursor) {
    }

    protected void onLoaderReset() {
    }

    @Override
    public void setServiceWork(boolean isWork) {
        isServiceWork = isWork;
    }


    @Override
    public void onError(Exception ex, DataSourceRequest dataSourceRequest) {
        // Clears the service flag first so the final checkStatus can hide progress; the handler is
        // looked up under xcore:errorhandler, and a short toast of the message is shown when none
        // is registered.
        isServiceWork = false;
        ex.printStackTrace();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            IErrorHandler errorHandler = (IErrorHandler) AppUtils.get(activity, "xcore:errorhandler");
            if (errorHandler != null) {
                errorHandler.onError(activity, this, dataSourceRequest, ex);
            } else {
                Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
            checkStatus("onError");
        }
    }

    public boolean isServiceWork() {
        return isServiceWork;
    }

    public void setLoaderWork(boolean work, int priority) {
        // A SERVICE update is dropped only while the stored state is HIGH and working; every other
        // call overwrites both fields. Example: after onCreateLoader the state is HIGH and
        // working, so onAddToQueue's (true, SERVICE) changes nothing; after onLoadFinished stores
        // HIGH and idle, a later SERVICE call is applied.
        if (!(loaderPriority == LOADER_PRIORITY_HIGH && isLoaderWork && priority == LOADER_PRIORITY_SERVICE)) {
            loaderPriority = priority;
            isLoaderWork = work;
        }
    }

    public boolean isLoaderWork() {
        return isLoaderWork;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (CursorLoaderFragmentHelper.onActivityCreated(this, savedInstanceState)) {
            setLoaderWork(true, LOADER_PRIORITY_HIGH);
        }
        String url = getUrl();
        // With an empty URL no service request is made and only the cursor loader supplies data.
        if (!StringUtil.isEmpty(url)) {
            loadData(getActivity(), url, isForceUpdateData(), null);
        }
        Log.d("fragment_status", " onActivityCreated ");
        checkStatus("onActivityCreated");
    }

    public void refresh() {
        Log.d("fragment_status", " refresh ");
        refresh(getActivity());
    }

    public void refresh(Activity activity) {
        Log.d("fragment_status", " refresh ");
        // Always forces an update, regardless of what isForceUpdateData returns.
        loadData(activity, getUrl(), true, null);
    }

    public void loadData(Activity activity, String url, String parentUri) {
        loadData(activity, url, isForceUpdateData(), parentUri);
    }

    public void loadData(Activity activity, String url, Boolean isForceUpdateData, String parentUri) {
        // An empty URL makes this a no-op, with no flag changes.
        if (!StringUtil.isEmpty(url)) {
            DataSourceRequest dataSourceRequest = createDataSourceRequest(url, isForceUpdateData, parentUri);
            dataSourceExecute(activity, dataSourceRequest);
        }
    }

    /**
     * Cache settings come from the overridable isCacheable and getCacheExpiration, which by
     * default make the request cacheable for one hour.
     */
    public DataSourceRequest createDataSourceRequest(String url, Boolean isForceUpdateData, String parentUri) {
        DataSourceRequest dataSourceRequest = new DataSourceRequest(url);
        dataSourceRequest.setCacheable(isCacheable());
        dataSourceRequest.setCacheExpiration(getCacheExpiration());
        dataSourceRequest.setForceUpdateData(isForceUpdateData);
        dataSourceRequest.setParentUri(parentUri);
        return dataSourceRequest;
    }

    @Override
    public void dataSourceExecute(Context context, final DataSourceRequest dataSourceRequest) {
        // Set before queuing so isServiceWork reads true at once; onDone, onCached and onError
        // clear it again.
        isServiceWork = true;
        Log.d("fragment_status", " dataSourceExecute: " + dataSourceRequest.getUri());
        // The receiver's Handler is bound to the main looper, so the callbacks below may touch
        // views and fragment state.
        DataSourceService.execute(context, dataSourceRequest, getProcessorKey(), getDataSourceKey(), new StatusResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onAddToQueue(Bundle resultData) {
                BaseEntityFragment.this.isServiceWork = true;
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Uses SERVICE priority, so it is ignored while the cursor loader is still
                    // working at HIGH.
                    setLoaderWork(true, LOADER_PRIORITY_SERVICE);
                    BaseEntityFragment.this.onAddToQueue(resultData);
                    checkStatus("onAddToQueue");
                }
            }

            @Override
            public void onStart(Bundle resultData) {
            }

            @Override
            public void onError(Exception ex) {
                // Runs before onError's checkStatus, so that progress update reflects this loader
                // change.
                setLoaderWork(false, LOADER_PRIORITY_SERVICE);
                BaseEntityFragment.this.onError(ex, dataSourceRequest);
            }

            @Override
            public void onDone(Bundle resultData) {
                // Only the service flag is cleared here; the loader flag is left to the cursor
                // loader callbacks.
                isServiceWork = false;
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    onReceiverOnDone(resultData);
                    checkStatus("onDone");
                }
            }

            @Override
            protected void onCached(Bundle resultData) {
                isServiceWork = false;
                // A cached result ends the service work and any SERVICE-level loader state before
                // subclasses are notified.
                setLoaderWork(false, LOADER_PRIORITY_SERVICE);
                super.onCached(resultData);
                FragmentActivity context = getActivity();
                if (context != null) {
                    onReceiverOnCached(resultData);
                    checkStatus("onCached");
                }
            }

        });
    }

    public void onAddToQueue(Bundle resultData) {

    }

    @Override
    public void onReceiverOnCached(Bundle resultData) {

    }

    @Override
    public void onReceiverOnDone(Bundle resultData) {

    }

    protected boolean isForceUpdateData() {
        return false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The reset hook runs only while the view exists; checkStatus runs either way and checks
        // the activity and view itself.
        if (getView() != null) {
            Log.d("empty_view", loader.isAbandoned() + " " + loader.isReset() + " " + loader.isStarted());
            onLoaderReset();
        }
        checkStatus("onLoaderReset");
    }

    @Override
    public String getDataSourceKey() {
        return "xcore:httpdatasource";
    }

    @Override
    public long getCacheExpiration() {
        // 60 * 60 * 1000 = 3,600,000, one hour when read as milliseconds.
        return 60 * 60 * 1000;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public CursorModel.CursorModelCreator getCursorModelCreator() {
        return CursorModel.CursorModelCreator.DEFAULT;
    }

    @Override
    public void onDestroy() {
        // Both flags are cleared so the last checkStatus reports idle; HIGH priority makes
        // setLoaderWork accept the change.
        setLoaderWork(false, LOADER_PRIORITY_HIGH);
        isServiceWork = false;
        checkStatus("onDestroy");
        super.onDestroy();
    }

    public void hideProgress() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            View view = getView();
            if (view != null) {
                View progressView = view.findViewById(getProgressViewId());
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }
    }

    protected int getProgressViewId() {
        return android.R.id.progress;
    }

    public void showProgress() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            View view = getView();
            if (view != null) {
                View progressView = view.findViewById(getProgressViewId());
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Progress is visible when either flag is true and hidden only when both are false; for
     * example, loader idle and service working still shows it. The empty view is hidden in every
     * branch, so showing it is left to subclasses through showEmptyView. Nothing happens without
     * an attached activity and a created view.
     */
    protected void checkStatus(String reason) {
        String tag = "fragment_status";
        Log.d(tag, " reason:" + reason);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            View view = getView();
            if (view != null) {
                Log.d(tag, isLoaderWork + " " + isServiceWork);
                if (isLoaderWork) {
                    showProgress();
                    hideEmptyView(view);
                } else {
                    if (isServiceWork) {
                        showProgress();
                        hideEmptyView(view);
                    } else {
                        hideProgress();
                        hideEmptyView(view);
                    }
                }
            }
        }
    }

    public void hideEmptyView(View view) {
        FragmentActivity activity = getActivity();
        if (activity != null && view != null) {
            View emptyView = view.findViewById(getEmptyViewId());
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    protected int getEmptyViewId() {
        return android.R.id.empty;
    }

    public void showEmptyView(View view) {
        FragmentActivity activity = getActivity();
        if (activity != null && view != null) {
            View emptyView = view.findViewById(getEmptyViewId());
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCursorLoaderStartLoading() {
        // Loader start and stop use HIGH priority, so they always replace the stored state.
        setLoaderWork(true, LOADER_PRIORITY_HIGH);
        checkStatus("onCursorLoaderStartLoading");
    }

    @Override
    public void onCursorLoaderStopLoading() {
        setLoaderWork(false, LOADER_PRIORITY_HIGH);
        checkStatus("onCursorLoaderStopLoading");
    }

}
