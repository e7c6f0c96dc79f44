// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.gson;

import android.content.ContentValues;

import com.google.gson.JsonElement;

/**
 * Writes a JSON value into the values of the row being read.
 */
public interface IJsonConverter {
    void convert(JsonElement element, ContentValues values);
}
