/*
 * Describes a tag row with index, name and description. onBeforeUpdate keeps an ID given in the
 * JSON id field and otherwise asks generateId for a hash of the tag index and name.
 */
package com.epam.sec.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.annotations.dbString;
import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.db.entity.IBeforeUpdate;
import by.istin.android.xcore.db.entity.IGenerateID;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.HashUtils;

import com.google.gson.annotations.SerializedName;

public class TagEntity implements BaseColumns, IGenerateID, IBeforeUpdate {
    @dbLong
    @SerializedName("id")
	public static final String ID = "_id";
	
	@dbString
    @SerializedName("tagIndex")
	public static final String TAG_INDEX = "tag_index";

	@dbString
    @SerializedName("tagName")
	public static final String TAG_NAME = "tag_name";
	
	@dbString
	@SerializedName("tagDescription")
	public static final String TAG_DESCRIPTION = "tag_description";

    /**
     * Declared before generateId here, but relies on it for the case where ID is missing.
     */
    @Override
    public void onBeforeUpdate(DBHelper dbHelper, IDBConnection idbConnection, DataSourceRequest dataSourceRequest, ContentValues contentValues) {
        Long id = contentValues.getAsLong(ID);
        if (id == null) {
            id = generateId(dbHelper, idbConnection, dataSourceRequest, contentValues);
            contentValues.put(ID, id);
        }
    }

    @Override
    public long generateId(DBHelper dbHelper, IDBConnection iDBConnection, DataSourceRequest dataSourceRequest, ContentValues contentValues) {
        // The description is left out of the hash, so two tags that differ only in description
        // share an id; index and name are passed in that order.
        String tagIndex = contentValues.getAsString(TAG_INDEX);
        String tagName = contentValues.getAsString(TAG_NAME);
        return HashUtils.generateId(tagIndex, tagName);
    }
}
