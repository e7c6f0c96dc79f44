/*
 * Checks the event detail screen, its materials list and the room map against the test server
 * under Robolectric. Most tests sign in and open a session through the Sessions screen with
 * openSession, then wait for asynchronously loaded fields before asserting. Others first insert
 * rows through the content provider or show a fragment directly with NavigationHelper. Downloading
 * and opening files are checked through Robolectric's shadows of DownloadManager, the package
 * manager and started activities. viewable registers a fake viewer, and chosen reads back the
 * intent inside the chooser.
 */
package com.epam.sec.ui;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.epam.sec.Constants;
import com.epam.sec.R;
import com.epam.sec.model.CommentEntity;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.MaterialEntity;
import com.epam.sec.support.ServerTest;
import com.epam.sec.ui.base.NavigationHelper;
import com.epam.sec.util.IntentUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import by.istin.android.xcore.provider.ModelContract;

import static com.epam.sec.ui.BrowseAgendaTest.count;
import static com.epam.sec.ui.BrowseAgendaTest.find;
import static com.epam.sec.ui.BrowseAgendaTest.openRow;
import static com.epam.sec.ui.BrowseAgendaTest.rows;
import static com.epam.sec.ui.BrowseAgendaTest.tap;
import static com.epam.sec.ui.BrowseAgendaTest.text;
import static com.epam.sec.ui.BrowseAgendaTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseEventTest extends ServerTest {

    /** Opens the session at the given row of the Sessions screen and waits for its details. */
    static EventFragment openSession(MainActivity main, int row) {
        // Row indexes follow the Sessions list order: row 0 is event 2002 and row 3 is event 2006
        // in the tests below.
        tap(rows(openRow(main, 2), 10), row);
        EventFragment event = (EventFragment) top(main);
        // The title is filled only once the event has loaded, so an empty title means the details
        // are not in yet.
        await(() -> text(event.getView(), R.id.event_title).length() > 0);
        return event;
    }

    static View shown(View root, int id) {
        View view = root.findViewById(id);
        // Fails the test unless the view is VISIBLE, so one call both finds a section and checks
        // it.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view;
    }

    @Test
    public void eventDetailsShowEverySection() throws Exception {
        MainActivity main = signIn();
        // Four comments on event 2002, one minute apart after 1392881500000, so Comment 4 is the
        // newest.
        for (int i = 1; i <= 4; i++) {
            ContentValues comment = new ContentValues();
            comment.put("_id", (long) i);
            comment.put("evententity_id", 2002L);
            comment.put("date", 1392881500000L + i * 60000);
            comment.put("text", "Comment " + i);
            comment.put("user_first_name", "Anna");
            main.getContentResolver().insert(ModelContract.getUri(CommentEntity.class), comment);
        }
        EventFragment event = openSession(main, 0);
        View v = event.getView();
        // Waits for the materials text first; the fields asserted after it are read without
        // waiting.
        await(() -> text(v, R.id.event_materials).equals("1 material"));
        assertEquals("Opening keynote: Engineering at scale", text(v, R.id.event_title));
        // 1392877800000 to 1392881400000 is a one-hour slot, formatted with the app's short time
        // format into the from-to string resource.
        assertEquals(main.getString(R.string.from_to_time_range, Constants.SDF_TIME_SHORT.format(1392877800000L),
                Constants.SDF_TIME_SHORT.format(1392881400000L)), text(v, R.id.event_time));
        assertEquals("Main Hall", text(v, R.id.location_name));
        assertTrue(text(v, R.id.event_tags).contains("Management"));
        assertEquals("How we grow engineering teams and keep quality high.", text(v, R.id.event_description));
        CheckBox favourite = find(v, R.id.event_favorite);
        assertTrue(favourite.isChecked());
        assertEquals(main.getString(R.string.remove_from_favorites), favourite.getText().toString());
        // The count shows all four comments while the preview holds three, newest first: child 0
        // is Comment 4 and child 2 is Comment 2.
        assertEquals("4", text(v, R.id.event_comments_count));
        ViewGroup comments = (ViewGroup) shown(v, R.id.event_comments);
        assertEquals(3, comments.getChildCount());
        assertEquals("Comment 4", text(comments.getChildAt(0), R.id.comment_text));
        assertEquals("Comment 2", text(comments.getChildAt(2), R.id.comment_text));
        assertEquals(View.GONE, v.findViewById(R.id.event_no_comments).getVisibility());
        // Tapping the count scrolls to the comments; each computeScroll steps the smooth scroll
        // until the offset has moved past 0.
        v.findViewById(R.id.event_comments_count).performClick();
        View scroll = v.findViewById(R.id.scroll);
        await(() -> {
            scroll.computeScroll();
            return scroll.getScrollY() > 0;
        });
        shown(v, R.id.event_all_comments);
        shown(v, R.id.event_add_comment);
        await(() -> text(find(v, R.id.likesHolder), R.id.likes).startsWith("1"));
        assertNotNull(main.findViewById(R.id.user_ratingbar));
        assertNotNull(main.findViewById(R.id.ratingbar_average));
        ViewGroup speakers = find(v, R.id.event_presenters);
        // Speakers load separately, so this waits for the single presenter view before reading its
        // text, which starts with the name and then the job title on the next line.
        await(() -> speakers.getVisibility() == View.VISIBLE && speakers.getChildCount() == 1);
        shown(v, R.id.event_section_presenters);
        assertTrue(((TextView) speakers.getChildAt(0)).getText().toString().startsWith("Ivan Petrov\nChief Technology Officer"));
        // Tapping a speaker opens that presenter's screen.
        speakers.getChildAt(0).performClick();
        settle();
        assertTrue(top(main) instanceof PresenterFragment);
    }

    @Test
    public void openingEventReloadsItAndItsMaterials() {
        MainActivity main = signIn();
        // No materials are stored until an event is opened; opening event 2006 then stores its
        // two.
        assertEquals(0, count(MaterialEntity.class));
        EventFragment event = openSession(main, 3);
        await(() -> text(event.getView(), R.id.event_materials).equals("2 materials"));
        assertEquals(2, count(MaterialEntity.class));
        main.onBackPressed();
        settle();

        // A local copy of event 2006 with a different description; reopening the event must
        // replace it with the server's text.
        ContentValues stale = new ContentValues();
        stale.put("_id", 2006L);
        stale.put("description", "Stale copy");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ModelContract.getUri(EventEntity.class), stale);
        tap(rows(top(main), 10), 3);
        View v = top(main).getView();
        await(() -> text(v, R.id.event_description).equals("Fast tests without a device."));
    }

    @Test
    public void materialsDownloadOrOpenTheirFiles() throws Exception {
        MainActivity main = signIn();
        EventFragment event = openSession(main, 3);
        TextView materials = find(event.getView(), R.id.event_materials);
        // The materials entry is enabled only when there are materials to open, as the test for
        // event 2003 shows.
        await(() -> materials.isEnabled());
        materials.performClick();
        settle();
        ListView list = rows(top(main), 2);
        assertEquals("Testing cheat sheet", text(list.getChildAt(0), R.id.material_title));
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.material_icon)).getDrawable());

        // With no local file, the first tap starts one download of the material's link and shows a
        // toast naming it.
        tap(list, 0);
        assertEquals(main.getString(R.string.starting_file_downloading, "Testing cheat sheet"), ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(server.getBaseUrl() + "/files/testing-cheat-sheet.doc", shadowOf(request).getUri().toString());

        Application app = RuntimeEnvironment.getApplication();
        // A file with the same name in the app's external Downloads folder stands for a finished
        // download.
        File done = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "testing-cheat-sheet.doc");
        done.getParentFile().mkdirs();
        done.createNewFile();
        Uri file = Uri.fromFile(done);
        // Registers a viewer for a VIEW intent on the file with no MIME type, the form the next
        // tap is expected to send.
        viewable(IntentUtil.createIntent(main, Intent.ACTION_VIEW, file, null));
        // The file now exists, so the tap opens it through a chooser and makes no new download
        // request.
        tap(list, 0);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(file, chosen().getData());

        // Marking the request successful and broadcasting its completion with id 0 makes the app
        // open the file, this time with the Word MIME type, which is why a second viewer is
        // registered.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        viewable(IntentUtil.createIntent(app, Intent.ACTION_VIEW, file, "application/msword"));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        settle();
        assertEquals(file, chosen().getData());

        ContentValues linked = new ContentValues();
        linked.put("_id", 950L);
        linked.put("evententity_id", 2006L);
        linked.put("title", "Guide");
        // The link ends in a query that contains a slash, so the file name must come from the
        // path: the destination is guide.pdf, not b.
        linked.put("download_link", server.getBaseUrl() + "/files/guide.pdf?from=a/b");
        main.getContentResolver().insert(ModelContract.getUri(MaterialEntity.class), linked);
        // Waits until the new row is both in the adapter and laid out, then searches for it, since
        // its position isn't assumed.
        await(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        int guide = 0;
        while (!text(list.getChildAt(guide), R.id.material_title).equals("Guide")) {
            guide++;
        }
        tap(list, guide);
        assertEquals(2, downloads.getRequestCount());
        assertEquals("guide.pdf", shadowOf(downloads.getRequest(1)).getDestination().getLastPathSegment());
    }

    static void viewable(Intent intent) {
        // A fake activity entry so that the shadow package manager resolves the intent to one
        // handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static Intent chosen() {
        // The next started activity must be a chooser; its wrapped EXTRA_INTENT is the intent the
        // app wanted to start.
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void mapShowsTheRoomAndUpReturns() {
        MainActivity main = signIn();
        EventFragment event = openSession(main, 0);
        event.getView().findViewById(R.id.location_name).performClick();
        settle();
        Fragment map = top(main);
        assertTrue(map instanceof MapFragment);
        // The map page gets the room as an anchor on the bundled map.htm, here mainhall for Main
        // Hall.
        assertEquals("file:///android_asset/map.htm#mainhall", shadowOf((WebView) map.getView()).getLastLoadedUrl());
        // The Up item pops one screen at a time: first from the map back to the event, then from
        // the event back to the sessions list.
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        settle();
        assertTrue(top(main) instanceof EventFragment);
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        settle();
        assertTrue(top(main) instanceof SessionsListFragment);
    }

    @Test
    public void eventWithoutSpeakersOrMaterialsHidesThem() {
        MainActivity main = signIn();
        // All 13 events must be stored before event 2003 is shown directly, without going through
        // a list.
        await(() -> count(EventEntity.class) == 13);
        NavigationHelper.showFragment(main, EventFragment.newInstance(2003L, "Agenda"));
        settle();
        View v = top(main).getView();
        await(() -> text(v, R.id.event_title).equals("Coffee break"));
        settle();
        // Event 2003 has no speakers, description, materials or comments, so each section shows
        // its empty state and the materials entry can't be tapped.
        assertEquals(View.GONE, v.findViewById(R.id.event_presenters).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.event_section_presenters).getVisibility());
        assertEquals(main.getString(R.string.no_description), text(v, R.id.event_description));
        assertEquals(main.getString(R.string.materials_no_items), text(v, R.id.event_materials));
        assertFalse(v.findViewById(R.id.event_materials).isEnabled());
        assertEquals(View.VISIBLE, v.findViewById(R.id.event_no_comments).getVisibility());
    }

    /**
     * NATIVE graphics mode draws real pixels, so sameAs below compares the actual icon images.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void materialIconFollowsTheExtension() {
        MainActivity main = signIn();
        // The extension is matched regardless of case and without the #fragment, so a/b.PDF#p2
        // gets the PDF icon; a.b/c has a dot only in a directory name and dir/ has no file name,
        // so both get the doc icon, like notes.doc.
        String[] links = {"a/b.PDF#p2", "slides.pptx", "notes.doc", "a.b/c", "dir/"};
        int[] icons = {R.drawable.ic_material_pdf, R.drawable.ic_material_ppt, R.drawable.ic_material_doc,
                R.drawable.ic_material_doc, R.drawable.ic_material_doc};
        for (int i = 0; i < links.length; i++) {
            ContentValues material = new ContentValues();
            // Ids 900 to 904 on event 2001, one for each link.
            material.put("_id", 900L + i);
            material.put("evententity_id", 2001L);
            material.put("title", "M" + i);
            material.put("download_link", links[i]);
            main.getContentResolver().insert(ModelContract.getUri(MaterialEntity.class), material);
        }
        NavigationHelper.showFragment(main, MaterialsFragment.newInstance(2001L, "Agenda"));
        settle();
        ListView list = rows(top(main), links.length);
        for (int i = 0; i < links.length; i++) {
            ImageView icon = find(list.getChildAt(i), R.id.material_icon);
            await(() -> icon.getDrawable() != null);
            Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bitmap.sameAs also compares configs, so the resource is decoded with the config of
            // the bitmap that is shown.
            options.inPreferredConfig = shown.getConfig();
            assertTrue(links[i], shown.sameAs(BitmapFactory.decodeResource(main.getResources(), icons[i], options)));
        }
    }
}
