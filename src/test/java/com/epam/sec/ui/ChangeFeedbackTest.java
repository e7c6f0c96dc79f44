/*
 * Checks the feedback screen reached through drawer row 5. Empty text only shows a toast. A send
 * disables the send menu item until the answer arrives, and then the text is cleared. Leaving the
 * screen while a send is still pending must still end on the agenda.
 */
package com.epam.sec.ui;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.epam.sec.R;
import com.epam.sec.support.ServerTest;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import static com.epam.sec.sync.ChangeSyncTest.openDrawerRow;
import static com.epam.sec.ui.BrowseAgendaTest.drawer;
import static com.epam.sec.ui.BrowseAgendaTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangeFeedbackTest extends ServerTest {

    /**
     * Builds a fresh menu and runs the activity's create and prepare panel calls, so the result
     * reflects the send item's state at the moment of the call.
     */
    static boolean sendEnabled(MainActivity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(0, menu);
        main.onPreparePanel(0, null, menu);
        return menu.findItem(R.id.feedback_send).isEnabled();
    }

    @Test
    public void feedbackIsSentClearedAndEmptyTextOnlyToasts() {
        MainActivity main = openDrawerRow(signIn(), 5);
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // Opens and closes the drawer, waiting each time, so that the feedback screen is shown
        // uncovered before its views are used.
        layout.openDrawer(GravityCompat.START);
        drawer(layout, true);
        layout.closeDrawer(GravityCompat.START);
        drawer(layout, false);
        assertTrue(top(main) instanceof FeedbackFragment);
        View send = main.findViewById(R.id.feedback_send);
        send.performClick();
        assertEquals(main.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        // An empty send sets nothing in flight, so the send item stays enabled.
        assertTrue(sendEnabled(main));

        EditText text = main.findViewById(R.id.feedback_text);
        text.setText("Great app");
        send.performClick();
        // While the send is waiting for its answer, the send item is disabled.
        assertFalse(sendEnabled(main));
        settle();
        assertEquals(main.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", text.getText().toString());
        assertTrue(sendEnabled(main));

        // the screen is left before the answer arrives
        text.setText("Sent on the way out");
        send.performClick();
        // Navigation drawer item 0 is chosen before the pending send has answered.
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(0);
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertTrue(top(main) instanceof AgendaFragment);
    }
}
