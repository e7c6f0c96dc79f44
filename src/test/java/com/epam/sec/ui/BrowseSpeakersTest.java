/*
 * Drives the signed-in app's speakers screen against the test server. It checks list order, search
 * filtering, detail rendering and the intents started by contact rows. The helpers here build on
 * static helpers from the agenda, event and sync tests: openRow(main, 3) followed by rows(..., 6)
 * gives the speakers ListView, tap clicks a row, and top returns the fragment now on top. Loads
 * are asynchronous, so most tests wait with await or settle before asserting.
 * listChangedWhileDetachedIsShownOnReturn instead checks SimpleListView on its own in a bare
 * Activity, without signing in.
 */
package com.epam.sec.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.epam.sec.R;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.support.ServerTest;
import com.epam.sec.ui.view.SimpleListView;
import com.epam.sec.util.IntentUtil;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.source.DataSourceRequestEntity;

import static com.epam.sec.sync.ChangeSyncTest.drainLoads;
import static com.epam.sec.ui.BrowseAgendaTest.find;
import static com.epam.sec.ui.BrowseAgendaTest.openRow;
import static com.epam.sec.ui.BrowseAgendaTest.rows;
import static com.epam.sec.ui.BrowseAgendaTest.tap;
import static com.epam.sec.ui.BrowseAgendaTest.text;
import static com.epam.sec.ui.BrowseAgendaTest.top;
import static com.epam.sec.ui.BrowseEventTest.chosen;
import static com.epam.sec.ui.BrowseEventTest.viewable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BrowseSpeakersTest extends ServerTest {

    /**
     * Asks the adapter for a new view at each position, passing null as convertView, so every item
     * is read and not only the rows laid out on screen.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.presenter_full_name));
        }
        return names;
    }

    /**
     * The toolbar found here serves as the action bar, so the search item can be found only after
     * the activity's menu has been inflated into it.
     */
    static MenuItem search(MainActivity main) {
        Toolbar bar = (Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(R.id.action_search);
    }

    /**
     * Expands the search item before setting the query, because the SearchView takes text only
     * once expanded; submit is false, so filtering runs as it would on typing.
     */
    static void type(MainActivity main, String query) {
        MenuItem item = search(main);
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, false);
    }

    /**
     * The row position follows the sorted order of names, and the wait covers the asynchronous
     * load of the detail fragment's data.
     */
    static PresenterFragment openSpeaker(MainActivity main, int row) {
        tap(rows(openRow(main, 3), 6), row);
        PresenterFragment speaker = (PresenterFragment) top(main);
        await(() -> text(speaker.getView(), R.id.presenter_full_name).length() > 0);
        return speaker;
    }

    @Test
    public void speakersAreSortedAndSearchedByName() {
        MainActivity main = signIn();
        ListView list = rows(openRow(main, 3), 6);
        // Expected names are the six speakers sorted alphabetically by full name.
        assertEquals(Arrays.asList("Dmitry Ivanov", "Elena Smirnova", "Ivan Petrov", "Maria Novik", "Olga Sidorova",
                "Sergey Volkov"), names(list));
        // getChildAt counts laid-out children, so index 2 equals adapter position 2 only while the
        // list shows its first row at the top.
        View row = list.getChildAt(2);
        assertEquals("Chief Technology Officer", text(row, R.id.presenter_position));
        assertNotNull(((ImageView) row.findViewById(R.id.presenter_photo)).getDrawable());

        // "ova" matches inside a name, not only at its start: two of the six names contain it, so
        // the count goes from 6 to 2.
        type(main, "ova");
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Elena Smirnova", "Olga Sidorova"), names(list));
        // Collapsing the search item clears the filter, so the full count of 6 returns.
        MenuItemCompat.collapseActionView(search(main));
        await(() -> list.getAdapter().getCount() == 6);
        tap(list, 1);
        // Tapping position 1 opens the detail screen with that speaker's account id as an
        // argument.
        assertEquals("elena_smirnova", top(main).getArguments().getString(PresenterFragment.ARG_PRESENTER_ACCOUNT_ID));
    }

    @Test
    public void speakersListAsksTheServerWithTheToken() {
        MainActivity main = signIn();
        // Finishes pending loads, so the changed position below can reach the list only through a
        // new request.
        drainLoads();
        // the stand-in's speaker changes after sign-in, and the agenda's stored copy is no longer fresh
        ((Map<String, JsonObject>) ReflectionHelpers.getField(server, "presenters")).get("maria_novik").addProperty("position", "Keynote host");
        // Deleting every stored request record makes the list fetch again instead of reusing the
        // agenda's stored result.
        main.getContentResolver().delete(ModelContract.getUri(DataSourceRequestEntity.class), null, null);
        ListView list = rows(openRow(main, 3), 6);
        // Position 3 is the fourth name in sorted order.
        await(() -> "Keynote host".equals(text(list.getAdapter().getView(3, null, list), R.id.presenter_position)));
        // No toast may appear while the list is fetched again.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speakerDetailsShowContactsSessionsAndLikes() {
        MainActivity main = signIn();
        // Position 2 is the third name in sorted order.
        View v = openSpeaker(main, 2).getView();
        // This speaker has three sessions, each added as a child of the events container.
        await(() -> ((ViewGroup) v.findViewById(R.id.presenter_events)).getChildCount() == 3);
        assertEquals("Chief Technology Officer", text(v, R.id.presenter_position));
        String description = text(v, R.id.presenter_description);
        assertTrue(description.startsWith("Ivan leads engineering across twelve delivery centres."));
        // A description without "<" shows that markup in the stored text was rendered, not
        // printed.
        assertFalse(description.contains("<"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.presenter_session_label).getVisibility());
        await(() -> text(find(v, R.id.likesHolder), R.id.likes).startsWith("1"));

        // One expected intent per contact row, in row order: an e-mail send first, then view
        // intents for the profile and messaging URIs.
        Intent[] intents = {new Intent(Intent.ACTION_SEND).setType("message/rfc822"),
                IntentUtil.createIntent(main, Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ivanpetrov"), null),
                IntentUtil.createIntent(main, Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/in/ivanpetrov"), null),
                IntentUtil.createIntent(main, Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ivan.petrov"), null),
                IntentUtil.createIntent(main, Intent.ACTION_VIEW, Uri.parse("skype:ivan.petrov"), null)};
        // Two rows show only the handle, while the two profile links show the full URL.
        String[] shown = {"ivan_petrov@example.com", "ivanpetrov", "http://www.linkedin.com/in/ivanpetrov",
                "http://www.facebook.com/ivan.petrov", "ivan.petrov"};
        ViewGroup contacts = find(v, R.id.presenter_contacts);
        assertEquals(shown.length, contacts.getChildCount());
        for (int i = 0; i < shown.length; i++) {
            TextView contact = (TextView) contacts.getChildAt(i);
            assertEquals(shown[i], contact.getText().toString());
            // Index 2 of getCompoundDrawables is the end (right) drawable: the order is left, top,
            // right, bottom.
            assertNotNull(contact.getCompoundDrawables()[2]);
            viewable(intents[i]);
            contact.performClick();
            Intent started = chosen();
            // Only action and data are compared here; the e-mail extra is checked separately
            // below.
            assertEquals(intents[i].getAction(), started.getAction());
            assertEquals(intents[i].getData(), started.getData());
        }
        // Clicks the e-mail row again so that the address carried in EXTRA_EMAIL can be read.
        contacts.getChildAt(0).performClick();
        assertEquals(shown[0], chosen().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        ((ViewGroup) v.findViewById(R.id.presenter_events)).getChildAt(0).performClick();
        // Opening a session is a fragment transaction, so it must settle before the top fragment
        // is checked.
        settle();
        assertTrue(top(main) instanceof EventFragment);
        main.onBackPressed();
        ViewGroup back = find(top(main).getView(), R.id.presenter_contacts);
        // Returning from the session rebuilds the contact rows, and the wait requires all five
        // again.
        await(() -> back.getChildCount() == shown.length);
    }

    @Test
    public void listChangedWhileDetachedIsShownOnReturn() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout holder = new FrameLayout(activity);
        activity.setContentView(holder);
        // The adapter starts with one item and is given a mutable list, so add can grow it later.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("Email")));
        SimpleListView list = new SimpleListView(activity);
        list.setAdapter(adapter);
        holder.addView(list);
        settle();
        assertEquals(1, list.getChildCount());
        // The item is added while the list is detached; after it is attached again, two children
        // must be laid out.
        holder.removeView(list);
        adapter.add("Skype");
        holder.addView(list);
        settle();
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void searchFilterAndSpeakerWithoutSessionsOrDescription() {
        MainActivity main = signIn();
        ListView list = rows(openRow(main, 3), 6);
        // Upper-case "SMIR" still finds one speaker, so matching ignores case.
        type(main, "SMIR");
        await(() -> list.getAdapter().getCount() == 1);
        // A query that matches nobody must show the screen's empty view.
        type(main, "nobody");
        View empty = top(main).getView().findViewById(android.R.id.empty);
        await(() -> empty.getVisibility() == View.VISIBLE);
        // A query of only "%" brings back all six rows and hides the empty view again.
        type(main, "%");
        await(() -> list.getAdapter().getCount() == 6);
        assertEquals(View.GONE, empty.getVisibility());
        MenuItemCompat.collapseActionView(search(main));

        // Position 3 is a speaker with no sessions: the session label and list are hidden, but the
        // description is still shown.
        View v = openSpeaker(main, 3).getView();
        settle();
        assertEquals(View.GONE, v.findViewById(R.id.presenter_session_label).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.presenter_events).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.presenter_description).getVisibility());
        main.onBackPressed();
        settle();

        // Inserting a row with the same account_id and an empty description makes the reopened
        // detail screen hide the description view.
        ContentValues silent = new ContentValues();
        silent.put("account_id", "maria_novik");
        silent.put("description", "");
        main.getContentResolver().insert(ModelContract.getUri(PresenterEntity.class), silent);
        View again = openSpeaker(main, 3).getView();
        settle();
        assertEquals(View.GONE, again.findViewById(R.id.presenter_description).getVisibility());
    }
}
