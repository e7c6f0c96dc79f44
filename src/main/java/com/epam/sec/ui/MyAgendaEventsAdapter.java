/*
 * Binds agenda rows. The base adapter fills the shared event fields, and this subclass adds a
 * start-to-end time range through a holder that also keeps the time TextView.
 */
package com.epam.sec.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import by.istin.android.xcore.utils.CursorUtils;

import com.epam.sec.Constants;
import com.epam.sec.R;
import com.epam.sec.util.UiUtils;

public class MyAgendaEventsAdapter extends BaseEventsAdapter {

    public MyAgendaEventsAdapter(Context context, Cursor cursor) {
        super(context, cursor, R.layout.list_item_myagenda);
    }

    @Override
    protected void bindEventView(View view, Cursor cursor, Context ctx) {
        super.bindEventView(view, cursor, ctx);

        // The cast needs the view's tag to be the holder built by buildEventViewHolder.
        MyEventViewHolder h = (MyEventViewHolder) view.getTag();

        // These names match the aliases in MyAgendaFragment's projection. SDF_TIME_SHORT formats
        // the values as epoch milliseconds.
        long startDateTime = CursorUtils.getLong("start_date_time", cursor);
        long endDateTime = CursorUtils.getLong("end_date_time", cursor);

        h.time.setText(ctx.getString(R.string.from_to_time_range, Constants.SDF_TIME_SHORT.format(startDateTime),
                Constants.SDF_TIME_SHORT.format(endDateTime)));
    }

    @Override
    protected BaseEventViewHolder buildEventViewHolder(View parent) {
        return new MyEventViewHolder(parent);
    }

    protected static class MyEventViewHolder extends BaseEventViewHolder {
        public final TextView time;

        private MyEventViewHolder(View parent) {
            super(parent);
            this.time = (TextView) UiUtils.findById(R.id.event_time, parent);
        }
    }
}
