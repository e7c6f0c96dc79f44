package com.epam.sec;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import by.istin.android.xcore.ContextHolder;

import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.ui.SettingsActivity;

/**
 * User settings. Each nested handler's binary class name is the key of its preference in
 * R.xml.pref_general, so SettingsActivity can build it by reflection.
 */
public final class Settings {

    /**
     * Both addPeriodicSync and removePeriodicSync use this authority, so the removal hits the sync
     * that was added.
     */
    private static final String AUTHORITY = "com.epam.sec.ModelContentProvider";

    private Settings() {
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
    }

    /**
     * Periodic sync period in seconds, stored as a String by a ListPreference; "0" turns periodic
     * sync off.
     */
    public static class SyncPreference extends SettingsActivity.PreferenceHandler {

        /**
         * The binary name, "com.epam.sec.Settings$SyncPreference", with '$' for the nested class.
         */
        public static final String KEY = SyncPreference.class.getName();

        private static final String DEFAULT_VALUE = "3600";

        /** Period used while MainActivity is in the foreground, in seconds. */
        private static final long MINIMAL_FREQUENCY = 900;

        public static boolean isSyncPeriodically() {
            return getSyncFrequency() > 0;
        }

        public static long getSyncFrequency() {
            // The stored value is a String such as "3600" (one hour); parseLong throws on anything
            // non-numeric.
            return Long.parseLong(getPreferences().getString(KEY, DEFAULT_VALUE));
        }

        /**
         * Raises the periodic sync to the minimal period, unless the user turned periodic sync
         * off.
         */
        public static void setMinimalFrequency() {
            // With "0" stored, nothing is added, so opening MainActivity does not turn periodic
            // sync back on.
            if (isSyncPeriodically()) {
                applyFrequency(MINIMAL_FREQUENCY);
            }
        }

        /**
         * Restores the period the user chose, or removes the periodic sync when it is off.
         */
        public static void setSpecifiedFrequency() {
            // For example, "0" removes the periodic sync and "3600" puts it back at one hour.
            applyFrequency(getSyncFrequency());
        }

        /**
         * The extras are always an empty Bundle, as in AuthHelper, so a new period replaces the
         * existing periodic sync instead of adding a second one.
         */
        private static void applyFrequency(long seconds) {
            Account account = AuthHelper.getAccount();
            // Without an account nothing is scheduled. The preference value itself is still saved
            // by onPreferenceChange.
            if (account == null) {
                return;
            }
            // Zero or a negative period means periodic sync is off.
            if (seconds > 0) {
                ContentResolver.addPeriodicSync(account, AUTHORITY, new Bundle(), seconds);
            } else {
                ContentResolver.removePeriodicSync(account, AUTHORITY, new Bundle());
            }
        }

        /**
         * The new value is not stored yet when this runs, so it is applied from newValue.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // A ListPreference hands over its value as a String.
            applyFrequency(Long.parseLong((String) newValue));
            return true;
        }
    }

    /**
     * Base URL of the conference server: scheme and host, no trailing slash.
     */
    public static class ServerPreference extends SettingsActivity.PreferenceHandler {

        public static final String KEY = ServerPreference.class.getName();

        private static final String DEFAULT_VALUE = "http://localhost:8080";

        public static String getServerBaseUrl() {
            return getPreferences().getString(KEY, DEFAULT_VALUE);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Every value is stored as entered; getServerBaseUrl reads it again on each call.
            return true;
        }
    }
}
