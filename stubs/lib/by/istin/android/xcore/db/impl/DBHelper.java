// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import by.istin.android.xcore.annotations.dbBoolean;
import by.istin.android.xcore.annotations.dbDouble;
import by.istin.android.xcore.annotations.dbEntities;
import by.istin.android.xcore.annotations.dbEntity;
import by.istin.android.xcore.annotations.dbIndex;
import by.istin.android.xcore.annotations.dbInteger;
import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.annotations.dbString;
import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.db.entity.IBeforeUpdate;
import by.istin.android.xcore.db.entity.IGenerateID;
import by.istin.android.xcore.db.entity.IMerge;
import by.istin.android.xcore.gson.ContentValuesAdapter;
import by.istin.android.xcore.source.DataSourceRequest;

/**
 * The one database of the process ("xcore.db"), shared by the provider and the batch processors:
 * a table per entity class, made from its annotations when first needed, and the update-or-insert
 * write with the entity hooks.
 */
public class DBHelper implements IDBConnection {

    private static final String ID = "_id";

    private static final Map<String, Class<?>> sTables = new ConcurrentHashMap<String, Class<?>>();

    private static DBHelper sInstance;

    private final String mPath;

    private final SQLiteOpenHelper mOpenHelper;

    private final Set<Class<?>> mCreated = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

    private DBHelper(Context context, String path) {
        mPath = path;
        mOpenHelper = new SQLiteOpenHelper(context, "xcore.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The helper of the database file this context uses.
     */
    public static synchronized DBHelper get(Context context) {
        String path = context.getDatabasePath("xcore.db").getPath();
        if (sInstance == null || !sInstance.mPath.equals(path)) {
            sInstance = new DBHelper(context.getApplicationContext(), path);
        }
        return sInstance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return mOpenHelper.getWritableDatabase();
    }

    /**
     * Lower-cased simple class name; also remembers the class for that table.
     */
    public static String getTableName(Class<?> clazz) {
        String table = clazz.getSimpleName().toLowerCase(Locale.US);
        sTables.put(table, clazz);
        return table;
    }

    public static Class<?> getEntityClass(String tableName) {
        return sTables.get(tableName);
    }

    /**
     * Copies each key from oldValues when newValues lacks it or holds null.
     */
    public static void moveFromOldValues(ContentValues oldValues, ContentValues newValues, String... keys) {
        for (String key : keys) {
            if (newValues.get(key) == null && oldValues.get(key) != null) {
                newValues.put(key, oldValues.getAsString(key));
            }
        }
    }

    /**
     * SQL type of an annotated column field, else null.
     */
    public static String columnType(Field field) {
        if (field.isAnnotationPresent(dbLong.class) || field.isAnnotationPresent(dbInteger.class)
                || field.isAnnotationPresent(dbBoolean.class)) {
            return "INTEGER";
        } else if (field.isAnnotationPresent(dbDouble.class)) {
            return "REAL";
        }
        return field.isAnnotationPresent(dbString.class) ? "TEXT" : null;
    }

    public static String fieldValue(Field field) {
        try {
            return (String) field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> getColumns(Class<?> clazz) {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        for (Field field : clazz.getFields()) {
            String type = columnType(field);
            if (type != null) {
                columns.put(fieldValue(field), type);
            }
        }
        columns.remove(ID);
        return columns;
    }

    public void ensureTables(Class<?>... classes) {
        for (Class<?> clazz : classes) {
            if (!mCreated.contains(clazz)) {
                String table = getTableName(clazz);
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (" + ID + " INTEGER PRIMARY KEY");
                for (Map.Entry<String, String> column : getColumns(clazz).entrySet()) {
                    sql.append(", ").append(column.getKey()).append(' ').append(column.getValue());
                }
                getDatabase().execSQL(sql.append(')').toString());
                for (Field field : clazz.getFields()) {
                    if (field.isAnnotationPresent(dbIndex.class)) {
                        String column = fieldValue(field);
                        getDatabase().execSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + column + " ON " + table + " (" + column + ")");
                    }
                }
                mCreated.add(clazz);
            }
        }
    }

    /**
     * Writes one row by _id: sub-entity payloads are taken out, then IBeforeUpdate, IGenerateID
     * when no _id, and, for a stored row, IMerge and an update of only the given columns; else an
     * insert. Then each child row with "&lt;parent table&gt;_id" = the parent's id. Returns the id.
     */
    public long updateOrInsert(DataSourceRequest request, Class<?> clazz, ContentValues values) {
        ensureTables(clazz);
        String table = getTableName(clazz);
        ContentValues cv = new ContentValues(values);
        List<Object[]> children = new ArrayList<Object[]>();
        for (Field field : clazz.getFields()) {
            dbEntity one = field.getAnnotation(dbEntity.class);
            dbEntities many = field.getAnnotation(dbEntities.class);
            String key = one != null ? one.contentValuesKey() : many != null ? many.contentValuesKey() : null;
            if (key != null && cv.containsKey(key)) {
                children.add(new Object[] {one != null ? one.clazz() : many.clazz(), cv.getAsString(key)});
                cv.remove(key);
            }
        }
        Object entity;
        try {
            entity = clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (entity instanceof IBeforeUpdate) {
            ((IBeforeUpdate) entity).onBeforeUpdate(this, this, request, cv);
        }
        Long id = cv.getAsLong(ID);
        if (id == null && entity instanceof IGenerateID) {
            id = ((IGenerateID) entity).generateId(this, this, request, cv);
        }
        if (id != null) {
            cv.put(ID, id);
        }
        SQLiteDatabase db = getDatabase();
        Cursor old = db.query(table, null, ID + "=?", new String[] {String.valueOf(id)}, null, null, null);
        try {
            if (old.moveToFirst()) {
                if (entity instanceof IMerge) {
                    ContentValues oldValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(old, oldValues);
                    ((IMerge) entity).merge(this, this, request, oldValues, cv);
                }
                db.update(table, columnsOnly(clazz, cv), ID + "=?", new String[] {String.valueOf(id)});
            } else {
                id = db.insertOrThrow(table, null, columnsOnly(clazz, cv));
            }
        } finally {
            old.close();
        }
        for (Object[] child : children) {
            JsonElement json = JsonParser.parseString((String) child[1]);
            JsonArray items = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
            if (json.isJsonObject()) {
                items.add(json);
            }
            for (JsonElement item : items) {
                ContentValues childValues = ContentValuesAdapter.toValues((Class<?>) child[0], item.getAsJsonObject());
                childValues.put(table + "_id", id);
                updateOrInsert(request, (Class<?>) child[0], childValues);
            }
        }
        return id;
    }

    private static ContentValues columnsOnly(Class<?> clazz, ContentValues values) {
        ContentValues row = new ContentValues(values);
        Map<String, String> columns = getColumns(clazz);
        for (String key : values.keySet()) {
            if (!columns.containsKey(key) && !ID.equals(key)) {
                row.remove(key);
            }
        }
        return row;
    }
}
