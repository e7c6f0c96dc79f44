/*
 * Checks that comments posted and deleted in the app are kept locally with a pending action and
 * are then carried to the test server by sync. Before each test, it signs in and drains loads. It
 * also sets ContentResolver's static content service to a proxy that returns false for every call,
 * so sync never looks pending. Tests read CommentEntity's action column: it is "1" after a local
 * post and "2" after a local delete. After a sync it is "0", or the deleted row is gone.
 */
package com.epam.sec.ui;

import android.content.ContentResolver;
import android.content.IContentService;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.epam.sec.R;
import com.epam.sec.model.CommentEntity;
import com.epam.sec.support.ServerTest;
import com.epam.sec.ui.base.NavigationHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import by.istin.android.xcore.provider.ModelContract;

import static com.epam.sec.sync.ChangeSyncTest.ask;
import static com.epam.sec.sync.ChangeSyncTest.drainLoads;
import static com.epam.sec.sync.ChangeSyncTest.openDrawerRow;
import static com.epam.sec.sync.ChangeSyncTest.syncRequests;
import static com.epam.sec.sync.ChangeSyncTest.value;
import static com.epam.sec.ui.ChangeEventTest.barTitle;
import static com.epam.sec.ui.ChangeEventTest.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangeCommentsTest extends ServerTest {

    /**
     * Set again before every test by signInFirst.
     */
    MainActivity main;

    @Before
    public void signInFirst() {
        main = signIn();
        drainLoads();
        // Robolectric has no content service for ContentResolver.isSyncPending: none is pending.
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IContentService.class}, (proxy, method, args) -> false));
    }

    /**
     * Reads a TextView from whatever layout the activity is showing at the time of the call.
     */
    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void commentIsPostedAndRemovedThroughSync() throws Exception {
        // The first sync after sign-in reports three inserted rows.
        assertEquals(3, sync().stats.numInserts);
        NavigationHelper.showFragment(main, EventFragment.newInstance(2002, "Agenda"));
        // Waits for both the comments button and a bound title, because the event loads
        // asynchronously.
        await(() -> main.findViewById(R.id.event_all_comments) != null && text(R.id.event_title).length() > 0);
        main.findViewById(R.id.event_all_comments).performClick();
        settle();
        ListView list = main.findViewById(android.R.id.list);
        await(() -> list.getCount() == 2);
        assertEquals("Where can I get the slides?", ((TextView) list.getChildAt(0).findViewById(R.id.comment_text)).getText().toString());
        // Refreshing the comments screen must request at least one more sync.
        int requests = syncRequests();
        ((AbstractCommentsFragment) shown()).refresh();
        assertTrue(syncRequests() > requests);

        main.findViewById(R.id.add_comment_button).performClick();
        settle();
        // The editor opened from an event already has that event selected as the session.
        assertEquals("Opening keynote: Engineering at scale", text(R.id.select_session_button));
        ((EditText) main.findViewById(R.id.comment_edit_text)).setText("See you there");
        main.findViewById(R.id.post_comment).performClick();
        await(() -> "1".equals(value(CommentEntity.class, "action", "text='See you there'")));
        sync();
        assertEquals("0", value(CommentEntity.class, "action", "text='See you there'"));
        String date = value(CommentEntity.class, "date", "text='See you there'");
        // After the sync, the stored date also serves as the comment's id on the server.
        assertTrue(ask(server.getBaseUrl(), "comments.json?from=0").contains("\"id\":" + date + ",\"date\":" + date + ",\"text\":\"See you there\""));

        ListView comments = main.findViewById(android.R.id.list);
        await(() -> comments.getCount() == 3);
        // Long-pressing row 1 starts no selection, while row 0, the new comment, does; the delete
        // below removes that comment.
        longPress(comments, 1);
        assertNull(barTitle(main));
        longPress(comments, 0);
        assertEquals("1 item selected", barTitle(main));
        main.findViewById(R.id.action_delete).performClick();
        await(() -> comments.getCount() == 2);
        // The deleted comment leaves the list at once but stays stored with action "2" until the
        // next sync.
        assertEquals("2", value(CommentEntity.class, "action", "text='See you there'"));
        sync();
        // After the sync, the row is gone both locally and from the server's comment list.
        assertNull(value(CommentEntity.class, "_id", "text='See you there'"));
        assertFalse(ask(server.getBaseUrl(), "comments.json?from=0").contains("See you there"));
    }

    @Test
    public void drawerEditorNeedsSessionAndTextThenPostsOneWholeComment() throws Exception {
        // Drawer row 4 opens the editor; posting with no session chosen only shows a warning.
        openDrawerRow(main, 4).findViewById(R.id.post_comment).performClick();
        assertEquals(main.getString(R.string.warning_session_empty), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.select_session_button).performClick();
        settle();
        ListView sessions = main.findViewById(android.R.id.list);
        await(() -> sessions.getCount() > 1);
        shadowOf(sessions).performItemClick(1);
        settle();
        assertEquals("Modern Android architecture", text(R.id.select_session_button));
        main.findViewById(R.id.post_comment).performClick();
        // With a session but no text, another warning shows and the editor stays open.
        assertEquals(main.getString(R.string.warning_comment_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof CommentsEditorFragment);

        // The text contains "&" and ":" so the check below can show that it reaches the server
        // unchanged.
        String comment = "Forms & errors: useful tips";
        ((EditText) main.findViewById(R.id.comment_edit_text)).setText(comment);
        main.findViewById(R.id.post_comment).performClick();
        settle();
        // A successful post leaves the editor and shows the agenda.
        assertTrue(shown() instanceof AgendaFragment);
        await(() -> "1".equals(value(CommentEntity.class, "action", "text='" + comment + "'")));
        sync();
        assertTrue(ask(server.getBaseUrl(), "comments.json?from=0").contains("\"text\":\"" + comment + "\""));

        // Loading the session's comments from the server must not add a second row for the comment
        // already posted.
        NavigationHelper.showFragment(main, EventCommentsFragment.newInstance(2004, "Modern Android architecture"));
        settle();
        drainLoads();
        Cursor rows = main.getContentResolver().query(ModelContract.getUri(CommentEntity.class), null, "text=?", new String[] {comment}, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }
}
