/*
 * Shows the detail screen for one event. The event is read from the local content provider through
 * a raw SQL query URI that joins the event with its presenters and location, and each column is
 * bound to a control by id in bindControlView. A second loader fills the latest-comments list from
 * COMMENTS_SQL. bindView runs for each event cursor: it caches the title, tracks the opening once,
 * binds presenters and wires the comment buttons. The calls must come in order: onAttach sets the
 * URL and token, then onCreate reads the event id, and getUrl and createDataSourceRequest need
 * both.
 */
package com.epam.sec.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.CursorUtils;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.Application;
import com.epam.sec.Constants;
import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.analytics.Analytics;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.CommentEntity;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.EventPresenterEntity;
import com.epam.sec.model.LocationEntity;
import com.epam.sec.model.MaterialEntity;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.ui.base.BaseEntityFragment;
import com.epam.sec.ui.view.CommentsViewBinder;
import com.epam.sec.ui.view.SimpleListView;
import com.epam.sec.util.CompoundDrawableImageAware;
import com.epam.sec.util.ImageHelper;
import com.epam.sec.util.ListLoader;
import com.epam.sec.util.TagsColoringSupport;
import com.epam.sec.util.UiUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class EventFragment extends BaseEntityFragment {

	/**
	 * Key for the event id; onCreate throws when it is missing or 0.
	 */
	public static final String ARG_EVENT_ID = "ARG_EVENT_ID";
	/**
	 * Key for the screen the user came from; it is sent to analytics as "current_screen", or
	 * "Unknown" when absent.
	 */
	public static final String ARG_NAV_SOURCE = "ARG_NAV_SOURCE";

	/**
	 * Copies the shared display options and uses the no-image speaker drawable while a presenter
	 * photo loads, when it fails, or when its URL is empty.
	 */
	private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
		.cloneFrom(Application.BITMAP_DISPLAYER_OPTIONS)
		.showImageForEmptyUri(R.drawable.ic_speaker_noimage)
		.showImageOnFail(R.drawable.ic_speaker_noimage)
		.showImageOnLoading(R.drawable.ic_speaker_noimage)
		.build();

	/**
	 * The arguments bundle is the only way the id and source reach onCreate, so it survives
	 * fragment recreation.
	 */
	public static EventFragment newInstance(long eventId, String navigationSource) {
		EventFragment eventFragment = new EventFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_EVENT_ID, eventId);
		args.putString(ARG_NAV_SOURCE, navigationSource);
		eventFragment.setArguments(args);
		return eventFragment;
	}

	/**
	 * These aliases name the subquery columns, and getColumns asks for them by the same names.
	 */
	private static final String COMMENT_COUNT = "comment_count";
	private static final String MATERIAL_COUNT = "material_count";

	/**
	 * Adds a filter on the comment's event to the base comment selection; loadComments fills the
	 * trailing "?" with mEventId.
	 */
	private static final String COMMENTS_WHERE = AbstractCommentsFragment.BASE_SELECTION + " AND " + DBHelper.getTableName(CommentEntity.class) + ".evententity_id=?";
	/**
	 * Keeps only the three newest comments, sorting by date DESC with a limit of "3". The comment
	 * id is aliased to _ID, which the cursor adapter in loadComments relies on.
	 */
	public static final String COMMENTS_SQL = SQLiteQueryBuilder.buildQueryString(false, DBHelper.getTableName(CommentEntity.class), new String[] {
			DBHelper.getTableName(CommentEntity.class) + "." + BaseColumns._ID + " AS " + BaseColumns._ID, "date", "text", "user_first_name", "user_last_name" }, COMMENTS_WHERE, null, null, DBHelper.getTableName(CommentEntity.class) + '.'
			+ "date" + " DESC", "3");

	/**
	 * A correlated subquery that counts the materials of each event row, so the count comes back
	 * as a column instead of through a second query.
	 */
	private static final String MATERIAL_SUBQUERY = "(SELECT COUNT(" + DBHelper.getTableName(MaterialEntity.class) + '.' + BaseColumns._ID + ") FROM " + DBHelper.getTableName(MaterialEntity.class) + " WHERE " + DBHelper.getTableName(MaterialEntity.class) + '.'
		+ "evententity_id" + '=' + DBHelper.getTableName(EventEntity.class) + '.' + BaseColumns._ID + ") AS " + MATERIAL_COUNT;

	/**
	 * Counts comments the same way; bindControlView shows the value as the text of
	 * event_comments_count.
	 */
	private static final String COMMENT_SUBQUERY = "(SELECT COUNT(" + DBHelper.getTableName(CommentEntity.class) + '.' + BaseColumns._ID + ") FROM " + DBHelper.getTableName(CommentEntity.class) + " WHERE " + DBHelper.getTableName(CommentEntity.class) + '.'
		+ "evententity_id" + '=' + DBHelper.getTableName(EventEntity.class) + '.' + BaseColumns._ID + ") AS " + COMMENT_COUNT;

	// The presenter id is aliased as "<presenter table>__id" to avoid clashing with the event's _id
	public static final String[] PROJECTION = new String[] { DBHelper.getTableName(EventEntity.class) + "." + BaseColumns._ID + " AS " + BaseColumns._ID, DBHelper.getTableName(EventEntity.class) + ".title AS title",
			DBHelper.getTableName(EventEntity.class) + ".description AS description", "tracking_number", "favoured_by_current_user", "tags",
			DBHelper.getTableName(EventEntity.class) + ".dirty AS dirty", DBHelper.getTableName(EventEntity.class) + ".start_date_time AS start_date_time",
			DBHelper.getTableName(EventEntity.class) + ".end_date_time AS end_date_time", DBHelper.getTableName(PresenterEntity.class) + "." + BaseColumns._ID + " AS "
				+ DBHelper.getTableName(PresenterEntity.class) + "__" + BaseColumns._ID, "account_id", "full_name", "first_name", "position", "photo_path", "name",
			MATERIAL_SUBQUERY, COMMENT_SUBQUERY };

	/**
	 * The single "?" is filled from getSelectionArgs with the event id.
	 */
	public static final String SELECTION = DBHelper.getTableName(EventEntity.class) + "." + BaseColumns._ID + "=?";

	/**
	 * LEFT OUTER JOINs keep the event row even when it has no presenter or location. An event with
	 * three presenters yields three rows that each repeat the event columns, which is why
	 * bindPresenters looks at getCount().
	 */
	public static final String SQL = SQLiteQueryBuilder.buildQueryString(
		false,
				DBHelper.getTableName(EventEntity.class) + " LEFT OUTER JOIN " +
				DBHelper.getTableName(EventPresenterEntity.class) + " ON (" + DBHelper.getTableName(EventEntity.class) + "." + BaseColumns._ID + '=' +
				DBHelper.getTableName(EventPresenterEntity.class) + ".event_id) LEFT OUTER JOIN " +
				DBHelper.getTableName(PresenterEntity.class) + " ON (" +
				DBHelper.getTableName(EventPresenterEntity.class) + ".presenterentity_id" + '=' +
				DBHelper.getTableName(PresenterEntity.class) + "." + BaseColumns._ID + ") LEFT OUTER JOIN " +
				DBHelper.getTableName(LocationEntity.class) + " ON (" +
				DBHelper.getTableName(LocationEntity.class) + '.' + BaseColumns._ID + '=' +
				DBHelper.getTableName(EventEntity.class) + ".location_id)",
		PROJECTION, SELECTION, null, null, null, null
	);

	/**
	 * When this is empty, getUrl returns null and createDataSourceRequest adds no materials
	 * request.
	 */
	private String mAccessToken = null;
	private Long mEventId;
	private String mUrl = null;
	private String mEventTitle;
	/**
	 * Guards trackAnalytics so that cursor reloads don't report the same opening again.
	 */
	private boolean mOpenTracked;
	/**
	 * Assigned in onViewCreated; only the comment-count click listener reads it.
	 */
	private ScrollView scroll;
	private String mNavigationSource = null;

	/**
	 * Kept across bindView calls so later cursors are swapped in and a new adapter is not built
	 * each time.
	 */
	private SimpleCursorAdapter mPresentersAdapter = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The path is stored without parameters; getUrl adds the event id, the token and the
		// conference id.
		mUrl = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/event.id.json";
		mAccessToken = AuthHelper.getAuthToken(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 0 when the argument is absent, and 0 is treated as invalid just below.
		mEventId = getArguments().getLong(ARG_EVENT_ID, 0);
		if (mEventId == 0) {
			throw new IllegalStateException(ARG_EVENT_ID + " should contain event id");
		}
		mNavigationSource = getArguments().getString(ARG_NAV_SOURCE);
		if(StringUtil.isEmpty(mNavigationSource)) {
			mNavigationSource = "Unknown";
		}
	}

	/**
	 * Both buttons pass the title cached by bindView, so they are wired only after the event
	 * cursor has loaded.
	 */
	protected void setupCommentsViews(View result) {
		UiUtils.findById(R.id.event_all_comments, result).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFragment(EventCommentsFragment.newInstance(mEventId, mEventTitle));
			}
		});
		UiUtils.findById(R.id.event_add_comment, result).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(CommentsEditorFragment.newInstance(mEventId, mEventTitle));
			}
		});
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((NavigationDrawerFragment.NavigationDrawerCallbacks) getActivity()).setDrawerIndicatorEnabled(false);
		// Runs after the view exists, because loadComments looks up the comments list through
		// getView().
		loadComments();
	}


	protected void loadComments() {
		SimpleListView commentsListView = (SimpleListView) getView().findViewById(R.id.event_comments);
		// Binds the date, text and first-name columns to the row's three views; the only selection
		// argument is the event id for the "?" in COMMENTS_WHERE.
		ListLoader commentsListLoader = new ListLoader(this, R.id.event_comments, R.layout.list_item_event_comments, new String[] {"date", "text", "user_first_name"}, new int[] {R.id.comment_date, R.id.comment_text, R.id.comment_user_name}, ModelContract.getSQLQueryUri(COMMENTS_SQL, ModelContract.getUri(CommentEntity.class)),null, null, new String[] {String.valueOf(mEventId)}, null) {
			@Override
			public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
				super.onLoadFinished(loader, data);
				// The "no comments" holder shows exactly when the cursor has no rows, and hides
				// again once comments arrive.
				showCommentEmptyHolder(CursorUtils.isEmpty(data));
			}

			@Override
			public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
				super.onLoaderReset(loader);
				// After a reset the list has no data, so the empty holder is shown.
				showCommentEmptyHolder(true);
			}
		};
		SimpleCursorAdapter adapter = commentsListLoader.getAdapter();
		// Formatting of the bound comment values is left to CommentsViewBinder.
		adapter.setViewBinder(new CommentsViewBinder());
		commentsListView.setAdapter(adapter);
	}


	protected void showCommentEmptyHolder(boolean show) {
		View view = getView();
		// Loader callbacks can arrive when the fragment has no view, so in that case nothing is
		// touched.
		if (view != null) {
			UiUtils.findById(R.id.event_no_comments, view).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Runs on every cursor update, so click listeners are set again each time; the title is cached
	 * for the comment screens. The opening is tracked once.
	 */
	@Override
	public void bindView(Cursor cursor) {
		super.bindView(cursor);
		mEventTitle = CursorUtils.getString("title", cursor);
		if (!mOpenTracked) {
			trackAnalytics(cursor);
			mOpenTracked = true;
		}
		View rootView = getView();
		// rootView comes from getView(); the presenter and comment lookups below assume it is not
		// null.
		bindPresenters(cursor, rootView);
		setupCommentsViews(rootView);
	}


	protected void bindPresenters(Cursor cursor, View rootView) {
		View presentersSectionHeader = UiUtils.findById(R.id.event_section_presenters, rootView);
		View presentersList = UiUtils.findById(R.id.event_presenters, rootView);
		// More than one row means several presenters. A single row with an empty full_name means
		// the LEFT JOIN found no presenter, so the section is hidden. For example, an event with
		// no presenters gives 1 row with full_name null, and the section goes GONE.
		if (cursor.getCount() > 1 || !TextUtils.isEmpty(CursorUtils.getString("full_name", cursor))) {
			preparePresentersAdapter(cursor, rootView);
			presentersSectionHeader.setVisibility(View.VISIBLE);
			presentersList.setVisibility(View.VISIBLE);
		} else {
			presentersSectionHeader.setVisibility(View.GONE);
			presentersList.setVisibility(View.GONE);
		}
	}

	private void preparePresentersAdapter(Cursor cursor, View rootView) {
		SimpleListView presentersList = (SimpleListView) rootView.findViewById(R.id.event_presenters);
		// A new adapter is built when none exists or when the list has lost its adapter, such as
		// after the view is recreated; otherwise the new cursor is swapped into the existing
		// adapter.
		if (mPresentersAdapter == null || presentersList.getAdapter() == null) {
			mPresentersAdapter = new PresenterCursorAdapter(getActivity(), cursor);
			initEventPresentersList(presentersList);
		} else {
			mPresentersAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void bindControlView(Cursor cursor, View controlView, final String value) {
		// getColumns and getControlIds line up position by position, so "name" pairs with
		// location_name and MATERIAL_COUNT pairs with event_materials. event_title is not listed
		// here, so it goes to the default branch.
		switch (controlView.getId()) {
			case R.id.event_tags:
				Spannable spannableForTags = TagsColoringSupport.getInstance().getSpannableForTags(value);
				TextView tags = (TextView) controlView;
				tags.setText(spannableForTags);
				break;
			case R.id.location_name:
				TextView locationTextView = (TextView) controlView;
				locationTextView.setText(value);
				controlView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With an empty location name, tapping the view does nothing.
						if (!StringUtil.isEmpty(value)) {
							Fragment fragment = MapFragment.newInstance(mEventId, value, "Session details");
							EventFragment.this.showFragment(fragment);
						}
					}
				});
				break;
			case R.id.event_time:
				// The bound value, start_date_time, is ignored; both start and end are read from
				// the cursor.
				bindTime(cursor, (TextView) controlView);
				break;
			case R.id.event_favorite:
				CheckBox favoriteCheckBox = (CheckBox) controlView;
				// The favourite state is read from the cursor together with the dirty flag, which
				// the async task receives if the user toggles it.
				boolean favorite = CursorUtils.getBoolean("favoured_by_current_user", cursor);
				int dirty = CursorUtils.getInt("dirty", cursor);
				bindFavorite(favoriteCheckBox, favorite, dirty);
				break;
			case R.id.event_comments_count:
				TextView commentCountView = (TextView) controlView;
				commentCountView.setText(value);
				commentCountView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The comments sit at the bottom of the scroll view, so tapping the count
						// jumps there.
						scroll.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				break;
			case R.id.event_description:
				TextView descView = (TextView) controlView;
				// An empty or null description shows the no_description string instead of a blank
				// area.
				if (TextUtils.isEmpty(value)) {
					descView.setText(R.string.no_description);
				} else {
					descView.setText(value);
				}
				break;
			case R.id.event_materials:
				bindMaterials(controlView, value);
				break;
			default:
				super.bindControlView(cursor, controlView, value);
				break;
		}
	}

	protected void bindMaterials(View controlView, final String value) {
		TextView materialsView = (TextView) controlView;
		// A null count counts as 0. The subquery returns a numeric string, so a value of "2" gives
		// the plural text for 2 and an enabled, clickable view.
		int materialsCount = value == null ? 0 : Integer.valueOf(value);

		// With zero materials the view is disabled and gets no click listener.
		materialsView.setEnabled(materialsCount > 0);
		if (materialsCount > 0) {
			materialsView.setText(getResources().getQuantityString(R.plurals.materials_count, materialsCount, materialsCount));
			controlView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment fragment = MaterialsFragment.newInstance(mEventId, "Session details");
					EventFragment.this.showFragment(fragment);
				}
			});
		} else {
			materialsView.setText(R.string.materials_no_items);
		}
	}

	protected void bindTime(Cursor cursor, TextView controlView) {
		// Both times are formatted with SDF_TIME_SHORT and placed into the from_to_time_range
		// string as start and then end.
		Long end = CursorUtils.getLong("end_date_time", cursor);
		Long start = CursorUtils.getLong("start_date_time", cursor);
		controlView.setText(getString(R.string.from_to_time_range,
				Constants.SDF_TIME_SHORT.format(start),
				Constants.SDF_TIME_SHORT.format(end))
		);
	}

	private void bindFavorite(final CheckBox favoriteCheckBox, boolean favorite, final int dirty) {
		updateFavoriteText(favoriteCheckBox, favorite);
		// Detach the listener so restoring the state doesn't trigger a status change
		favoriteCheckBox.setOnCheckedChangeListener(null);
		favoriteCheckBox.setChecked(favorite);
		favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateFavoriteText(favoriteCheckBox, isChecked);
				// Each toggle starts a new task with the dirty value captured when the view was
				// bound, not a value re-read from the database.
				new ChangeEventFavoriteStatusAsyncTask(mEventId, dirty, isChecked, getActivity()).execute();
			}
		});
	}

	private void updateFavoriteText(final CheckBox favoriteCheckBox, boolean favorite) {
		favoriteCheckBox.setText(favorite ? R.string.remove_from_favorites : R.string.add_to_favorites);
	}


	@Override
	public int getViewLayout() {
		return R.layout.fragment_event;
	}

	@Override
	public String[] getSelectionArgs() {
		// Supplies the one value for the "?" in SELECTION.
		return new String[]{ String.valueOf(mEventId)};
	}

	@Override
	public String getSelection() {
		return SELECTION;
	}

	@Override
	public Uri getUri() {
		// Wraps the joined SQL in a query URI on the EventEntity provider, so the loader runs SQL
		// instead of a plain table query.
		return ModelContract.getSQLQueryUri(SQL, ModelContract.getUri(EventEntity.class));
	}

	@Override
	public String getUrl() {
		// Without a token there is no URL. With one, event 42 gives the base URL plus
		// "?eventid=42&token=…&conferenceid=winter2014".
		return StringUtil.isEmpty(mAccessToken) ? null : mUrl + "?eventid=" + mEventId + "&token=" + mAccessToken + "&conferenceid=winter2014";
	}

	@Override
	public DataSourceRequest createDataSourceRequest(String url, Boolean isForceUpdate, String parentRequestUri) {
		DataSourceRequest dataSourceRequest = super.createDataSourceRequest(url, isForceUpdate, parentRequestUri);
		if (!StringUtil.isEmpty(mAccessToken)) {
			// The materials request is only joined when a token exists. It is cacheable, uses its
			// own expiry resource, is never forced, and shares the parent URI of the event
			// request.
			String materialUrl = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/materials.json?token=" + mAccessToken + "&conferenceid=winter2014&eventId=" + mEventId;
			DataSourceRequest materialDataSourceRequest = new DataSourceRequest(materialUrl);
			materialDataSourceRequest.setCacheable(true);
			materialDataSourceRequest.setCacheExpiration(getResources().getInteger(R.integer.cache_exp_materials));
			materialDataSourceRequest.setForceUpdateData(false);
			materialDataSourceRequest.setParentUri(parentRequestUri);
			// The joined response is handled by the materials processor and stored under this
			// fragment's data source key.
			dataSourceRequest.joinRequest(materialDataSourceRequest, "core:materials:processor", getDataSourceKey());
		}
		return dataSourceRequest;
	}

	@Override
	public String getProcessorKey() {
		return "core:event:processor";
	}

	@Override
	public String[] getProjection() {
		return PROJECTION;
	}

	@Override
	protected String[] getColumns() {
		// The order must match getControlIds exactly, because the two arrays are paired by
		// position.
		return new String[]{"title", "start_date_time", "tags", "name", "description", MATERIAL_COUNT, COMMENT_COUNT,"favoured_by_current_user"};
	}

	@Override
	protected int[] getControlIds() {
		return new int[]{R.id.event_title, R.id.event_time, R.id.event_tags, R.id.location_name, R.id.event_description, R.id.event_materials, R.id.event_comments_count, R.id.event_favorite};
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public long getCacheExpiration() {
		return getResources().getInteger(R.integer.cache_exp_event);
	}

	@Override
	protected boolean isForceUpdateData() {
		// Always asks for fresh data, even though the response is cacheable with the event expiry.
		return true;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(R.string.session_info);
        setHasOptionsMenu(true);

        // The child fragments are set up before the view is inflated by the base class.
        initLikesAndRatingFragments();

		return super.onCreateView(inflater, container, savedInstanceState);
    }
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		// The scroll view is only available once the view exists, which is why it is looked up
		// here and not in onCreate.
		scroll = (ScrollView) UiUtils.findById(R.id.scroll, view);
	}

	private void initEventPresentersList(SimpleListView listView) {
		listView.setAdapter(mPresentersAdapter);
		listView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {

			@Override
			public void onItemClick(SimpleListView parent, View view, int position, long id) {
				// The adapter returns the cursor moved to the tapped row, so the presenter columns
				// are read for that presenter.
				Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
				showFragment(createPresenterFragment(cursor));
			}
		});
	}

	private void trackAnalytics(Cursor cursor) {
		String eventTitle = CursorUtils.getString("title", cursor);
		Map<String, String> eventProps = new HashMap<>();
		eventProps.put("element_id", String.valueOf(mEventId));
		eventProps.put("element_title", eventTitle);
		eventProps.put("current_screen", mNavigationSource);
		Analytics.track("Opened event", eventProps);
	}

    private void initLikesAndRatingFragments() {
        FragmentManager cfm = getChildFragmentManager();
        FragmentTransaction transaction = cfm.beginTransaction();
        // Existing child fragments are looked up first, so recreation doesn't add duplicates. The
        // likes fragment is found by its container; the rating fragment has no container and is
        // found by its class-name tag.
        Fragment likesFragment = cfm.findFragmentById(R.id.likesHolder);
        if (likesFragment == null) {
            likesFragment = LikeEventFragment.newInstance(mEventId);
            transaction.add(R.id.likesHolder, likesFragment);
        }
        Fragment ratingFragment = cfm.findFragmentByTag(RatingFragment.class.getSimpleName());
        if (ratingFragment == null) {
            ratingFragment = RatingFragment.newInstance(mEventId);
            transaction.add(ratingFragment, RatingFragment.class.getSimpleName());
        }
        transaction.commit();
    }



	private static Fragment createPresenterFragment(Cursor cursor) {
		// Must match the alias built in PROJECTION, or the presenter id is read from a column that
		// doesn't exist.
		String presenterIdColName = DBHelper.getTableName(PresenterEntity.class) + "__" + BaseColumns._ID;
		Long presenterId = CursorUtils.getLong(presenterIdColName, cursor);
		String presenterAccountId = CursorUtils.getString("account_id", cursor);
		String name = CursorUtils.getString("first_name", cursor);
		return PresenterFragment.newInstance(presenterId, presenterAccountId, name, "Session details");
	}


	private class PresenterCursorAdapter extends SimpleCursorAdapter {

		/**
		 * The from and to arrays are empty because bindView below sets the text and photo itself.
		 */
		public PresenterCursorAdapter(Context context, Cursor c) {
			super(context,
					R.layout.list_item_event_presenter,
					c,
					new String[] {},
					new int[] {},
					0
			);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The row layout's root is cast to a TextView; the name and position go in its text
			// and the photo in its left drawable.
			TextView v = (TextView) view;
			String value = CursorUtils.getString("full_name", cursor);
			bindPhoto(cursor, v);
			// A null or empty name becomes "", so a presenter with only a position still shows a
			// line.
			if (TextUtils.isEmpty(value)) {
				value = "";
			}
			SpannableStringBuilder b = new SpannableStringBuilder(value);

			String position = CursorUtils.getString("position", cursor);
			if (!TextUtils.isEmpty(position)) {
				b.append('\n');
				// The span covers only the position text after the newline. For an 8-character
				// name, start is 9 and the style ends at b.length().
				int start = b.length();
				b.append(position);
				b.setSpan(new TextAppearanceSpan(getActivity(), R.style.SEC_TextAppearance_EventDetails_PresenterPosition), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			v.setText(b);
		}

		protected void bindPhoto(Cursor cursor, TextView v) {
			String url = CursorUtils.getString("photo_path", cursor);
			int photoSize = getResources().getDimensionPixelSize(R.dimen.event_details_presenter_photo_size);
			if (!StringUtil.isEmpty(url)) {
				// Non-empty paths are turned into a square thumbnail URL of photoSize with the
				// token appended. Empty paths are passed through, so OPTIONS shows the
				// placeholder.
				url = ImageHelper.getThumbnailUrl(url, photoSize, photoSize) + "?token=" + mAccessToken;
			}
			// The image is drawn as the TextView's left compound drawable, sized photoSize by
			// photoSize.
			ImageLoader.getInstance().displayImage(url, new CompoundDrawableImageAware(v, CompoundDrawableImageAware.CompoundDrawableType.LEFT, photoSize, photoSize), OPTIONS);
		}
	}

}
