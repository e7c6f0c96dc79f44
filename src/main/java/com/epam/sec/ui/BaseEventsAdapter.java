/*
 * Shared base for cursor-backed event lists: it binds an event row's title, a line joining
 * presenters and location, and a coloured tag line. Views are inflated from the layout passed to
 * the constructor, and each view carries a holder that caches its three TextViews. Subclasses
 * supply that holder through buildEventViewHolder and can hide the location or the tags per row by
 * overriding the two shouldDisplay hooks.
 */
package com.epam.sec.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.istin.android.xcore.utils.CursorUtils;

import com.epam.sec.R;
import com.epam.sec.util.TagsColoringSupport;
import com.epam.sec.util.UiUtils;

/**
 * Base class, which contains common functionality for events UI.
 */
public abstract class BaseEventsAdapter extends SimpleCursorAdapter {

    protected static final int VIEW_TYPE_EVENT = 0;

    protected final LayoutInflater inflater;

    public BaseEventsAdapter(Context context, Cursor cursor, int layout) {
        // The from and to arrays are empty, so SimpleCursorAdapter binds nothing itself; all
        // binding happens in bindEventView.
        super(context, layout, cursor, new String[0], new int[0], 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(ctx, cursor, parent);
        // Each view keeps its holder as its tag so that recycled views skip findViewById;
        // bindEventView casts the tag back.
        view.setTag(buildEventViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {
        // Routes all binding through the overridable bindEventView.
        bindEventView(view, cursor, ctx);
    }

    /**
     * Reads the columns title, PRESENTERS, name and tags, so the adapter's cursor must supply
     * them.
     */
    protected void bindEventView(final View view, final Cursor cursor, final Context ctx) {

        BaseEventViewHolder viewHolder = (BaseEventViewHolder) view.getTag();
        viewHolder.name.setText(CursorUtils.getString("title", cursor));
        final String presenters = CursorUtils.getString("PRESENTERS", cursor);

        final StringBuilder presentersAndLocation = new StringBuilder();
        if (!TextUtils.isEmpty(presenters)) {
            presentersAndLocation.append(presenters);
        }
        if (shouldDisplayLocation(cursor)) {
            final String location = CursorUtils.getString("name", cursor);
            // The separator is added only when both parts are present. For example, presenters "A,
            // B" and location "Hall" give "A, B | Hall", while no presenters gives just "Hall".
            if (!TextUtils.isEmpty(location) && !TextUtils.isEmpty(presenters)) {
                presentersAndLocation.append(" | ");
            }
            presentersAndLocation.append(TextUtils.isEmpty(location) ? "" : location);
        }

        // If neither presenters nor location is shown, the line is hidden rather than left blank.
        if (TextUtils.isEmpty(presentersAndLocation)) {
            viewHolder.presenter_and_location.setVisibility(View.GONE);
        } else {
            viewHolder.presenter_and_location.setText(presentersAndLocation);
            viewHolder.presenter_and_location.setVisibility(View.VISIBLE);
        }

        String tags = CursorUtils.getString("tags", cursor);
        // Tags are shown only when the subclass allows it and the row has tags; otherwise the view
        // is set to GONE, which clears any state left by a recycled view.
        if (shouldDisplayTags(cursor) && android.text.TextUtils.isEmpty(tags) == false) {
            Spannable spannable = TagsColoringSupport.getInstance().getSpannableForTags(tags);
            viewHolder.tags.setText(spannable);
            viewHolder.tags.setVisibility(View.VISIBLE);
        }else {
            viewHolder.tags.setVisibility(View.GONE);
        }
    }

    /**
     * Hook for subclasses; by default every row shows its location.
     */
    protected boolean shouldDisplayLocation(Cursor cursor) {
        return true;
    }

    protected boolean shouldDisplayTags(Cursor cursor) {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the same view type, so recycled views always have a holder of the same
        // kind.
        return VIEW_TYPE_EVENT;
    }

    protected abstract BaseEventViewHolder buildEventViewHolder(View view);

    /**
     * Caches the title, presenters-and-location and tags views; the layout must contain all three
     * ids.
     */
    protected static class BaseEventViewHolder {
        public final TextView name;
        public final TextView presenter_and_location;
        public final TextView tags;

        public BaseEventViewHolder(View view) {
            name = (TextView) UiUtils.findById(R.id.event_title, view);
            presenter_and_location = (TextView) UiUtils.findById(R.id.event_presenters_and_location, view);
            tags = (TextView) UiUtils.findById(R.id.event_tags, view);
        }

    }
}
