// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.utils;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Null or an empty toString(); 0L is not empty.
     */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().length() == 0;
    }
}
