/*
 * Sessions list adapter: a BaseEventsAdapter with the sessions row layout and a plain
 * BaseEventViewHolder for each row.
 */
package com.epam.sec.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.epam.sec.R;

public class SessionsAdapter extends BaseEventsAdapter {

    public SessionsAdapter(Context context, Cursor c) {
        super(context, c, R.layout.list_item_sessions_event);
    }

    @Override
    protected BaseEventViewHolder buildEventViewHolder(View view) {
        return new BaseEventViewHolder(view);
    }


}
