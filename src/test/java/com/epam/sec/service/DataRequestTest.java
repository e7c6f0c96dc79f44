/*
 * Tests the request pipeline, through DataSourceService and AbstractExecutorService, against the
 * local server. Static helpers log in through AuthHelper, build requests under the server's fixed
 * path with force and cache-expiration settings, and run a request while recording its callbacks
 * in order. Other tests use these helpers too. The tests cover when a reply comes from the cache
 * (within expiry, forced, expired, joined requests), HTTP failures arriving as IOException, and
 * the cacheable flag of the synchronous executor.
 */
package com.epam.sec.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.EventPresenterEntity;
import com.epam.sec.processor.CommentsUpdateProcessor.CommentsUpdateResponse;
import com.epam.sec.processor.EventsProcessor;
import com.epam.sec.support.ServerTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.service.AbstractExecutorService;
import by.istin.android.xcore.service.DataSourceService;
import by.istin.android.xcore.service.StatusResultReceiver;
import by.istin.android.xcore.source.DataSourceRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataRequestTest extends ServerTest {

    static final String HTTP = "xcore:httpdatasource";

    /** Logs in through AuthHelper; returns the token or the error. */
    public static Object login(String password) {
        // out[0] stays null until a callback fires, so await polls until either a token or an
        // exception arrives.
        Object[] out = new Object[1];
        AuthHelper.loginUser(RuntimeEnvironment.getApplication(), "anna", password, null, new AuthHelper.OnLoginFinishedListener() {
            public void onLoginSuccess(String token) {
                out[0] = token;
            }

            public void onLoginError(Exception ex) {
                out[0] = ex;
            }
        });
        await(() -> out[0] != null);
        return out[0];
    }

    public static DataSourceRequest request(String base, String call, boolean force, long expiration) {
        // The call, such as "events.all.json?token=t", is appended after the fixed path. A forced
        // request skips the cache check, and expiration sets how long a cached reply may be
        // served.
        DataSourceRequest request = new DataSourceRequest(base + "/bin/epamsec/" + call);
        request.setCacheExpiration(expiration);
        request.setForceUpdateData(force);
        return request;
    }

    /** Runs the request through DataSourceService; returns the callbacks seen (onDone as its result). */
    public static List<Object> execute(DataSourceRequest request, String processorKey) {
        // Callbacks are posted to the main looper, so the list fills only while await idles it.
        // The order is "queue", then "start" or "cached", then the result or exception.
        List<Object> calls = new ArrayList<>();
        DataSourceService.execute(RuntimeEnvironment.getApplication(), request, processorKey, HTTP,
                new StatusResultReceiver(new Handler(Looper.getMainLooper())) {
            public void onAddToQueue(Bundle data) {
                calls.add("queue");
            }

            public void onStart(Bundle data) {
                calls.add("start");
            }

            public void onDone(Bundle data) {
                calls.add(data.get("xcore:result_key"));
            }

            protected void onCached(Bundle data) {
                calls.add("cached");
            }

            public void onError(Exception e) {
                calls.add(e);
            }
        });
        // Stops once there are at least two entries and the last is not "start". That covers
        // ["queue", "cached"] and ["queue", "start", result], but not ["queue"] alone.
        await(() -> calls.size() > 1 && !"start".equals(calls.get(calls.size() - 1)));
        return calls;
    }

    static void clear(Class<?> entity) {
        // Deletes every row of the table but not the request cache, so an empty table after a
        // cached answer shows the processor did not run.
        RuntimeEnvironment.getApplication().getContentResolver().delete(ModelContract.getUri(entity), null, null);
    }

    @Test
    public void cachedRequestAnsweredWithinExpirationFetchedWhenForcedOrExpired() {
        Object token = login("anna123");
        String events = "events.all.json?token=" + token;
        List<Object> first = execute(request(server.getBaseUrl(), events, false, 60000), EventsProcessor.APP_SERVICE_KEY);
        assertEquals(Arrays.asList("queue", "start"), first.subList(0, 2));
        assertTrue(first.get(2) instanceof EventsProcessor.EventsResponse);
        clear(EventEntity.class);
        // Within the expiry and not forced, the callbacks are just queue and cached, and the table
        // stays empty.
        assertEquals(Arrays.asList("queue", "cached"), execute(request(server.getBaseUrl(), events, false, 60000), EventsProcessor.APP_SERVICE_KEY));
        assertEquals(0, count(EventEntity.class));
        // Forcing the request refills all 13 events, and expiration 0 does the same without force.
        assertEquals("start", execute(request(server.getBaseUrl(), events, true, 60000), EventsProcessor.APP_SERVICE_KEY).get(1));
        assertEquals(13, count(EventEntity.class));
        clear(EventEntity.class);
        assertEquals("start", execute(request(server.getBaseUrl(), events, false, 0), EventsProcessor.APP_SERVICE_KEY).get(1));
        assertEquals(13, count(EventEntity.class));

        // A forced request still lets its joined request be served from the cache.
        DataSourceRequest presenters = request(server.getBaseUrl(), "presenters.json?token=" + token, false, 60000);
        DataSourceRequest agenda = request(server.getBaseUrl(), events, true, 60000);
        // The presenters request is not forced. Its first run fills 12 link rows; after clearing,
        // the second run leaves 0, because the joined request is served from the cache even though
        // the agenda is forced.
        agenda.joinRequest(presenters, "core:presenters:processor", HTTP);
        execute(agenda, EventsProcessor.APP_SERVICE_KEY);
        assertEquals(12, count(EventPresenterEntity.class));
        clear(EventPresenterEntity.class);
        agenda = request(server.getBaseUrl(), events, true, 60000);
        agenda.joinRequest(presenters, "core:presenters:processor", HTTP);
        execute(agenda, EventsProcessor.APP_SERVICE_KEY);
        assertEquals(0, count(EventPresenterEntity.class));
    }

    @Test
    public void httpErrorReachesOnErrorAsIOException() throws Exception {
        // A wrong password ends in an IOException. A bad token makes the third callback an
        // IOException and stores no events.
        assertTrue(login("wrong") instanceof IOException);
        List<Object> calls = execute(request(server.getBaseUrl(), "events.all.json?token=none", true, 0), EventsProcessor.APP_SERVICE_KEY);
        assertTrue(calls.get(2) instanceof IOException);
        assertEquals(0, count(EventEntity.class));
        try {
            // The synchronous executor throws the IOException to the caller instead of returning,
            // so reaching fail() means no error came through.
            AbstractExecutorService.execute(RuntimeEnvironment.getApplication(), false, "comments:update:processor", HTTP,
                    request(server.getBaseUrl(), "comment.json?token=none&_httptype=POST&eventid=2002&text=Hi", true, 0), null);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void syncExecuteReturnsResultAndCachesOnlyWhenCacheable() throws Exception {
        // The request sends commentid=5. Without the cacheable flag the result carries a positive
        // id different from "5". With the flag set, the result's commentId is "5".
        String comment = "comment.json?token=" + login("anna123") + "&_httptype=POST&eventid=2002&text=Hi&commentid=5";
        CommentsUpdateResponse posted = (CommentsUpdateResponse) AbstractExecutorService.execute(
                RuntimeEnvironment.getApplication(), false, "comments:update:processor", HTTP, request(server.getBaseUrl(), comment, true, 0), null);
        assertNotEquals("5", posted.commentId);
        assertTrue(Long.parseLong(posted.commentId) > 0);
        CommentsUpdateResponse cached = (CommentsUpdateResponse) AbstractExecutorService.execute(
                RuntimeEnvironment.getApplication(), true, "comments:update:processor", HTTP, request(server.getBaseUrl(), comment, true, 0), null);
        assertEquals("5", cached.commentId);
    }
}
