// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.utils;

public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }
}
