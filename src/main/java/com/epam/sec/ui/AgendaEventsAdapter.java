/*
 * Cursor adapter for the agenda list that draws two kinds of rows: breaks, whose track is
 * "Breaks", and events, which are all other tracks. The row type is worked out from each row's
 * track and decides both how the view is made and how it is bound. Each row's height is scaled to
 * the event length against the hour height resource. Event rows also get a favorite checkbox that
 * saves changes in a background task, a special background for the keynotes track, and fewer title
 * lines for short events. Break rows are disabled.
 */
package com.epam.sec.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import by.istin.android.xcore.utils.CursorUtils;

import com.epam.sec.R;
import com.epam.sec.util.UiUtils;

class AgendaEventsAdapter extends BaseEventsAdapter {

    private static final int VIEW_TYPE_EVENT = 0;
    private static final int VIEW_TYPE_BREAK = 1;
    /**
     * Has to match the number of distinct values getItemViewType can return.
     */
    public static final int VIEW_TYPES_COUNT = 2;

    public AgendaEventsAdapter(Context context, Cursor cursor) {
        super(context, cursor, R.layout.list_item_room_events);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The type comes from the cursor's current row, so breaks are inflated from their own
        // layout.
        int position = cursor.getPosition();
        int viewType = getItemViewType(position);
        View view;
        switch (viewType) {
            case VIEW_TYPE_BREAK:
                view = newBreakView(viewGroup);
                break;
            default:
                view = super.newView(context, cursor, viewGroup);
                break;
        }
        return view;
    }

    @Override
    protected BaseEventsAdapter.BaseEventViewHolder buildEventViewHolder(View view) {
        return new AgendaEventViewHolder(view);
    }

    protected View newBreakView(ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.list_item_room_break, viewGroup, false);
        view.setTag(new BreakViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int position = cursor.getPosition();
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_BREAK:
                bindBreakView(view, cursor);
                break;
            default:
                super.bindView(view, context, cursor);
                break;
        }
        // Height is applied to both row types, so breaks are also sized by their length.
        bindDuration(view, cursor, context);
    }

    @Override
    protected void bindEventView(View view, Cursor cursor, Context context) {
        super.bindEventView(view, cursor, context);
        AgendaEventViewHolder holder = (AgendaEventViewHolder) view.getTag();
        bindFavorite(holder.favorite, cursor, context.getApplicationContext());

        long eventDuration = getEventDuration(cursor);
        // Events of 15 minutes or less, end included, get a single title line; longer ones use the
        // max lines resource.
        if (eventDuration <= FIFTEEN_MINUTES) {
            holder.name.setMaxLines(1);
        } else {
            holder.name.setMaxLines(context.getResources().getInteger(R.integer.agenda_event_title_max_lines));
        }

        bindBackground(view, cursor);
    }

    private void bindBackground(View view, Cursor cursor) {
        String track = CursorUtils.getString("track", cursor);

        // Only an exact match on the keynotes track gets the special background.
        int backgroundResourceId = "Keynotes and General".equals(track) ? R.drawable.agenda_list_event_special_background : R.drawable.agenda_list_event_background;

        view.setBackgroundResource(backgroundResourceId);
    }

    @Override
    protected boolean shouldDisplayTags(Cursor cursor) {
        long eventDuration = getEventDuration(cursor);
        // Tags are shown only for events longer than 15 minutes, the same limit that sets the
        // title lines.
        return eventDuration > FIFTEEN_MINUTES;
    }

    @Override
    protected boolean shouldDisplayLocation(Cursor cursor) {
        String track = CursorUtils.getString("track", cursor);
        return "Keynotes and General".equals(track);
    }

    private void bindDuration(View view, Cursor cursor, Context context) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        final long duration = getEventDuration(cursor);

        // A 45-minute event is 2,700,000 ms, which is 0.75 hours, so with an hour height of 120 px
        // the row is 90 px tall.
        final float hours = ((float)duration) / 3600000; //3600000 = 1 hour in milliseconds

        // The product is cut down to a whole pixel count, and it is zero or negative when the end
        // is not after the start.
        final int height = (int)(context.getResources().getDimension(R.dimen.agenda_hour_height) * hours);

        layoutParams.height = height;

        view.setLayoutParams(layoutParams);
    }

    private long getEventDuration(Cursor cursor) {
        long start = CursorUtils.getLong("start_date_time", cursor);
        long end = CursorUtils.getLong("end_date_time", cursor);

        return end - start;
    }

    private void bindFavorite(CheckBox favorite, Cursor cursor, final Context context) {
        // The old listener is removed first so setChecked on a reused view does not start a task
        // for another row.
        favorite.setOnCheckedChangeListener(null);
        boolean favouredByCurrentUser = CursorUtils.getBoolean("favoured_by_current_user", cursor);

        favorite.setChecked(favouredByCurrentUser);

        // Id and dirty flag are captured when the row is bound and passed to the task when the box
        // is toggled.
        final Long id = CursorUtils.getLong("_id", cursor);
        final int dirty = CursorUtils.getInt("dirty", cursor);

        favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                new ChangeEventFavoriteStatusAsyncTask(id, dirty, checked, context).execute();
            }
        });
    }

    private void bindBreakView(View view, Cursor cursor) {
        BreakViewHolder breakViewHolder = (BreakViewHolder) view.getTag();
        breakViewHolder.name.setText(CursorUtils.getString("title", cursor));
        breakViewHolder.location.setText(CursorUtils.getString("name", cursor));
    }

    @Override
    public boolean isEnabled(int position) {
        // Only event rows can be clicked; areAllItemsEnabled returning false makes the ListView
        // check this for each row.
        return getItemViewType(position) == VIEW_TYPE_EVENT;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the track from the row at the given position to decide its type.
        Cursor cursor = getItem(position);
        String track = CursorUtils.getString("track", cursor);
        return isBreak(track) ? VIEW_TYPE_BREAK : VIEW_TYPE_EVENT;
    }

    private boolean isBreak(String track) {
        return "Breaks".equals(track);
    }

    @Override
    public Cursor getItem(int position) {
        return (Cursor) super.getItem(position);
    }

    private static class AgendaEventViewHolder extends BaseEventViewHolder {
        public final CheckBox favorite;

        private AgendaEventViewHolder(View view) {
            super(view);
            favorite = (CheckBox) UiUtils.findById(R.id.event_favorite, view);
        }
    }

    private static class BreakViewHolder {
        public final TextView name;
        public final TextView location;

        private BreakViewHolder(View view) {
            name = (TextView) UiUtils.findById(R.id.event_title, view);
            location = (TextView) UiUtils.findById(R.id.location_name, view);
        }
    }

    /**
     * Fifteen minutes in milliseconds, 900,000, to compare with durations that are end minus
     * start.
     */
    private static final long FIFTEEN_MINUTES = 15 * 60 * 1000;
}
