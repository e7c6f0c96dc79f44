// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.gson;

import android.content.ContentValues;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.regex.Pattern;

import by.istin.android.xcore.annotations.JsonSubJSONObject;
import by.istin.android.xcore.annotations.dbBoolean;
import by.istin.android.xcore.annotations.dbDouble;
import by.istin.android.xcore.annotations.dbEntities;
import by.istin.android.xcore.annotations.dbEntity;
import by.istin.android.xcore.annotations.dbInteger;
import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.db.impl.DBHelper;

/**
 * Reads a JSON object into ContentValues through an entity class's annotations: only fields with
 * SerializedName, nested paths for JsonSubJSONObject, children (dbEntity / dbEntities) kept as
 * their JSON text under contentValuesKey, converters writing into the values directly.
 */
public class ContentValuesAdapter implements JsonDeserializer<ContentValues> {

    private final Class<?> mClazz;

    public ContentValuesAdapter(Class<?> clazz) {
        mClazz = clazz;
    }

    @Override
    public ContentValues deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (!json.isJsonObject()) {
            return null;
        }
        return mClazz == null ? new ContentValues() : toValues(mClazz, json.getAsJsonObject());
    }

    public static ContentValues toValues(Class<?> clazz, JsonObject json) {
        ContentValues values = new ContentValues();
        for (Field field : clazz.getFields()) {
            SerializedName name = field.getAnnotation(SerializedName.class);
            if (name == null) {
                continue;
            }
            dbEntity one = field.getAnnotation(dbEntity.class);
            dbEntities many = field.getAnnotation(dbEntities.class);
            if (many != null && many.jsonConverter() != IJsonConverter.class) {
                try {
                    many.jsonConverter().newInstance().convert(json.get(name.value()), values);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            if (one != null || many != null) {
                JsonElement child = json.get(name.value());
                if (child != null && !child.isJsonNull()) {
                    values.put(one != null ? one.contentValuesKey() : many.contentValuesKey(), child.toString());
                }
                continue;
            }
            if (DBHelper.columnType(field) == null) {
                continue;
            }
            JsonSubJSONObject sub = field.getAnnotation(JsonSubJSONObject.class);
            String[] path = sub == null ? new String[] {name.value()} : name.value().split(Pattern.quote(sub.separator()));
            JsonElement current = json;
            for (int i = 0; i < path.length - 1 && current != null; i++) {
                current = current.isJsonObject() ? current.getAsJsonObject().get(path[i]) : null;
            }
            if (current == null || !current.isJsonObject() || !current.getAsJsonObject().has(path[path.length - 1])) {
                continue;
            }
            put(values, field, readColumn(field), current.getAsJsonObject().get(path[path.length - 1]));
        }
        return values;
    }

    private static String readColumn(Field field) {
        try {
            return (String) field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ContentValues values, Field field, String column, JsonElement value) {
        if (value.isJsonNull()) {
            values.putNull(column);
            return;
        }
        if (!value.isJsonPrimitive()) {
            values.put(column, value.toString());
            return;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (field.isAnnotationPresent(dbLong.class)) {
            values.put(column, primitive.getAsLong());
        } else if (field.isAnnotationPresent(dbInteger.class)) {
            values.put(column, primitive.getAsInt());
        } else if (field.isAnnotationPresent(dbDouble.class)) {
            values.put(column, primitive.getAsDouble());
        } else if (field.isAnnotationPresent(dbBoolean.class)) {
            values.put(column, primitive.isNumber() ? primitive.getAsInt() != 0 : primitive.getAsBoolean());
        } else {
            values.put(column, primitive.getAsString());
        }
    }
}
