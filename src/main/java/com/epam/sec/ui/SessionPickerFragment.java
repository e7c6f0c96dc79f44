/*
 * Reuses the sessions list as a picker. A tap writes the chosen event's _id and title into this
 * fragment's own arguments bundle and pops the back stack, and the drawer indicator is always
 * turned off.
 */
package com.epam.sec.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import by.istin.android.xcore.utils.CursorUtils;

public final class SessionPickerFragment extends SessionsListFragment {

    public static SessionPickerFragment newInstance() {
        return new SessionPickerFragment();
    }

    @Override
    public void setDrawerIndicator(boolean isEnable) {
        super.setDrawerIndicator(false);
    }

    @Override
    public void onListItemClick(Cursor data, View view, int position, long id) {
        Bundle args = getArguments();
        // With no arguments bundle there is nowhere to put the choice, so the tap does nothing.
        if (args!=null) {
            args.putLong("ARG_EVENT_ID", CursorUtils.getLong("_id", data));
            args.putString("ARG_EVENT_TITLE", CursorUtils.getString("title", data));
            doBack();
        }
    }

    private void doBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

}
