/*
 * Shows one presenter's details from a single SQL query that left-joins the presenter row with its
 * linked events, so the cursor holds one row per event, or one row with empty event columns when
 * there are none. getUri, getSelection, getSelectionArgs, getProjection, getUrl and
 * getProcessorKey hand that query and the server endpoint to the base entity fragment. bindView
 * then fills the header fields and contacts from the current row and gives the whole cursor to a
 * separate events list. Tapping a contact launches the matching intent helper, and tapping an
 * event opens EventFragment. onAttach must run first, because it sets the URL base and the access
 * token that getUrl and photo binding read.
 */
package com.epam.sec.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.utils.CursorUtils;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.Application;
import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.analytics.Analytics;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.EventPresenterEntity;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.ui.base.BaseEntityFragment;
import com.epam.sec.ui.view.SimpleListView;
import com.epam.sec.util.ImageHelper;
import com.epam.sec.util.IntentUtil;
import com.epam.sec.util.TagsColoringSupport;
import com.epam.sec.util.TextUtil;
import com.epam.sec.util.UiUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresenterFragment extends BaseEntityFragment {

    public static final String ARG_NAV_SOURCE = "ARG_NAV_SOURCE";
    public static final String ARG_PRESENTER_ID = "ARG_PRESENTER_ID";
    public static final String ARG_PRESENTER_ACCOUNT_ID = "ARG_PRESENTER_ACCOUNT_ID";
    private static final String ARG_NAME = "NAME";
    /**
     * Table-qualified aliases keep the joined columns apart: the presenter and event tables both
     * have _id and description, so the presenter's own ones become _id and description, and the
     * event id becomes the event table name plus __id, which the event click listener reads back.
     */
    public static final String[] PROJECTION = new String[]{DBHelper.getTableName(PresenterEntity.class) + "._id AS _id", "full_name", "position", "photo_path", "email", "skype", "twitter", "facebook", "linkedin", DBHelper.getTableName(PresenterEntity.class) + ".description AS description", DBHelper.getTableName(EventEntity.class) + "._id AS " + DBHelper.getTableName(EventEntity.class) + "__id", "title", "tags"};
    /**
     * Qualified because _id exists in more than one joined table; the single placeholder is filled
     * by getSelectionArgs.
     */
    public static final String SELECTION = DBHelper.getTableName(PresenterEntity.class) + "._id=?";
    /**
     * Built once with the selection placeholder inside. The outer joins keep the presenter row
     * even when no event links to it, which produces the empty-event row that hasNoEvents looks
     * for.
     */
    public static final String SQL = SQLiteQueryBuilder.buildQueryString(false, DBHelper.getTableName(PresenterEntity.class)
            + " LEFT OUTER JOIN " + DBHelper.getTableName(EventPresenterEntity.class) + " ON (" + DBHelper.getTableName(PresenterEntity.class) + "._id=" + DBHelper.getTableName(EventPresenterEntity.class) + ".presenterentity_id)"
            + " LEFT OUTER JOIN " + DBHelper.getTableName(EventEntity.class) + " ON (" + DBHelper.getTableName(EventPresenterEntity.class) + ".event_id=" + DBHelper.getTableName(EventEntity.class) + "._id)", PROJECTION, SELECTION, null, null, null, null);

    /**
     * Uses the same placeholder drawable for an empty URL, a failure and while loading, layered on
     * the app-wide displayer options.
     */
    private static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cloneFrom(Application.BITMAP_DISPLAYER_OPTIONS)
            .showImageForEmptyUri(R.drawable.ic_speaker_noimagebig)
            .showImageOnFail(R.drawable.ic_speaker_noimagebig)
            .showImageOnLoading(R.drawable.ic_speaker_noimagebig).build();

    /**
     * Set in onAttach. When it is null or empty, getUrl returns null; otherwise it is appended to
     * photo URLs as a query parameter.
     */
    private String mAccessToken = null;

    /**
     * Presenter endpoint base, built in onAttach; getUrl adds the query string.
     */
    private String mUrl = null;

    /**
     * Local row id as text, used as the selection argument and passed to the likes fragment.
     */
    private String mPresenterId = null;

    /**
     * Server-side account id, sent as the presenter query parameter and as the analytics
     * element_id.
     */
    private String mPresenterAccountId = null;

    /**
     * Created on the first bind that has events, then reused through swapCursor while the same
     * list view holds it.
     */
    private SimpleCursorAdapter mEventsAdapter = null;
    /**
     * Built once per view in bindView and refilled from every new cursor.
     */
    private ContactsAdapter contactsAdapter;

    /**
     * All four values go into the arguments bundle so they survive fragment recreation; onCreate
     * throws if accountId is empty.
     */
    public static PresenterFragment newInstance(long id, String accountId, String name, String navigationSource) {
        PresenterFragment presenterFragment = new PresenterFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(ARG_PRESENTER_ID, id);
        arguments.putString(ARG_PRESENTER_ACCOUNT_ID, accountId);
        arguments.putString(ARG_NAV_SOURCE, navigationSource);
        arguments.putString(ARG_NAME, name);
        presenterFragment.setArguments(arguments);

        return presenterFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate and the view callbacks, so the URL and token exist before
        // anything reads them.
        mUrl = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/presenter.json";
        mAccessToken = AuthHelper.getAuthToken(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Kept as a string because it feeds the String[] selection arguments.
        mPresenterId = String.valueOf(getArguments().getLong(ARG_PRESENTER_ID));
        mPresenterAccountId = getArguments().getString(ARG_PRESENTER_ACCOUNT_ID);
        if (StringUtil.isEmpty(mPresenterId)) {
            throw new IllegalStateException(ARG_PRESENTER_ID + " should contain presenter id");
        }

        // Fails fast here, because getUrl and the likes fragment both need the account id.
        if (StringUtil.isEmpty(mPresenterAccountId)) {
            throw new IllegalStateException(ARG_PRESENTER_ACCOUNT_ID + " should contain presenter accountId");
        }

        String analyticsSource = getArguments().getString(ARG_NAV_SOURCE);
        // A missing navigation source is sent as Unknown, e.g. element_id=acc and
        // current_screen=Unknown.
        Map<String, String> params = new HashMap<>();
        params.put("element_id", mPresenterAccountId);
        if (!StringUtil.isEmpty(analyticsSource)) {
            params.put("current_screen", analyticsSource);

        } else {
            params.put("current_screen", "Unknown");
        }
        Analytics.track("Opened presenter", params);
    }


    @Override
    public void onActivityCreated(Bundle inState) {
        // The host activity must implement NavigationDrawerCallbacks or the cast throws; the
        // drawer indicator is turned off on this detail screen.
        super.onActivityCreated(inState);
        ((NavigationDrawerFragment.NavigationDrawerCallbacks) getActivity()).setDrawerIndicatorEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The title is the about_presenter string formatted with the name argument.
        setActionBarTitle(getString(R.string.about_presenter, getArguments().getString(ARG_NAME)));
        // Runs after super has built the view, so the likesHolder container already exists.
        initLikesFragment();
        return view;
    }

    private void initLikesFragment() {
        FragmentManager manager = getChildFragmentManager();
        // After recreation the child manager restores the likes fragment itself, so a new one is
        // added only when none is found.
        Fragment fragment = manager.findFragmentById(R.id.likesHolder);
        if (fragment == null) {
            fragment = LikePresenterFragment.newInstance(mPresenterId, mPresenterAccountId);
            manager.beginTransaction().add(R.id.likesHolder, fragment).commit();
        }
    }

    /**
     * Called for each new cursor. The contacts adapter and its click listener are built once for
     * each view, then only their data is replaced.
     */
    @Override
    public void bindView(Cursor cursor) {
        super.bindView(cursor);
        View rootView = getView();
        SimpleListView contactsLv = (SimpleListView) UiUtils.findById(R.id.presenter_contacts, rootView);
        // The adapter is rebuilt when the view was recreated and the new list has no adapter, even
        // if the field survived from the old view.
        if (contactsAdapter == null || contactsLv.getAdapter() == null) {
            contactsAdapter = new ContactsAdapter(getActivity());
            contactsLv.setAdapter(contactsAdapter);
            contactsLv.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
                @Override
                public void onItemClick(SimpleListView parent, View view, int position, long id) {
                    Contact item = contactsAdapter.getItem(position);
                    performContactAction(item);
                }
            });
        }
        // Contacts are read from the current cursor row, while the events list uses the whole
        // cursor.
        fillContactsAdapter(cursor);
        bindEventsList(cursor, rootView);
    }

    protected void bindEventsList(Cursor cursor, View view) {
        SimpleListView simpleListView = (SimpleListView) view.findViewById(R.id.presenter_events);
        View label = UiUtils.findById(R.id.presenter_session_label, view);
        // When only the empty-event row is present, both the label and the list are hidden.
        if (hasNoEvents(cursor)) {
            label.setVisibility(View.GONE);
            simpleListView.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
            simpleListView.setVisibility(View.VISIBLE);
            // The adapter is reused only while this view's list still holds it; swapCursor
            // replaces its data.
            if (mEventsAdapter != null && simpleListView.getAdapter() != null) {
                mEventsAdapter.swapCursor(cursor);
            } else {
                prepareEventsAdapter(cursor, simpleListView);
            }
        }
    }

    private void prepareEventsAdapter(Cursor cursor, SimpleListView simpleListView) {
        // Each row maps title and tags. The click reads the aliased event id column from the
        // tapped row and opens EventFragment with the source Presenter Details.
        mEventsAdapter = new EventsCursorAdapter(cursor);
        simpleListView.setAdapter(mEventsAdapter);
        simpleListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(SimpleListView parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
                Long eventId = cursor.getLong(cursor.getColumnIndex(DBHelper.getTableName(EventEntity.class) + "__id"));
                Fragment fragment = EventFragment.newInstance(eventId, "Presenter Details");
                showFragment(fragment);
            }
        });
    }

    // The outer join yields a single row with empty event columns when the presenter has no events
    protected boolean hasNoEvents(Cursor cursor) {
        return cursor.getCount() == 1 && TextUtils.isEmpty(CursorUtils.getString("title", cursor)) && TextUtils.isEmpty(CursorUtils.getString("tags", cursor));
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_presenter;
    }

    @Override
    public String[] getSelectionArgs() {
        // Matches the single placeholder in SELECTION inside the prebuilt SQL.
        return new String[]{mPresenterId};
    }

    @Override
    public String getSelection() {
        return SELECTION;
    }

    @Override
    public Uri getUri() {
        // Combines the prebuilt join SQL with the presenter entity URI through ModelContract, so
        // the query runs the join rather than a plain table read.
        return ModelContract.getSQLQueryUri(SQL, ModelContract.getUri(PresenterEntity.class)) ;
    }

    @Override
    public String getUrl() {
        // Returns null when there is no token; otherwise it yields base +
        // /bin/epamsec/presenter.json?presenter=<account
        // id>&token=<token>&conferenceid=winter2014.
        return !StringUtil.isEmpty(mAccessToken) ? mUrl + "?presenter=" + mPresenterAccountId + "&token=" + mAccessToken + "&conferenceid=winter2014" : null;
    }

    @Override
    public String getProcessorKey() {
        return "core:presenter:processor";
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected String[] getColumns() {
        // Parallel to getControlIds by index: each column pairs with the view at the same
        // position, e.g. photo_path with presenter_photo.
        return new String[]{"full_name", "position", "photo_path", "description"};
    }

    @Override
    protected int[] getControlIds() {
        return new int[]{R.id.presenter_full_name, R.id.presenter_position, R.id.presenter_photo, R.id.presenter_description};
    }

    @Override
    public void bindControlView(Cursor cursor, View controlView, String data) {
        // The description case has no break, so the base binding receives the HTML-stripped text;
        // visibility is decided from the raw value first.
        switch (controlView.getId()) {
            case R.id.presenter_photo:
                bindPresenterPhoto((ImageView) controlView, data);
                break;
            case R.id.presenter_description:
                controlView.setVisibility(TextUtils.isEmpty(data) ? View.GONE : View.VISIBLE);
                data = TextUtil.removeHtml(data);
            default:
                super.bindControlView(cursor, controlView, data);
                break;
        }

    }

    private void bindPresenterPhoto(ImageView imageView, String photoSrc) {
        String imageSrc;
        if (!TextUtils.isEmpty(photoSrc)) {
            imageSrc = ImageHelper.getThumbnailUrl(imageView, photoSrc);
            // The token goes in as a query parameter. An empty path skips this step, so the loader
            // shows the empty-URI placeholder.
            imageSrc += "?token=" + mAccessToken;
        } else {
            imageSrc = photoSrc;
        }
        ImageLoader.getInstance().displayImage(imageSrc, imageView, DISPLAY_IMAGE_OPTIONS);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public long getCacheExpiration() {
        // The expiry comes from an integer resource, so reading it requires the fragment to be
        // attached.
        return getResources().getInteger(R.integer.cache_exp_presenter);
    }

    /**
     * Binds title and tags for each event row; tags get colored spans and collapse when empty.
     */
    private class EventsCursorAdapter extends SimpleCursorAdapter {

        public EventsCursorAdapter(Cursor cursor) {
            super(PresenterFragment.this.getActivity(), R.layout.list_item_presenter_events, cursor, new String[]{"title", "tags"}, new int[]{R.id.event_title, R.id.event_tags}, 0);
        }

        @Override
        public void setViewText(TextView v, String text) {
            switch (v.getId()) {
                case R.id.event_tags:
                    if (TextUtils.isEmpty(text)) {
                        // GONE for empty tags so the row takes no space for them; VISIBLE is set
                        // again in the other branch because row views are recycled.
                        v.setVisibility(View.GONE);
                    } else {
                        TagsColoringSupport tagsColoringSupport = TagsColoringSupport.getInstance();
                        v.setText(tagsColoringSupport.getSpannableForTags(text));
                        v.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    super.setViewText(v, text);
                    break;
            }
        }

    }

    /**
     * Each type carries the icon drawn on the right of its contact row.
     */
    private enum ContactType {
        EMAIL(R.drawable.btn_contacts_mail),
        TWITTER(R.drawable.btn_contacts_tw),
        LINKED_IN(R.drawable.btn_contacts_in),
        FACEBOOK(R.drawable.btn_contacts_f),
        SKYPE(R.drawable.btn_contacts_s);
        private final int iconResource;

        ContactType(int iconResource) {
            this.iconResource = iconResource;
        }

        public int getIconResource() {
            return iconResource;
        }
    }

    /**
     * Holds the raw column value with its type; HTML is stripped only when the value is shown or
     * acted on.
     */
    private class Contact {
        private final String contact;
        private final ContactType type;

        private Contact(String contact, ContactType type) {
            this.contact = contact;
            this.type = type;
        }

        public String getContact() {
            return contact;
        }

        public ContactType getType() {
            return type;
        }
    }

    private void performContactAction(Contact contact) {
        Context ctx = getActivity();

        // The stored value may carry HTML, so it is stripped before going to the intent helpers.
        String accountId = TextUtil.removeHtml(contact.getContact());
        switch (contact.getType()) {
            case EMAIL:
                IntentUtil.sendEmail(ctx, accountId);
                break;
            case SKYPE:
                IntentUtil.viewSkype(ctx, accountId);
                break;
            case TWITTER:
                IntentUtil.viewTwitter(ctx, accountId);
                break;
            case FACEBOOK:
                IntentUtil.viewFacebook(ctx, accountId);
                break;
            case LINKED_IN:
                IntentUtil.viewLinkedIn(ctx, accountId);
                break;
        }
    }

    private void fillContactsAdapter(Cursor cursor) {
        // The order of these calls sets the display order. Empty columns are skipped, so a
        // presenter with only email and skype gets two rows, in that order.
        ArrayList<Contact> contacts = new ArrayList<>();
        addContact(cursor, contacts, "email", ContactType.EMAIL);
        addContact(cursor, contacts, "twitter", ContactType.TWITTER);
        addContact(cursor, contacts, "linkedin", ContactType.LINKED_IN);
        addContact(cursor, contacts, "facebook", ContactType.FACEBOOK);
        addContact(cursor, contacts, "skype", ContactType.SKYPE);
        // Replaces the whole list and notifies the view.
        contactsAdapter.setData(contacts);
    }

    private void addContact(Cursor cursor, ArrayList<Contact> contacts, String columnName, ContactType type) {
        String value = CursorUtils.getString(columnName, cursor);
        if (!TextUtils.isEmpty(value)) {
            contacts.add(new Contact(value, type));
        }
    }

    private static class ContactsAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        /**
         * Null until setData is called; getCount treats null as zero.
         */
        private List<Contact> contacts;

        public ContactsAdapter(Context ctx) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setData(List<Contact> contacts) {
            this.contacts = contacts;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return contacts == null ? 0 : contacts.size();
        }

        @Override
        public Contact getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because contacts have no ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given; otherwise it inflates a new one without
            // attaching it to the parent.
            TextView result = (TextView) convertView;
            if (result == null) {
                result = (TextView) inflater.inflate(R.layout.list_item_presenter_contact, parent, false);
            }
            Contact item = getItem(position);
            result.setText(TextUtil.removeHtml(item.getContact()));
            ContactType type = item.getType();
            // Puts the type's icon in the right-hand drawable slot.
            result.setCompoundDrawablesWithIntrinsicBounds(0, 0, type.getIconResource(), 0);
            return result;
        }
    }
}
