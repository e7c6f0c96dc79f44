/*
 * Binds comment rows for a SimpleCursorAdapter: it formats the date column, colors the tags column
 * and joins the user's first and last names, and returns false for any other view id so the
 * adapter applies its default binding.
 */
package com.epam.sec.ui.view;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import by.istin.android.xcore.utils.CursorUtils;

import com.epam.sec.Constants;
import com.epam.sec.R;
import com.epam.sec.util.TagsColoringSupport;

public final class CommentsViewBinder implements SimpleCursorAdapter.ViewBinder {



	@Override
	public boolean setViewValue(View view, Cursor cursor,
			int columnIndex) {
		switch (view.getId()) {
		
		case R.id.comment_date: {
			TextView textView = (TextView) view;
			// The column is read as epoch milliseconds and formatted with the shared short date
			// and time format.
			Long date = cursor.getLong(columnIndex);
			textView.setText(Constants.SDF_DATE_SHORT_TIME_SHORT.format(date));
			break;
		}
		case R.id.comment_event_tags: {
			String tags = cursor.getString(columnIndex);
			Spannable spannable = TagsColoringSupport.getInstance().getSpannableForTags(tags);
			TextView textView = (TextView) view;
			textView.setText(spannable);
			break;
		}
		case R.id.comment_user_name: {
			// The name is read by column name rather than columnIndex. A null part is left out.
			String firstName = CursorUtils.getString("user_first_name", cursor);
			String lastName = CursorUtils.getString("user_last_name", cursor);
			// Joining with a space and trimming drops the separator when a part is missing; a
			// first name on its own yields just that name.
			String fullName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
			TextView textView = (TextView) view;
			textView.setText(fullName);
			break;
		}
		default:
			return false;
		}
		// Returning true tells the adapter this view is already bound.
		return true;
	}
}
