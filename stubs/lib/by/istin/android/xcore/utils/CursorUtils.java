// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.utils;

import android.database.Cursor;

/**
 * Reads a column of the cursor's current row by name; a missing column or SQL NULL reads as
 * null / 0 / false.
 */
public class CursorUtils {

    private static int index(String column, Cursor cursor) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? index : -1;
    }

    public static String getString(String column, Cursor cursor) {
        int index = index(column, cursor);
        return index < 0 ? null : cursor.getString(index);
    }

    public static Long getLong(String column, Cursor cursor) {
        int index = index(column, cursor);
        return index < 0 ? null : cursor.getLong(index);
    }

    public static int getInt(String column, Cursor cursor) {
        int index = index(column, cursor);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public static float getFloat(String column, Cursor cursor) {
        int index = index(column, cursor);
        return index < 0 ? 0f : cursor.getFloat(index);
    }

    public static boolean getBoolean(String column, Cursor cursor) {
        return getInt(column, cursor) != 0;
    }

    public static boolean isEmpty(Cursor cursor) {
        return cursor == null || cursor.getCount() == 0;
    }
}
