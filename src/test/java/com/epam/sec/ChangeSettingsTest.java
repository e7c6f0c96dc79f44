/*
 * Checks that the sync-interval setting controls the account's periodic sync. period() reads the
 * first periodic sync registered for the account on the provider authority. choose() picks an
 * entry from the settings screen's list dialog. One test opens settings from the drawer and
 * switches the interval on and off. The other shows the main screen raising the period while it is
 * in front, and dropping the sync on pause once the stored setting is "0".
 */
package com.epam.sec;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.preference.PreferenceManager;

import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.support.ServerTest;
import com.epam.sec.ui.MainActivity;
import com.epam.sec.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.epam.sec.sync.ChangeSyncTest.openDrawerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ChangeSettingsTest extends ServerTest {

    /**
     * Returns 0 when no periodic sync is registered, so "off" can be asserted as a plain number.
     * Only the first entry is read.
     */
    static long period() {
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(AuthHelper.getAccount(), "com.epam.sec.ModelContentProvider");
        return syncs.isEmpty() ? 0 : syncs.get(0).period;
    }

    /**
     * Clicks list row 0, which opens that preference's dialog, then taps the entry at the given
     * index in the newest dialog. settle() gives the change handlers' background work time to
     * finish before the caller asserts.
     */
    static void choose(SettingsActivity settings, int entry) {
        shadowOf(settings.getListView()).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(entry);
        dialog.dismiss();
        settle();
    }

    @Test
    public void syncPreferenceSetsOrRemovesThePeriodicSync() {
        // Drawer row 6 starts the settings screen. Its intent is taken from the queue of started
        // activities.
        openDrawerRow(signIn(), 6);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStartedActivity()).setup().get();
        assertNotNull(settings.findPreference(Settings.ServerPreference.KEY));
        // Entry 3 gives a period of 14400 seconds, and the preference stores the same number as
        // the string "14400".
        choose(settings, 3);
        assertEquals(14400, period());
        assertEquals("14400", PreferenceManager.getDefaultSharedPreferences(settings).getString(Settings.SyncPreference.KEY, null));
        // Entry 0 removes the periodic sync, so period() falls back to 0.
        choose(settings, 0);
        assertEquals(0, period());
    }

    @Test
    public void mainScreenRaisesThePeriodWhileInFrontUnlessSyncIsOff() {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // 900 s while the main screen is resumed, and 3600 s after it pauses. Once the stored
        // value is "0", resuming leaves 3600 in place and the next pause removes the sync.
        assertEquals(900, period());
        main.pause();
        assertEquals(3600, period());
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putString(Settings.SyncPreference.KEY, "0").commit();
        main.resume();
        assertEquals(3600, period());
        main.pause();
        assertEquals(0, period());
    }
}
