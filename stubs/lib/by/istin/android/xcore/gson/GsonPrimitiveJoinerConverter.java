// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.gson;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins an array of primitives with getSplitter() and puts the text under getEntityKey().
 */
public abstract class GsonPrimitiveJoinerConverter implements IJsonConverter {

    public abstract String getSplitter();

    public abstract String getEntityKey();

    @Override
    public void convert(JsonElement element, ContentValues values) {
        if (element != null && element.isJsonArray()) {
            List<String> items = new ArrayList<String>();
            for (JsonElement item : element.getAsJsonArray()) {
                items.add(item.getAsString());
            }
            values.put(getEntityKey(), TextUtils.join(getSplitter(), items));
        }
    }
}
