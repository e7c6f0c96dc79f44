/*
 * Checks how loaded and written rows land in the content provider's tables. loadAgenda() logs in
 * and runs the events request with the presenters request joined to it, which fills the events,
 * locations, presenters and link tables. sql() reads raw query results through the provider's SQL
 * URI. One test checks foreign keys and the room screen's query. The other checks that partial
 * writes keep the columns they do not carry: a like-count reply, an insert with explicit nulls,
 * and a batch update.
 */
package com.epam.sec.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;

import com.epam.sec.model.EventEntity;
import com.epam.sec.model.LocationEntity;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.processor.EventsProcessor;
import com.epam.sec.support.ServerTest;
import com.epam.sec.ui.RoomEventsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.service.AbstractExecutorService;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.CursorUtils;

import static com.epam.sec.service.DataRequestTest.count;
import static com.epam.sec.service.DataRequestTest.execute;
import static com.epam.sec.service.DataRequestTest.login;
import static com.epam.sec.service.DataRequestTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DataWriteTest extends ServerTest {

    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Both requests are forced with zero expiration, so they always hit the server. The joined
     * presenters request runs with its own processor key. The token is returned for later calls.
     */
    String loadAgenda() {
        String token = (String) login("anna123");
        DataSourceRequest agenda = request(server.getBaseUrl(), "events.all.json?token=" + token, true, 0);
        agenda.joinRequest(request(server.getBaseUrl(), "presenters.json?token=" + token, true, 0), "core:presenters:processor", "xcore:httpdatasource");
        execute(agenda, EventsProcessor.APP_SERVICE_KEY);
        return token;
    }

    /** Runs SQL through the provider's getSQLQueryUri form; returns column 0 of each row. */
    Object[] sql(String sql, String... args) {
        // Every value is read as a string, so numeric ids compare as text, for example "2006".
        Cursor cursor = resolver.query(ModelContract.getSQLQueryUri(sql, ModelContract.getUri(EventEntity.class)), null, null, args, null);
        Object[] values = new Object[cursor.getCount()];
        // A fresh cursor sits before the first row, so moveToNext() moves the index forward and
        // fills one slot per row.
        for (int i = 0; cursor.moveToNext(); i++) {
            values[i] = cursor.getString(0);
        }
        cursor.close();
        return values;
    }

    @Test
    public void childrenAndLinkRowsLandWithTheirForeignKeys() {
        loadAgenda();
        // These counts come from the server's data set: 5 locations and 6 presenters.
        assertEquals(5, count(LocationEntity.class));
        assertEquals(6, count(PresenterEntity.class));
        // a location row points at an event held there; presenters at their event; links both ways
        assertEquals("103", sql("SELECT location_id FROM locationentity l JOIN evententity e ON e._id = l.evententity_id WHERE l._id = ?", "103")[0]);
        assertEquals("2006", sql("SELECT evententity_id FROM presenterentity WHERE account_id = ?", "elena_smirnova")[0]);
        // ORDER BY 1 sorts by the first selected column, so the two account ids compare in a fixed
        // order.
        assertEquals(Arrays.asList("elena_smirnova", "olga_sidorova"), Arrays.asList(sql("SELECT account_id FROM eventpresenterentity ep"
                + " JOIN presenterentity p ON p._id = ep.presenterentity_id WHERE ep.event_id = ? ORDER BY 1", "2006")));
        assertEquals("dmitry_ivanov", sql("SELECT account_id FROM evententity e JOIN presenterentity p ON p._id = e.presenterentity_id WHERE e._id = ?", "2011")[0]);
        // UNION ALL returns the three selects in order. Tags are held as one comma-separated
        // string, and the video link is stored with the server's base URL in front.
        assertEquals(Arrays.asList("Testing, Android, Java", "Hall B", server.getBaseUrl() + "/files/keynote.mp4"), Arrays.asList(
                sql("SELECT tags FROM evententity WHERE _id = 2006 UNION ALL SELECT name FROM locationentity WHERE _id = 103"
                        + " UNION ALL SELECT video_link FROM evententity WHERE _id = 2002")));

        // Runs the room screen's own SQL, projection, selection and order for location 103. That
        // gives 7 events, and the notification URI is the event URI, so the list is told about
        // event changes.
        Cursor room = resolver.query(ModelContract.getSQLQueryUri(RoomEventsFragment.SQL, ModelContract.getUri(EventEntity.class)),
                RoomEventsFragment.PROJECTION, RoomEventsFragment.SELECTION, new String[] {"103"}, RoomEventsFragment.ORDER_BY);
        assertEquals(7, room.getCount());
        assertEquals(ModelContract.getUri(EventEntity.class), room.getNotificationUri());
        room.close();
    }

    @Test
    public void lighterWritesKeepStoredColumns() throws Exception {
        String token = loadAgenda();
        // A one-element array, because the anonymous observer can only capture an effectively
        // final variable but still needs to set the flag.
        boolean[] changed = new boolean[1];
        resolver.registerContentObserver(ModelContract.getUri(EventEntity.class), false, new ContentObserver(null) {
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        // the like-count reply carries only the count; the presenter row is found by its account id
        AbstractExecutorService.execute(RuntimeEnvironment.getApplication(), true, "core:presenter:likecount:processor", "xcore:httpdatasource",
                request(server.getBaseUrl(), "presenter.vote.json?_httptype=POST&action=like&presenter=ivan_petrov&token=" + token, true, 0), null);
        // After the like, the row keeps the email and full name from the presenters load, gets a
        // count of 2, and no new presenter row appears.
        Cursor ivan = resolver.query(ModelContract.getUri(PresenterEntity.class), null, "account_id = ?", new String[] {"ivan_petrov"}, null);
        assertTrue(ivan.moveToFirst());
        assertEquals(2, CursorUtils.getInt(PresenterEntity.LIKES_COUNT, ivan));
        assertEquals("ivan_petrov@example.com", CursorUtils.getString(PresenterEntity.EMAIL, ivan));
        assertEquals("Ivan Petrov", CursorUtils.getString(PresenterEntity.FULL_NAME, ivan));
        assertEquals(6, count(PresenterEntity.class));
        ivan.close();

        // merged columns survive explicit nulls, others take them; a batch update by _id is partial
        ContentValues values = new ContentValues();
        // Inserting with an existing id changes row 2002 instead of adding a row, and it must
        // still notify observers of the event URI.
        values.put(EventEntity.ID, "2002");
        values.putNull(EventEntity.DESCRIPTION);
        values.putNull(EventEntity.LOCATION_ID);
        values.putNull(EventEntity.TRACK);
        resolver.insert(ModelContract.getUri(EventEntity.class), values);
        assertTrue(changed[0]);
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // The row is matched by the _id inside the values, with no selection. Columns not named,
        // such as the favourite flag, keep their stored values.
        batch.add(ContentProviderOperation.newUpdate(ModelContract.getUri(EventEntity.class)).withValue("_id", 2002L).withValue("dirty", 0).build());
        // applyBatch takes the provider authority, not a table URI.
        resolver.applyBatch(ModelContract.getAuthority(RuntimeEnvironment.getApplication()), batch);
        Cursor event = resolver.query(ModelContract.getUri(EventEntity.class), null, "_id = ?", new String[] {"2002"}, null);
        assertTrue(event.moveToFirst());
        assertEquals("How we grow engineering teams and keep quality high.", CursorUtils.getString(EventEntity.DESCRIPTION, event));
        assertEquals(101L, (long) CursorUtils.getLong(EventEntity.LOCATION_ID, event));
        assertNull(CursorUtils.getString(EventEntity.TRACK, event));
        assertTrue(CursorUtils.getBoolean(EventEntity.FAVOURED_BY_CURRENT_USER, event));
        event.close();
    }
}
