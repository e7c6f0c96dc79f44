package com.epam.sec;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * App-wide constants. The formats show times in the conference time zone and are meant for the UI
 * thread only (SimpleDateFormat is not thread-safe).
 */
public final class Constants {

    public static final String PACKAGE_NAME = "com.epam.sec";

    /**
     * TimeZone.getTimeZone falls back to GMT for an unknown id, so a typo here would shift every
     * time shown.
     */
    public static final TimeZone TIME_ZONE_MINSK = TimeZone.getTimeZone("Europe/Minsk");

    /** e.g. "9:15 AM" */
    public static final DateFormat SDF_TIME_SHORT = createFormat("h:mm a");

    /** e.g. "Feb 20, 9:15 AM" */
    public static final DateFormat SDF_DATE_SHORT_TIME_SHORT = createFormat("MMM d, h:mm a");

    private Constants() {
    }

    private static DateFormat createFormat(String pattern) {
        // Locale.US keeps English month names and "AM"/"PM" whatever the device language is.
        DateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TIME_ZONE_MINSK);
        return format;
    }
}
