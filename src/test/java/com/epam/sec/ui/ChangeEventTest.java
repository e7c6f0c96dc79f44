/*
 * Checks that favourite, like and rating changes made on event and speaker screens are stored at
 * once, flagged through a dirty column, and then sent to the test server by sync. Before each
 * test, it signs in and drains loads. openEvent shows an event and waits until its title, likes
 * and voice count are bound. It also provides longPress and barTitle, which ChangeCommentsTest
 * uses for selection mode.
 */
package com.epam.sec.ui;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.epam.sec.R;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.model.RatingEntity;
import com.epam.sec.support.ServerTest;
import com.epam.sec.ui.base.NavigationHelper;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.epam.sec.sync.ChangeSyncTest.ask;
import static com.epam.sec.sync.ChangeSyncTest.drainLoads;
import static com.epam.sec.sync.ChangeSyncTest.openDrawerRow;
import static com.epam.sec.sync.ChangeSyncTest.syncRequests;
import static com.epam.sec.sync.ChangeSyncTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangeEventTest extends ServerTest {

    MainActivity main;

    @Before
    public void signInFirst() {
        main = signIn();
        drainLoads();
    }

    /** Presses a list row as a finger does: down, hold past the long-press timeout, up. */
    public static void longPress(ListView list, int position) {
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper for two seconds while the finger is down lets the long-press
        // timeout fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The up event is stamped 2000 ms after the down event, matching the idled time.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns null whenever the contextual action bar is hidden, that is, when no selection mode
     * is active.
     */
    public static String barTitle(MainActivity main) {
        View bar = main.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        return bar.isShown() ? ((android.support.v7.internal.widget.ActionBarContextView) bar).getTitle().toString() : null;
    }

    boolean bound(int id) {
        TextView view = main.findViewById(id);
        return view != null && view.length() > 0;
    }

    void openEvent(long id) {
        NavigationHelper.showFragment(main, EventFragment.newInstance(id, "Agenda"));
        // Waits for all three views, then drains the loads still running, so later asserts see
        // settled values.
        await(() -> bound(R.id.event_title) && bound(R.id.likes) && bound(R.id.rating_total_voices));
        drainLoads();
    }

    @Test
    public void favouriteIsSyncedListedAndDeletedFromMyFavorites() throws Exception {
        openEvent(2005);
        CheckBox favorite = main.findViewById(R.id.event_favorite);
        assertFalse(favorite.isChecked());
        int requests = syncRequests();
        favorite.performClick();
        // A favourite click marks the event dirty with "1" and also requests a sync.
        await(() -> "1".equals(value(EventEntity.class, "dirty", "_id=2005")) && syncRequests() > requests);
        sync();
        assertEquals("0", value(EventEntity.class, "dirty", "_id=2005"));
        assertTrue(ask(server.getBaseUrl(), "favorite.json?eventid=2005").contains("\"favorite\""));

        // Drawer row 1 lists favourites: the event just added and one that was already there.
        ListView list = openDrawerRow(main, 1).findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("9:30 AM – 10:30 AM", ((TextView) list.getChildAt(0).findViewById(R.id.event_time)).getText().toString());
        longPress(list, 0);
        assertEquals("1 item selected", barTitle(main));
        main.findViewById(R.id.action_delete).performClick();
        await(() -> barTitle(main) == null);
        await(() -> list.getCount() == 1);
        sync();
        // Deleting row 0 unfavourites event 2002, so that event sorts first in the list.
        assertTrue(ask(server.getBaseUrl(), "favorite.json?eventid=2002").contains("\"unfavorite\""));
    }

    @Test
    public void eventAndSpeakerLikesMoveAtOnceAndAreSynced() throws Exception {
        openEvent(2004);
        CheckBox likes = main.findViewById(R.id.likes);
        assertTrue(likes.isChecked());
        assertEquals("2", likes.getText().toString());
        likes.performClick();
        await(() -> "1".equals(likes.getText().toString()));
        // Unliking marks the event dirty with "2", a different value from the "1" that the
        // favourite change sets.
        assertEquals("2", value(EventEntity.class, "dirty", "_id=2004"));
        sync();
        assertEquals("0", value(EventEntity.class, "dirty", "_id=2004"));
        assertTrue(ask(server.getBaseUrl(), "vote.json?eventid=2004").contains("\"likesCount\":1"));

        // Looks up the speaker's row id by account id, since the detail fragment needs both.
        long id = Long.parseLong(value(PresenterEntity.class, "_id", "account_id='elena_smirnova'"));
        NavigationHelper.showFragment(main, PresenterFragment.newInstance(id, "elena_smirnova", "Elena", "Speakers"));
        await(() -> bound(R.id.likes));
        drainLoads();
        CheckBox speakerLikes = main.findViewById(R.id.likes);
        assertEquals("1", speakerLikes.getText().toString());
        speakerLikes.performClick();
        await(() -> "0".equals(speakerLikes.getText().toString()));
        // A speaker unlike marks the presenter row dirty with "1".
        assertEquals("1", value(PresenterEntity.class, "dirty", "_id=" + id));
        sync();
        assertEquals("0", value(PresenterEntity.class, "dirty", "_id=" + id));
        assertTrue(ask(server.getBaseUrl(), "presenter.vote.json?presenter=elena_smirnova").contains("\"likesCount\":0"));
    }

    @Test
    public void ownRatingIsStoredSyncedAndAverageShown() throws Exception {
        openEvent(2005);
        int requests = syncRequests();
        // the user's own change: four steps to the right
        RatingBar bar = main.findViewById(R.id.user_ratingbar);
        // Each right key press moves the rating by one step; four presses give 4.
        for (int i = 0; i < 4; i++) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(4f, bar.getRating(), 0);
        await(() -> "1".equals(value(RatingEntity.class, "dirty", "eventId=2005")) && syncRequests() > requests);
        sync();
        // The average and the voice count change only after the sync, once the server has counted
        // the rating.
        await(() -> "1".equals(((TextView) main.findViewById(R.id.rating_total_voices)).getText().toString()));
        assertEquals(4f, ((RatingBar) main.findViewById(R.id.ratingbar_average)).getRating(), 0);
        assertEquals("0", value(RatingEntity.class, "dirty", "eventId=2005"));
        assertTrue(ask(server.getBaseUrl(), "event.rate.json?eventid=2005").contains("\"voicesCount\":1"));
    }
}
