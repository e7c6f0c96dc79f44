// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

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
import by.istin.android.xcore.gson.IJsonConverter;
import by.istin.android.xcore.source.DataSourceRequest;

/**
 * The process-wide database ("xcore.db"): tables from entity annotations, created when first
 * needed, and the update-or-insert write with the entity hooks.
 */
public class DBHelper {

    public static final String DATABASE_NAME = "xcore.db";

    private static final String ID = "_id";

    private static final Map<String, Class<?>> sTables = new ConcurrentHashMap<String, Class<?>>();

    private static final Map<Class<?>, Map<String, String>> sColumns = new ConcurrentHashMap<Class<?>, Map<String, String>>();

    private static final Map<Class<?>, Object> sHooks = new ConcurrentHashMap<Class<?>, Object>();

    private static DBHelper sInstance;

    private final String mPath;

    private final SQLiteOpenHelper mOpenHelper;

    private final Set<Class<?>> mCreated = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

    /** The database the tables in mCreated were made in; a reopened database starts over. */
    private volatile SQLiteDatabase mCreatedIn;

    private final IDBConnection mConnection = new IDBConnection() {
        @Override
        public SQLiteDatabase getDatabase() {
            return mOpenHelper.getWritableDatabase();
        }
    };

    private DBHelper(Context context, String path) {
        mPath = path;
        mOpenHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The one helper of the database file this context uses.
     */
    public static synchronized DBHelper get(Context context) {
        String path = context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
        if (sInstance == null || !sInstance.mPath.equals(path)) {
            Context app = context.getApplicationContext();
            sInstance = new DBHelper(app != null ? app : context, path);
        }
        return sInstance;
    }

    public IDBConnection getConnection() {
        return mConnection;
    }

    public SQLiteDatabase getWritableDatabase() {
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
            Object old = oldValues.get(key);
            if (old != null && newValues.get(key) == null) {
                if (old instanceof byte[]) {
                    newValues.put(key, (byte[]) old);
                } else {
                    newValues.put(key, old.toString());
                }
            }
        }
    }

    public static String columnType(Field field) {
        if (field.isAnnotationPresent(dbLong.class) || field.isAnnotationPresent(dbInteger.class)
                || field.isAnnotationPresent(dbBoolean.class)) {
            return "INTEGER";
        } else if (field.isAnnotationPresent(dbDouble.class)) {
            return "REAL";
        } else if (field.isAnnotationPresent(dbString.class)) {
            return "TEXT";
        }
        return null;
    }

    /**
     * Column name to SQL type for the annotated static fields of the entity.
     */
    public static Map<String, String> getColumns(Class<?> clazz) {
        Map<String, String> columns = sColumns.get(clazz);
        if (columns == null) {
            columns = new LinkedHashMap<String, String>();
            for (Field field : clazz.getFields()) {
                String type = columnType(field);
                if (type != null) {
                    columns.put(fieldValue(field), type);
                }
            }
            sColumns.put(clazz, columns);
        }
        return columns;
    }

    static String fieldValue(Field field) {
        try {
            return (String) field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void ensureTables(Class<?>... classes) {
        for (Class<?> clazz : classes) {
            ensureTable(clazz);
        }
    }

    public void ensureTable(Class<?> clazz) {
        SQLiteDatabase db = getWritableDatabase();
        if (db != mCreatedIn) {
            mCreated.clear();
            mCreatedIn = db;
        }
        if (mCreated.contains(clazz)) {
            return;
        }
        String table = getTableName(clazz);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (_id INTEGER PRIMARY KEY");
        for (Map.Entry<String, String> column : getColumns(clazz).entrySet()) {
            if (!ID.equals(column.getKey())) {
                sql.append(", ").append(column.getKey()).append(' ').append(column.getValue());
            }
        }
        db.execSQL(sql.append(')').toString());
        for (Field field : clazz.getFields()) {
            if (field.isAnnotationPresent(dbIndex.class)) {
                String column = fieldValue(field);
                db.execSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + column + "_idx ON " + table + " (" + column + ")");
            }
        }
        mCreated.add(clazz);
    }

    /**
     * Writes one row by _id (update when it exists, else insert), only the declared columns
     * present in the values. Order: sub-entity payloads taken out, IBeforeUpdate, IGenerateID when
     * no _id, IMerge against the stored row, write, then children with the parent's id under
     * "<parent table>_id". Returns the row id.
     */
    public long updateOrInsert(DataSourceRequest request, IDBConnection connection, Class<?> clazz, ContentValues values) {
        ensureTable(clazz);
        SQLiteDatabase db = connection.getDatabase();
        String table = getTableName(clazz);
        ContentValues cv = new ContentValues(values);
        List<Object[]> children = new ArrayList<Object[]>();
        for (Field field : clazz.getFields()) {
            dbEntity one = field.getAnnotation(dbEntity.class);
            dbEntities many = field.getAnnotation(dbEntities.class);
            Class<?> childClass;
            String key;
            if (one != null) {
                childClass = one.clazz();
                key = one.contentValuesKey();
            } else if (many != null && many.jsonConverter() == IJsonConverter.class) {
                childClass = many.clazz();
                key = many.contentValuesKey();
            } else {
                continue;
            }
            if (cv.containsKey(key)) {
                String json = cv.getAsString(key);
                cv.remove(key);
                if (json != null && childClass != Object.class) {
                    children.add(new Object[] {childClass, json});
                }
            }
        }
        Object hooks = hooks(clazz);
        if (hooks instanceof IBeforeUpdate) {
            ((IBeforeUpdate) hooks).onBeforeUpdate(this, connection, request, cv);
        }
        Long id = cv.getAsLong(ID);
        if (id == null && hooks instanceof IGenerateID) {
            id = ((IGenerateID) hooks).generateId(this, connection, request, cv);
        }
        if (id == null) {
            id = db.insertOrThrow(table, null, columnsOnly(clazz, cv));
        } else {
            cv.put(ID, id);
            String[] args = {String.valueOf(id)};
            boolean exists;
            Cursor cursor = db.query(table, null, ID + "=?", args, null, null, null);
            try {
                exists = cursor.moveToFirst();
                if (exists && hooks instanceof IMerge) {
                    ContentValues oldValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, oldValues);
                    ((IMerge) hooks).merge(this, connection, request, oldValues, cv);
                }
            } finally {
                cursor.close();
            }
            if (exists) {
                db.update(table, columnsOnly(clazz, cv), ID + "=?", args);
            } else {
                db.insertOrThrow(table, null, columnsOnly(clazz, cv));
            }
        }
        String foreignKey = table + "_id";
        for (Object[] child : children) {
            Class<?> childClass = (Class<?>) child[0];
            JsonElement element = JsonParser.parseString((String) child[1]);
            List<JsonElement> items = new ArrayList<JsonElement>();
            if (element.isJsonArray()) {
                for (JsonElement item : element.getAsJsonArray()) {
                    items.add(item);
                }
            } else {
                items.add(element);
            }
            for (JsonElement item : items) {
                if (item.isJsonObject()) {
                    ContentValues childValues = ContentValuesAdapter.toValues(childClass, item.getAsJsonObject());
                    childValues.put(foreignKey, id);
                    updateOrInsert(request, connection, childClass, childValues);
                }
            }
        }
        return id;
    }

    private static Object hooks(Class<?> clazz) {
        if (!IBeforeUpdate.class.isAssignableFrom(clazz) && !IGenerateID.class.isAssignableFrom(clazz)
                && !IMerge.class.isAssignableFrom(clazz)) {
            return null;
        }
        Object hooks = sHooks.get(clazz);
        if (hooks == null) {
            try {
                hooks = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            sHooks.put(clazz, hooks);
        }
        return hooks;
    }

    private static ContentValues columnsOnly(Class<?> clazz, ContentValues values) {
        ContentValues row = new ContentValues(values);
        Map<String, String> columns = getColumns(clazz);
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (!columns.containsKey(key) && !ID.equals(key)) {
                row.remove(key);
            } else if (value instanceof Boolean) {
                row.put(key, ((Boolean) value) ? 1 : 0);
            }
        }
        return row;
    }
}
