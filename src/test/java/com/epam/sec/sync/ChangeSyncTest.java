/*
 * Checks that syncing local edits pushes only what each row marks as dirty and clears only the
 * bits that were actually sent. The test seeds event, presenter and rating rows with dirty flags
 * through the content provider. It then runs one sync against a server preference on port 1 and
 * two against the test server. After each sync it reads the flags back and asks the server what it
 * recorded. The static helpers read and write provider rows, wait for queued loads and fetch
 * server answers as the signed-in user.
 */
package com.epam.sec.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.epam.sec.R;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.model.RatingEntity;
import com.epam.sec.support.ServerTest;
import com.epam.sec.ui.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.net.URL;
import java.util.Scanner;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.service.DataSourceService;
import by.istin.android.xcore.service.StatusResultReceiver;
import by.istin.android.xcore.source.DataSourceRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangeSyncTest extends ServerTest {

    /**
     * Clicks the drawer row through the Robolectric shadow of the list, then settles so the
     * resulting screen is in place before the activity is handed back for chaining.
     */
    public static MainActivity openDrawerRow(MainActivity main, int row) {
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(row);
        settle();
        return main;
    }

    /** The column of the first matching row, or null. */
    public static String value(Class<?> entity, String column, String where) {
        // The where argument is raw SQL with no selection args, so string values must be quoted
        // inline, as in account_id='olga_sidorova'.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ModelContract.getUri(entity), null, where, null, null);
        try {
            // getString returns the column as text, so a numeric flag comes back as "3"; an empty
            // result gives null rather than an exception.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            c.close();
        }
    }

    /** Loads run one at a time in order: once one queued now answers, the earlier ones have landed. */
    public static void drainLoads() {
        // A one-element array lets the anonymous receiver flip a flag that the enclosing method
        // can still read.
        final boolean[] done = {false};
        // The request goes to port 1 on the loopback address; onError ends the wait just as onDone
        // does, because only the request having been processed matters here, not whether it
        // succeeded.
        DataSourceService.execute(RuntimeEnvironment.getApplication(), new DataSourceRequest("http://127.0.0.1:1"), "", "",
                new StatusResultReceiver(new Handler(Looper.getMainLooper())) {
                    public void onStart(Bundle resultData) {
                    }

                    public void onDone(Bundle resultData) {
                        done[0] = true;
                    }

                    public void onError(Exception exception) {
                        done[0] = true;
                    }
                });
        await(() -> done[0]);
    }

    public static int syncRequests() {
        // Reads Robolectric's recorded sync status for the signed-in account and the model
        // provider authority; syncRequests is the number of sync requests recorded for that pair.
        return ShadowContentResolver.getStatus(AuthHelper.getAccount(), "com.epam.sec.ModelContentProvider", true).syncRequests;
    }

    /** What the server answers the signed-in user for a GET. */
    public static String ask(String baseUrl, String query) throws Exception {
        // The query must already contain a '?', because the token is appended with '&'.
        try (Scanner s = new Scanner(new URL(baseUrl + "/bin/epamsec/" + query + "&token=" + AuthHelper.getAuthToken()).openStream())) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body as one token; an empty body makes next() throw.
            return s.useDelimiter("\\A").next();
        }
    }

    /**
     * Takes alternating column names and values, such as "_id", 2005, "dirty", 3; every value is
     * stored as its String.valueOf text, an odd count throws ArrayIndexOutOfBoundsException and a
     * non-String name throws ClassCastException.
     */
    static void put(Class<?> entity, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(ModelContract.getUri(entity), cv);
    }

    @Test
    public void onlySentBitsAreClearedAndFailedPushesStay() throws Exception {
        signIn();
        drainLoads();
        // dirty 3 sets two flag bits, 1 and 2, next to the favourite and like columns, so the test
        // can watch them being cleared one at a time.
        put(EventEntity.class, "_id", 2005, "favoured_by_current_user", 1, "liked_by_current_user", 1, "dirty", 3);
        // The presenter row carries the _id already stored for that account, so the write is keyed
        // to the existing presenter.
        put(PresenterEntity.class, "_id", value(PresenterEntity.class, "_id", "account_id='olga_sidorova'"), "liked_by_current_user", 1, "dirty", 3);
        put(RatingEntity.class, "eventId", 2005, "userVoice", 5, "dirty", 1);
        // Event 999 also gets a rating; the asserts below expect its dirty flag to survive even a
        // sync that succeeds for the other rows.
        put(RatingEntity.class, "eventId", 999, "userVoice", 5, "dirty", 1);

        // With the server preference on port 1, this sync records one I/O exception, and the
        // asserts check that nothing was cleared: the event keeps 3 and the rating keeps 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.epam.sec.Settings$ServerPreference", "http://127.0.0.1:1").commit();
        assertEquals(1, sync().stats.numIoExceptions);
        assertEquals("3", value(EventEntity.class, "dirty", "_id=2005"));
        assertEquals("1", value(RatingEntity.class, "dirty", "eventId=2005"));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.epam.sec.Settings$ServerPreference", server.getBaseUrl()).commit();
        // Back on the test server, only sent bits are cleared: 3 becomes 2 for the event and the
        // presenter because only bit 1 went out, the rating for 2005 drops to 0 and the one for
        // 999 keeps 1.
        sync();
        // favourite first, the like waits; the presenter's like bit only
        assertEquals("2", value(EventEntity.class, "dirty", "_id=2005"));
        assertTrue(ask(server.getBaseUrl(), "favorite.json?eventid=2005").contains("\"realAction\":\"favorite\""));
        // likesCount 0 confirms that the like was held back while the favourite went out.
        assertTrue(ask(server.getBaseUrl(), "vote.json?eventid=2005").contains("\"likesCount\":0"));
        assertEquals("2", value(PresenterEntity.class, "dirty", "account_id='olga_sidorova'"));
        assertTrue(ask(server.getBaseUrl(), "presenter.vote.json?presenter=olga_sidorova").contains("\"likesCount\":1"));
        assertEquals("0", value(RatingEntity.class, "dirty", "eventId=2005"));
        assertEquals("1", value(RatingEntity.class, "dirty", "eventId=999"));

        // The second sync sends the like that waited, leaving no bits set and one like on the
        // server.
        sync();
        assertEquals("0", value(EventEntity.class, "dirty", "_id=2005"));
        assertTrue(ask(server.getBaseUrl(), "vote.json?eventid=2005").contains("\"likesCount\":1"));
    }
}
