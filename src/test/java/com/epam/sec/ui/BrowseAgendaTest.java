/*
 * Drives the main activity under Robolectric against the test server to check drawer navigation,
 * the room tabs of the agenda, the sessions list and the SQL behind those screens. The static
 * helpers find the top fragment, tap list rows, wait for lists and the drawer, and run raw queries
 * through the model provider. BrowseEventTest imports them statically, so their signatures are
 * shared. Each test signs in first, then waits on views or rows that load asynchronously instead
 * of assuming they are ready.
 */
package com.epam.sec.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.epam.sec.R;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.EventPresenterEntity;
import com.epam.sec.model.LocationEntity;
import com.epam.sec.support.ServerTest;
import com.epam.sec.ui.view.AgendaTimeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import by.istin.android.xcore.provider.ModelContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BrowseAgendaTest extends ServerTest {

    /**
     * Returns the fragment now in the container, which is whatever the last navigation put on top.
     */
    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Unchecked cast to the type the caller assigns to, so a wrong type fails at the call site
     * with ClassCastException; a missing id gives null.
     */
    static <T> T find(View root, int id) {
        return (T) root.findViewById(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the row the way a finger does, through the list's click handling. */
    static void tap(ListView list, int position) {
        // Child views are indexed from the first visible row, so the position must be on screen;
        // for a row outside the laid-out range getChildAt returns null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // performItemClick runs the list's OnItemClickListener with the row's id, as a real tap
        // would, and settle then lets the resulting navigation finish.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** The list of a list screen once it shows at least the given number of rows. */
    static ListView rows(Fragment screen, int count) {
        ListView list = find(screen.getView(), android.R.id.list);
        // Checking the child count as well as the adapter count waits for layout too, so
        // getChildAt and tap work on the list that is returned.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= count && list.getChildCount() > 0);
        return list;
    }

    /**
     * Reads from the cursor's current position, so a fresh cursor yields every row; the cursor is
     * closed afterwards and can't be used again.
     */
    static List<String> column(Cursor cursor, String column) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        cursor.close();
        return values;
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row with getView and no recycled view, so rows that are off screen are
            // included, in adapter order.
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.event_title));
        }
        return titles;
    }

    static Fragment page(AgendaFragment agenda, int position) {
        // FragmentPagerAdapter tags the fragments it creates as android:switcher:<pager id>:<item
        // id>, with the item id equal to the position by default; this returns null until the
        // pager has created that page.
        return agenda.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static Fragment openRow(MainActivity main, int row) {
        tap((ListView) main.findViewById(R.id.navigation_drawer), row);
        settle();
        return top(main);
    }

    /** Runs the drawer's frames until it is open or closed. */
    static void drawer(DrawerLayout layout, boolean open) {
        await(() -> {
            // Each poll steps the drawer's slide animation once and then checks whether it has
            // reached the wanted state.
            layout.computeScroll();
            return layout.isDrawerOpen(GravityCompat.START) == open;
        });
        settle();
    }

    static boolean drawerIndicator(MainActivity main) {
        Toolbar bar = (Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The test expects this icon on a top-level screen and a different one once a detail
        // screen has been opened.
        return bar.getNavigationIcon() instanceof DrawerArrowDrawable;
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        MainActivity main = signIn();
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // Drawer rows in order; the row number passed to each later openRow call is its index in
        // this array.
        int[] titles = {R.string.agenda, R.string.my_favorites, R.string.sessions, R.string.speakers, R.string.add_comment,
                R.string.feedback, R.string.settings, R.string.sign_out};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(main.getString(titles[i]), drawer.getItemAtPosition(i));
        }
        assertTrue(top(main) instanceof AgendaFragment);
        Class<?>[] screens = {MyAgendaFragment.class, SessionsListFragment.class, PresentersFragment.class,
                CommentsEditorFragment.class, FeedbackFragment.class};
        for (int i = 0; i < screens.length; i++) {
            // Row i+1 opens screens[i], so rows 1 to 5 are My favorites through Feedback.
            assertEquals(screens[i], openRow(main, i + 1).getClass());
            // the comment editor opens over the shown screen
            assertEquals(i == 3 ? 2 : 1, main.getSupportFragmentManager().getBackStackEntryCount());
        }
        // Row 3 is the speakers screen, whose search view must disappear while the drawer is open.
        openRow(main, 3);
        assertNotNull(BrowseSpeakersTest.search(main));
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        layout.openDrawer(GravityCompat.START);
        drawer(layout, true);
        assertNull(BrowseSpeakersTest.search(main));
        // Row 2 is the sessions list; choosing it also closes the drawer, which drawer(layout,
        // false) waits for.
        openRow(main, 2);
        drawer(layout, false);
        assertTrue(drawerIndicator(main));
        // Tapping the first session pushes its detail screen, after which the drawer indicator
        // must be gone.
        tap(rows(top(main), 1), 0);
        assertFalse(drawerIndicator(main));

        // Rows 6 and 7 start activities instead of fragments: first settings, then the login
        // screen with the sign-out flag, and sign-out also finishes the main activity.
        openRow(main, 6);
        assertEquals(SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        openRow(main, 7);
        Intent signOut = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signOut.getComponent().getClassName());
        assertTrue(signOut.getBooleanExtra(LoginActivity.ARG_SIGN_OUT, false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void agendaShowsRoomTabsWithTheirDay() {
        MainActivity main = signIn();
        AgendaFragment agenda = (AgendaFragment) top(main);
        ViewPager pager = find(agenda.getView(), R.id.pager);
        // The pager gets its adapter only after the room list has loaded.
        await(() -> pager.getAdapter() != null);
        List<CharSequence> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.add(pager.getAdapter().getPageTitle(i));
        }
        assertEquals(Arrays.asList("Hall A", "Hall B", "Main Hall", "Room 3"), tabs);

        Fragment hallA = page(agenda, 0);
        ListView list = rows(hallA, 7);
        assertEquals(Arrays.asList("Registration and welcome coffee", "Opening keynote: Engineering at scale", "Coffee break",
                "Continuous delivery pipelines", "Lunch", "UX for mobile apps", "Closing keynote and prizes"), titles(list));
        assertTrue(list.getParent() instanceof AgendaTimeView);
        float hour = main.getResources().getDimension(R.dimen.agenda_hour_height);
        ListAdapter adapter = list.getAdapter();
        // Row 1 is event 2002, which BrowseEventTest shows running from 1392877800000 to
        // 1392881400000, or 3,600,000 ms, and it gets one full agenda_hour_height; row 0 gets
        // half, and the int cast truncates the pixel value.
        assertEquals((int) (hour / 2), adapter.getView(0, null, list).getLayoutParams().height);
        assertEquals((int) hour, adapter.getView(1, null, list).getLayoutParams().height);
        // Speaker names arrive after the event rows, so this waits for the joined text; row 1
        // shows speaker and room joined by " | ", while row 3 shows only its speaker.
        await(() -> text(adapter.getView(1, null, list), R.id.event_presenters_and_location).equals("Ivan Petrov | Main Hall"));
        assertEquals("Dmitry Ivanov", text(adapter.getView(3, null, list), R.id.event_presenters_and_location));
        assertEquals("Lobby", text(adapter.getView(0, null, list), R.id.location_name));
        // Row 0, the registration slot, is disabled and so can't be tapped, while the talk in row
        // 1 is enabled.
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertTrue(((CheckBox) find(adapter.getView(1, null, list), R.id.event_favorite)).isChecked());
        assertFalse(((CheckBox) find(adapter.getView(3, null, list), R.id.event_favorite)).isChecked());

        // Scrolling Hall A to row 3 before swiping lets the test check that the next room's list
        // opens at the same position.
        list.setSelectionFromTop(3, 0);
        settle();
        pager.beginFakeDrag();
        // A leftward drag of 60% of the width passes the halfway point, so on release the pager
        // settles on the next page, Hall B.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        Fragment hallB = page(agenda, 1);
        // Each frame moves the settling pager on; it makes the new page current at the end.
        await(() -> {
            pager.computeScroll();
            return hallB.getUserVisibleHint();
        });
        ListView next = rows(hallB, 7);
        assertEquals(3, next.getFirstVisiblePosition());
        assertEquals("Testing Android apps on the JVM", titles(next).get(3));

        tap(next, 3);
        EventFragment event = (EventFragment) top(main);
        // Row 3 of Hall B is event 2006.
        assertEquals(2006L, event.getArguments().getLong(EventFragment.ARG_EVENT_ID));
    }

    @Test
    public void sessionsListEveryTalkWithSpeakersAndRoom() {
        MainActivity main = signIn();
        Fragment sessions = openRow(main, 2);
        // Ten rows, matching the ten ids the SQL test below expects; agenda events 2001, 2003 and
        // 2008 are not among them.
        ListView list = rows(sessions, 10);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Testing Android apps on the JVM", text(list.getAdapter().getView(3, null, list), R.id.event_title));
        // The regex accepts the two speakers in either order, so the test doesn't rely on the
        // order the names are joined in.
        await(() -> text(list.getAdapter().getView(3, null, list), R.id.event_presenters_and_location)
                .matches("(Elena Smirnova|Olga Sidorova), (Elena Smirnova|Olga Sidorova) \\| Hall B"));
        tap(list, 1);
        // Row 1 is event 2004, the second id that the sessions query returns.
        assertEquals(2004L, top(main).getArguments().getLong(EventFragment.ARG_EVENT_ID));

        main.onBackPressed();
        ListView again = rows(top(main), 10);
        // An event with no location is inserted while the list is shown; the list must refresh to
        // 11 rows and hide the speaker and room line for that event.
        ContentValues roomless = new ContentValues();
        roomless.put("_id", 2100L);
        roomless.put("title", "Open space");
        roomless.put("track", "Mobile");
        main.getContentResolver().insert(ModelContract.getUri(EventEntity.class), roomless);
        await(() -> again.getAdapter().getCount() == 11);
        View row = again.getAdapter().getView(titles(again).indexOf("Open space"), null, again);
        assertEquals(View.GONE, row.findViewById(R.id.event_presenters_and_location).getVisibility());
    }

    @Test
    public void agendaAndSessionSelectionsKeepTheirRows() {
        signIn();
        // Waits for the five locations and twelve event-presenter links before running the
        // queries.
        await(() -> count(LocationEntity.class) == 5 && count(EventPresenterEntity.class) == 12);
        // Two extra rooms named Hidden plus their id; the room query below must still return only
        // the original four, so these rows are filtered out.
        for (long id : new long[]{1388137865727L, 1380290238659L}) {
            ContentValues room = new ContentValues();
            room.put("_id", id);
            room.put("type", "room");
            room.put("name", "Hidden " + id);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ModelContract.getUri(LocationEntity.class), room);
        }
        assertEquals(Arrays.asList("Hall A", "Hall B", "Main Hall", "Room 3"), query(AgendaFragment.SQL, "name", "room"));
        // RoomEventsFragment.SQL takes the room id as its one argument; room 104 yields Hall A's
        // seven events, the same ones its tab lists.
        assertEquals(Arrays.asList("2001", "2002", "2003", "2007", "2008", "2011", "2013"), query(RoomEventsFragment.SQL, "_id", "104"));
        List<String> sessions = query(SessionsListFragment.SQL, "_id");
        assertEquals(Arrays.asList("2002", "2004", "2005", "2006", "2007", "2009", "2010", "2011", "2012", "2013"), sessions);
        // Index 9 is event 2013, the last session; its names are sorted so the check doesn't
        // depend on their order in the joined string.
        String[] closing = query(SessionsListFragment.SQL, RoomEventsFragment.PRESENTERS).get(9).split(", ");
        Arrays.sort(closing);
        assertEquals(Arrays.asList("Ivan Petrov", "Olga Sidorova"), Arrays.asList(closing));
    }

    static List<String> query(String sql, String column, String... args) {
        // getSQLQueryUri wraps the raw SQL in a provider URI based on the event table's URI; args
        // fill its placeholders, and column reads each row's value as text.
        return column(RuntimeEnvironment.getApplication().getContentResolver().query(
                ModelContract.getSQLQueryUri(sql, ModelContract.getUri(com.epam.sec.model.EventEntity.class)), null, null, args, null), column);
    }
}
