package com.epam.sec.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import by.istin.android.xcore.ContextHolder;

/**
 * String values in the default SharedPreferences, the same store AuthHelper reads user info from.
 */
public final class DefaultPreferenceHelper {

    private DefaultPreferenceHelper() {
    }

    private static SharedPreferences getPreferences() {
        // Needs the context that Application.onCreate puts into ContextHolder.
        return PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    /**
     * A null value removes the key. The write is committed before returning.
     */
    public static void set(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit writes on the calling thread before returning.
        editor.commit();
    }
}
