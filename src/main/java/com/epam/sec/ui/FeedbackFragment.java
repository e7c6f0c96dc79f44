package com.epam.sec.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.R;
import com.epam.sec.analytics.Analytics;
import com.epam.sec.util.KeyboardUtils;
import com.epam.sec.util.UiUtils;

/**
 * Screen for composing free-text feedback; the send action stays disabled while a send is in
 * flight.
 */
public class FeedbackFragment extends Fragment {

    private EditText feedbackText;

    private final Handler handler = new Handler();

    /**
     * Set when a send starts and cleared when the callback arrives; read by onPrepareOptionsMenu
     * to disable the send item.
     */
    private boolean isSending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(R.string.feedback);
        Analytics.track("Opened feedback", "Menu");
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        feedbackText = (EditText) UiUtils.findById(R.id.feedback_text, view);
        // The handler is passed so the keyboard can be shown after the view is attached, focusing
        // the feedback field on open.
        KeyboardUtils.showKeyboard(handler, feedbackText, getActivity());
    }

    @Override
    public void onDestroyView() {
        // Runs before super so the field still belongs to a live view when the keyboard is
        // dismissed.
        KeyboardUtils.hideKeyboard(feedbackText, getActivity());
        super.onDestroyView();
    }

    /**
     * Add options menu to fragment view.
     * @param menu Activity menu.
     * @param inflater Inflater to create view elements.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_feedback, menu);
    }

    /**
     * Change behaviour of options menu elements.
     * @param item Selected menu item.
     * @return True if the menu item was handled and false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.feedback_send:
                sendFeedback();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Prepare action bar options menu to be opened.
     * @param menu Activity menu.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // While the drawer is open its own menu is shown, which has no send item.
        MenuItem sendItem = menu.findItem(R.id.feedback_send);
        if (sendItem != null) {
            sendItem.setEnabled(!isSending);
        }
    }

    private void sendFeedback() {
        String text = feedbackText.getText().toString();
        // Empty text is rejected locally with a toast and nothing is sent; isSending stays false.
        if (StringUtil.isEmpty(text)) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.feedback_empty), Toast.LENGTH_SHORT).show();
        } else {
            // Flag first, then invalidate, so the rebuilt menu sees the flag and disables send,
            // blocking a second tap.
            isSending = true;
            getActivity().supportInvalidateOptionsMenu();
            Analytics.sendFeedback(text, new Analytics.FeedbackCallback() {
                @Override
                public void sendFeedbackFinished(boolean isSuccess) {
                    FeedbackFragment.this.sendFeedbackFinished(isSuccess);
                }
            });
        }
    }

    /**
     * Called when sending the feedback has finished.
     * @param isSend true if the feedback was sent and false otherwise.
     */
    private void sendFeedbackFinished(boolean isSend) {
        // The screen may have been left before the callback arrives: then only the flag is reset.
        if (getView() == null) {
            isSending = false;
            return;
        }
        EditText editText = (EditText) getView().findViewById(R.id.feedback_text);
        if (isSend) {
            Analytics.track("Sent feedback");
            editText.setText("");
            Toast.makeText(getActivity(), getActivity().getString(R.string.feedback_success), Toast.LENGTH_SHORT).show();
            KeyboardUtils.hideKeyboard(feedbackText, getActivity());
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.feedback_error), Toast.LENGTH_SHORT).show();
        }
        // Reset on both success and failure so the send item is re-enabled either way.
        isSending = false;
        getActivity().supportInvalidateOptionsMenu();
    }

    public void setActionBarTitle(int textResId) {
        ((MainActivity) getActivity()).setActionBarTitle(textResId);
    }
}
