/*
 * Static wrappers that pass findViewById to a View or an Activity, with no cast and no null check.
 */
package com.epam.sec.util;

import android.app.Activity;
import android.view.View;

public final class UiUtils {

    private UiUtils() {
    }

    public static View findById(int id, View parent) {
        return parent.findViewById(id);
    }

    public static View findById(int id, Activity activity) {
        return activity.findViewById(id);
    }
}
