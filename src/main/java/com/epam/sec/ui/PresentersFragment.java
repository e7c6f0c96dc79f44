/*
 * Lists presenters sorted by full name, with a search box that filters the list on full_name. The
 * base list fragment takes its content URI, projection, server URL, processor key and adapter
 * mapping from here, and binds name, position and photo on each row; photos go through ImageLoader
 * with the access token appended. A tap opens PresenterFragment with the row's id, account id and
 * first name. Search text flows through filterList into the cursor adapter's filter, and % is
 * passed whenever the search collapses or the menu is destroyed.
 */
package com.epam.sec.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.utils.CursorUtils;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.Application;
import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.analytics.Analytics;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.ui.base.BaseListFragment;
import com.epam.sec.util.ImageHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PresentersFragment extends BaseListFragment implements SearchView.OnQueryTextListener {
    /**
     * account_id and first_name are not displayed but are needed by the click handler.
     */
    private static final String[] PROJECTION = new String[]{"_id", "account_id", "full_name", "first_name", "position", "photo_path"};

    private static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cloneFrom(Application.BITMAP_DISPLAYER_OPTIONS)
            .showImageForEmptyUri(R.drawable.ic_speakerlist_noimage)
            .showImageOnFail(R.drawable.ic_speakerlist_noimage)
            .showImageOnLoading(R.drawable.ic_speakerlist_noimage).build();

    public static final String ARG_NAV_SOURCE = "ARG_NAV_SOURCE";

    private static final String ORDER_BY = "full_name";
    /**
     * % is the SQL LIKE wildcard for any text, used to reset the filter.
     */
    private static final String FILTER_ALL_RESULTS = "%";
    /**
     * Set in onAttach and appended to the list URL and to photo URLs.
     */
    private String mAccessToken = null;

    private String mUrl = null;

    public static PresentersFragment newInstance(String navigationSource) {
        PresentersFragment fr = new PresentersFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAV_SOURCE, navigationSource);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String analyticsSource = null;
        Bundle args = getArguments();
        // Arguments are absent when the fragment is created without newInstance; the source then
        // defaults to Menu.
        if (args != null) {
            analyticsSource = getArguments().getString(ARG_NAV_SOURCE);
        }
        if (!StringUtil.isEmpty(analyticsSource)) {
            Analytics.track("Opened presenters", analyticsSource);

        } else {
            Analytics.track("Opened presenters", "Menu");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built before onCreate, so getUrl can read it once the base class needs it.
        mUrl = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/presenters.json";
        mAccessToken = AuthHelper.getAuthToken(activity);
    }

    @Override
    public void onListItemClick(Cursor cursor, View view, int position, long id) {
        String accountId = CursorUtils.getString("account_id", cursor);
        String name = CursorUtils.getString("first_name", cursor);
        // Rows without an account id do nothing, because PresenterFragment throws on an empty one.
        if (!StringUtil.isEmpty(accountId)) {
            Fragment fragment = PresenterFragment.newInstance(id, accountId, name, "Presenters");
            showFragment(fragment);
        }
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_presenters;
    }

    @Override
    public Uri getUri() {
        return ModelContract.getUri(PresenterEntity.class);
    }

    @Override
    public String getUrl() {
        // Returns null when there is no token; otherwise base +
        // /bin/epamsec/presenters.json?token=<token>&conferenceid=winter2014.
        return !StringUtil.isEmpty(mAccessToken) ? mUrl + "?token=" + mAccessToken + "&conferenceid=winter2014" : null;
    }

    @Override
    public String getProcessorKey() {
        return "core:presenters:processor";
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected String[] getAdapterColumns() {
        // Parallel to getAdapterControlIds by index, e.g. photo_path binds to presenter_photo.
        return new String[]{"full_name", "position", "photo_path"};
    }

    @Override
    protected int[] getAdapterControlIds() {
        return new int[]{R.id.presenter_full_name, R.id.presenter_position, R.id.presenter_photo};
    }

    @Override
    protected int getAdapterLayout() {
        return R.layout.list_item_presenters;
    }

    @Override
    public long getCacheExpiration() {
        return getResources().getInteger(R.integer.cache_exp_presenters);
    }

    @Override
    public String getOrder() {
        return ORDER_BY;
    }

    @Override
    public String getSearchField() {
        return "full_name";
    }

    @Override
    protected boolean setAdapterViewImage(ImageView imageView, String data) {
        // When the fragment is detached nothing is bound, and true is still returned.
        boolean isSuccess = true;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            String imageSrc;
            switch (imageView.getId()) {
                case R.id.presenter_photo:
                    if (!StringUtil.isEmpty(data)) {
                        imageSrc = ImageHelper.getThumbnailUrl(imageView, data);
                        // An empty path skips the token, so the loader shows the empty-URI
                        // placeholder.
                        imageSrc += "?token=" + mAccessToken;
                    } else {
                        imageSrc = data;
                    }
                    ImageLoader.getInstance().displayImage(imageSrc, imageView, DISPLAY_IMAGE_OPTIONS);
                    break;
                default:
                    isSuccess = super.setAdapterViewImage(imageView, data);
                    break;
            }
        }
        return isSuccess;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(R.string.speakers);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_presenters, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // MenuItemCompat is needed to reach the support SearchView action view.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false keeps the SearchView's default close handling.
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true; // Return true to expand action view
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the search resets the filter so the full list returns.
                        filterList(FILTER_ALL_RESULTS);
                        return true; // Return true to collapse action view
                    }
                });
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Resets the filter when the menu is torn down, so the list is not left filtered.
        filterList(FILTER_ALL_RESULTS);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting filters with the final text; true marks the event handled.
        return filterList(s);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Every keystroke refilters the list with the current text.
        return filterList(s);
    }

    private boolean filterList(String s) {
        ListAdapter adapter = getListAdapter();
        // The list is wrapped in a HeaderViewListAdapter when headers or footers exist, so it is
        // unwrapped to reach the cursor adapter.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        SimpleCursorAdapter resourceAdapter = (SimpleCursorAdapter) adapter;
        // When no adapter is set, the text is ignored and true is still returned.
        if (resourceAdapter != null) {
            resourceAdapter.getFilter().filter(s);
        }
        return true;
    }
}
