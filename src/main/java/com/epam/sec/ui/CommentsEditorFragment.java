/*
 * Screen for writing a comment on a conference session, which is posted through CommentsHelper.
 * The event id and title live in the fragment arguments: the session button opens
 * SessionPickerFragment with those same arguments, and onResume rereads them each time, so the
 * chosen session is shown on the button. The post menu item checks that a session is chosen and
 * the text is not empty, posts the comment and pops the back stack. The keyboard is shown when the
 * view is created and hidden when it is destroyed.
 */
package com.epam.sec.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.R;
import com.epam.sec.ui.base.BaseFragment;
import com.epam.sec.ui.base.NavigationHelper;
import com.epam.sec.util.KeyboardUtils;
import com.epam.sec.util.UiUtils;

public class CommentsEditorFragment extends BaseFragment {

    public static final String ARG_EVENT_ID = "ARG_EVENT_ID";
    public static final String ARG_EVENT_TITLE = "ARG_EVENT_TITLE";

    /**
     * The picker gets this fragment's own arguments Bundle, not a copy, so changes made to it
     * while the picker is shown are seen here in onResume.
     */
    private final View.OnClickListener selectSessionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final SessionPickerFragment fragment = SessionPickerFragment.newInstance();
            fragment.setArguments(getArguments());
            NavigationHelper.showFragment(getActivity(), fragment);
        }
    };
    /**
     * Passed to KeyboardUtils when the keyboard is shown for the comment field.
     */
    private final Handler handler = new Handler();
    private EditText mCommentsEditText;
    private Button mSelectSessionButton;
    /**
     * An id of zero or less means no session is chosen yet; posting is refused in that case.
     */
    private long mEventId;
    private String mEventTitle;

    public static CommentsEditorFragment newInstance() {
        // Opens the editor with no session chosen: id 0 and an empty title.
        return newInstance(0, "");
    }

    public static CommentsEditorFragment newInstance(final long eventId, final String eventTitle) {
        final Bundle bundle = new Bundle();
        bundle.putLong(ARG_EVENT_ID, eventId);
        bundle.putString(ARG_EVENT_TITLE, eventTitle);
        final CommentsEditorFragment commentsEditorFragment = new CommentsEditorFragment();
        commentsEditorFragment.setArguments(bundle);
        return commentsEditorFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_comments_editor;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_comments_editor, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setActionBarTitle(R.string.add_comment);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSelectSessionButton = (Button) UiUtils.findById(R.id.select_session_button, view);
        mSelectSessionButton.setOnClickListener(selectSessionOnClickListener);
        mCommentsEditText = (EditText) UiUtils.findById(R.id.comment_edit_text, view);
        KeyboardUtils.showKeyboard(handler, mCommentsEditText, getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read here rather than in onCreate so that a session chosen in the picker is seen when
        // this fragment comes back.
        mEventId = getArguments().getLong(ARG_EVENT_ID);
        mEventTitle = getArguments().getString(ARG_EVENT_TITLE);
        // The button keeps its default label until a real session id is present.
        if (mEventId > 0) {
            mSelectSessionButton.setText(mEventTitle);
        }
    }

    @Override
    public void onDestroyView() {
        // Hidden before the view is torn down, while the edit text is still attached.
        KeyboardUtils.hideKeyboard(mCommentsEditText, getActivity());
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;
        switch (item.getItemId()) {
            // Only the post item is handled here; every other item goes to the base class.
            case R.id.post_comment:
                onAddCommentItemSelected();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void doBack() {
        // Leaves the editor by popping the activity's back stack, returning to the previous
        // screen.
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
    }

    private void onAddCommentItemSelected() {
        final String comment = mCommentsEditText.getText().toString();

        // The session is checked before the text, so with neither present the user sees only the
        // session warning.
        if (mEventId <= 0) {
            showToastNotification(R.string.warning_session_empty);
        } else if (StringUtil.isEmpty(comment)) {
            showToastNotification(R.string.warning_comment_empty);
        } else {
            // The comment is handed to CommentsHelper and the screen closes right away, without
            // waiting for the result.
            CommentsHelper.postComment(getActivity(), mEventId, comment);

            doBack();
        }
    }

    protected void showToastNotification(final int notificationId) {
        final String notification = getActivity().getString(notificationId);
        Toast.makeText(getActivity(), notification, Toast.LENGTH_SHORT).show();
    }

}
