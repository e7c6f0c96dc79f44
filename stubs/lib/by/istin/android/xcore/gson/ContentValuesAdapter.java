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
        return toValues(mClazz, json.getAsJsonObject());
    }

    public static ContentValues toValues(Class<?> clazz, JsonObject json) {
        ContentValues values = new ContentValues();
        for (Field field : clazz.getFields()) {
            SerializedName name = field.getAnnotation(SerializedName.class);
            dbEntity one = field.getAnnotation(dbEntity.class);
            dbEntities many = field.getAnnotation(dbEntities.class);
            if (name == null) {
                continue;
            } else if (many != null && many.jsonConverter() != IJsonConverter.class) {
                try {
                    many.jsonConverter().newInstance().convert(json.get(name.value()), values);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            JsonSubJSONObject sub = field.getAnnotation(JsonSubJSONObject.class);
            String[] path = sub == null ? new String[] {name.value()} : name.value().split(Pattern.quote(sub.separator()));
            JsonElement value = json;
            for (int i = 0; i < path.length && value != null; i++) {
                value = value.isJsonObject() ? value.getAsJsonObject().get(path[i]) : null;
            }
            if (value == null) {
                continue;
            } else if (one != null || many != null) {
                if (!value.isJsonNull()) {
                    values.put(one != null ? one.contentValuesKey() : many.contentValuesKey(), value.toString());
                }
            } else if (DBHelper.columnType(field) != null) {
                put(values, field, DBHelper.fieldValue(field), value);
            }
        }
        return values;
    }

    private static void put(ContentValues values, Field field, String column, JsonElement value) {
        if (value.isJsonNull()) {
            values.putNull(column);
        } else if (!value.isJsonPrimitive()) {
            values.put(column, value.toString());
        } else {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (field.isAnnotationPresent(dbLong.class)) {
                values.put(column, primitive.getAsLong());
            } else if (field.isAnnotationPresent(dbInteger.class)) {
                values.put(column, primitive.getAsInt());
            } else if (field.isAnnotationPresent(dbDouble.class)) {
                values.put(column, primitive.getAsDouble());
            } else if (field.isAnnotationPresent(dbBoolean.class)) {
                values.put(column, primitive.getAsBoolean());
            } else {
                values.put(column, primitive.getAsString());
            }
        }
    }
}
