/*
 * Shows the comment list newest first, hides rows whose action is 2, and lets the user pick their
 * own comments in a contextual action mode to delete them. The lifecycle sets things up in order:
 * onAttach builds the base URL and reads the token, onViewCreated finds the list and hooks the
 * long-press, and onActivityCreated turns on multiple choice. onResume checks the sync state once
 * and then registers a listener; onPause removes it and ends any action mode. Sync status changes
 * are re-read on the UI thread to toggle the work indicator and tell plugins when syncing is idle.
 */
package com.epam.sec.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import by.istin.android.xcore.XCoreHelper;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.plugin.IXListFragmentPlugin;
import by.istin.android.xcore.utils.CursorUtils;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.CommentEntity;
import com.epam.sec.sync.SyncAdapter;
import com.epam.sec.ui.base.BaseListFragment;
import com.epam.sec.ui.view.CommentsViewBinder;

import java.util.List;

public abstract class AbstractCommentsFragment extends BaseListFragment {

	private static final String TAG = AbstractCommentsFragment.class.getSimpleName();
	
	/**
	 * Sorts on the date column, descending, so the newest comments come first.
	 */
	protected static final String ORDER_BY = DBHelper.getTableName(CommentEntity.class) + ".date DESC";
	/**
	 * The IS NULL branch is needed because in SQL a NULL action makes "action<>2" NULL, not true,
	 * so rows without an action would otherwise be dropped.
	 */
	protected static final String BASE_SELECTION = "(" + DBHelper.getTableName(CommentEntity.class) + ".action<>2 OR " +//not deleted
            DBHelper.getTableName(CommentEntity.class) + ".action IS NULL)";
	
	/**
	 * Runs the contextual action bar used to delete the selected comments; it is started from the
	 * long-press listener.
	 */
	private final class ModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.fragment_comments_cab, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is never changed after it is inflated.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Unchecks every adapter row when the mode ends, so the next selection starts empty.
			for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
				mListView.setItemChecked(i, false);
			}
			// Clears the field only when the ending mode is the one stored, so a newer mode is not
			// lost.
			if (mode == mActionMode) {
				mActionMode = null;
			}
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_delete:
					// Deletes by the adapter row ids of the checked items; finish() then runs
					// onDestroyActionMode, which clears the checks.
					CommentsHelper
							.removeComments(getActivity(), mListView.getCheckedItemIds());
					mode.finish();
					break;
			}
			// Reports every menu click as handled, including items other than delete.
			return true;
		}

	}

    protected ListView mListView;

    protected String mUrl;

    protected String mAccessToken;

    protected ActionMode mActionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Multiple choice lets several rows stay checked; onListItemClick unchecks them again
        // while no action mode is running.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void refresh() {
        // A refresh asks the sync adapter for a sync instead of loading the URL here.
        SyncAdapter.triggerRefresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the base endpoint is stored; getUrl adds the query string.
        mUrl = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/comments.json";
        mAccessToken = AuthHelper.getAuthToken(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calling the observer once by hand shows the current sync state before any change is
        // reported.
        mSyncStatusObserver.onStatusChanged(0);
        // Watch for sync state changes
        mSyncObserverHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE
                        | ContentResolver.SYNC_OBSERVER_TYPE_PENDING,
                mSyncStatusObserver);
    }

    /**
     * Starts a selection only when no action mode is running. It returns false while a mode is
     * already active, leaving that long-press unconsumed.
     */
    private final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView
            .OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean res = mActionMode == null;
            if (res) {
                ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
                mActionMode = actionBarActivity.startSupportActionMode(new ModeCallback());
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // Checks the pressed row, so the title right after reads one selected item.
                mListView.setItemChecked(position, true);
                updateCommentsToDeleteTitle();
            }
            return res;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The handle exists only after onResume, and it is nulled so a second pause does not
        // remove it again.
        if (mSyncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
            mSyncObserverHandle = null;
        }
        // Ends any selection so the action mode does not stay open while the fragment is paused.
        finishActionBar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setOnItemLongClickListener(onItemLongClickListener);
    }

    @Override
    public void onListItemClick(Cursor cursor, View view, int position, long id) {
        // In multiple choice mode the ListView has already toggled the row, so in action mode only
        // the title needs updating; outside it the toggle is undone.
        if (this.mActionMode != null) {
            updateCommentsToDeleteTitle();
        } else {
            mListView.setItemChecked(position, false);
        }
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder getAdapterViewBinder() {
        return new CommentsViewBinder();
    }

    @Override
    public SimpleCursorAdapter createAdapter(FragmentActivity activity, Cursor cursor) {
        CommentsAdapter adapter = new CommentsAdapter(activity, cursor);
        List<IXListFragmentPlugin> plugins = XCoreHelper.get(getActivity()).getListFragmentPlugins();
        // Each plugin gets the new adapter before it is returned; a null plugin list is skipped.
        if (plugins != null) {
            for (IXListFragmentPlugin plugin : plugins) {
                plugin.createAdapter(this, adapter, activity, cursor);
            }
        }
        return adapter;
    }

    private final class CommentsAdapter extends SimpleCursorAdapter {

        /**
         * Lowercased once per adapter so the author checks ignore case.
         */
        private final String mAccountName = AuthHelper.getAccountName().toLowerCase();

        public CommentsAdapter(FragmentActivity activity, Cursor cursor) {
            super(activity, getAdapterLayout(), cursor, getAdapterColumns(), getAdapterControlIds(), 0);
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the current user's own comments can be selected.
            return isPersonalComment(CursorUtils.getString("user_account_id", (Cursor) getItem(position)));
        }

        /**
         * Needs a non-null authorId. It is true when the lowercased id equals or starts with the
         * account name; for account "abc", "ABC" and "abc_2" match but "xabc" does not.
         */
        private Boolean isPersonalComment(String authorId) {
            authorId = authorId.toLowerCase();
            return authorId.equals(mAccountName) || authorId.startsWith(mAccountName);
        }
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_comments;
    }

    @Override
    public String getUrl() {
        // Returns null when there is no token. Otherwise it gives mUrl followed by "?token=", the
        // token, and the fixed conferenceid parameter.
        return !StringUtil.isEmpty(mAccessToken) ?
                (mUrl + "?token=" + mAccessToken
                        + "&conferenceid=winter2014")
                : null;
    }

    @Override
    public String getProcessorKey() {
        return "core:comments:processor";
    }

    @Override
    public long getCacheExpiration() {
        // The cache lifetime comes from an integer resource, so it can be changed without touching
        // code.
        return getResources().getInteger(R.integer.cache_exp_comments);
    }

    protected void finishActionBar() {
        if (mActionMode != null) {
            // finish() leads to onDestroyActionMode, which unchecks the rows and nulls
            // mActionMode.
            mActionMode.finish();
        }
    }

    private void updateCommentsToDeleteTitle() {
        int checkedCount = countCheckedListItems();
        // When the last row is unchecked the action mode ends instead of showing a count of zero.
        if (checkedCount > 0) {
            mActionMode.setTitle(getResources().getQuantityString(R.plurals.selected_items,
                    checkedCount,
                    checkedCount));
        } else {
            finishActionBar();
        }
    }

    private int countCheckedListItems() {
        // The array can hold false entries for rows that were unchecked, so only true values are
        // counted; for {0:true, 3:false, 5:true} the count is 2.
        SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
        int count = 0;
        if (checkedItems != null) {
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    count++;
                }
            }
        }
        return count;
    }


    // Handle to a SyncObserver.
    //
    // This allows us to delete our SyncObserver once the fragment is paused.
    protected Object mSyncObserverHandle;

    /**
     * Anonymous SyncStatusObserver. It's attached to the app's ContentResolver in
     * onResume(), and removed in onPause(). On status changes it re-checks the sync state
     * on the UI thread.
     */
    private final SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
        /** Callback invoked with the sync adapter status changes. */
        @Override
        public void onStatusChanged(int which) {
            // The "which" mask is ignored; every change reads both the active and the pending
            // state again.
            getActivity().runOnUiThread(new Runnable() {
                /**
                 * The SyncAdapter runs on a background thread. To update the UI, onStatusChanged()
                 * runs on the UI thread.
                 */
                @Override
                public void run() {
                    onSyncObserverStatusChanged();
                }
            });
        }
    };

    private void onSyncObserverStatusChanged() {
        // With no account the indicator is switched off, and plugins are not notified.
        Account account = AuthHelper.getAccount();
        if (account == null) {
            // GetAccount() returned an invalid value. This shouldn't happen, but
            // we'll set the status to "not refreshing".
            setServiceWork(false);
        } else {
            // Test the ContentResolver to see if the sync adapter is active or pending.
            boolean syncActive = ContentResolver.isSyncActive(account,
                    "com.epam.sec.ModelContentProvider");
            boolean syncPending = ContentResolver.isSyncPending(account,
                    "com.epam.sec.ModelContentProvider");
            // The indicator stays on while a sync on the model provider authority is running or
            // queued.
            setServiceWork(syncActive || syncPending);
            // Plugins hear that work is done with a null result on each idle callback, including
            // the manual one made in onResume.
            if (!(syncActive || syncPending)) {
                List<IXListFragmentPlugin> plugins = XCoreHelper.get(getActivity()).getListFragmentPlugins();
                if (plugins != null) {
                    for (IXListFragmentPlugin plugin : plugins) {
                        plugin.onStatusResultReceiverDone(this, null);
                    }
                }
            }
        }
    }

}
