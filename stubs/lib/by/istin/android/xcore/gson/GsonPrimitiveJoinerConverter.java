// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.gson;

import android.content.ContentValues;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * Joins an array of primitives with getSplitter() and puts the text under getEntityKey().
 */
public abstract class GsonPrimitiveJoinerConverter implements IJsonConverter {

    public abstract String getSplitter();

    public abstract String getEntityKey();

    @Override
    public void convert(JsonElement element, ContentValues values) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (!element.isJsonArray()) {
            values.put(getEntityKey(), element.getAsString());
            return;
        }
        JsonArray array = element.getAsJsonArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                sb.append(getSplitter());
            }
            JsonElement item = array.get(i);
            sb.append(item.isJsonPrimitive() ? item.getAsString() : item.toString());
        }
        values.put(getEntityKey(), sb.toString());
    }
}
