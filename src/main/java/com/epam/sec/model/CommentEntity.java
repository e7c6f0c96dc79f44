/*
 * Describes a comment row. Each constant is both a ContentValues column key and, through its
 * annotations, the JSON field it is filled from; colon paths such as user:firstName name fields
 * inside a nested user or event object. Before a row is written, onBeforeUpdate keeps an ID
 * already present and otherwise derives one by hashing the DATE value through generateId.
 */
package com.epam.sec.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

import by.istin.android.xcore.annotations.JsonSubJSONObject;
import by.istin.android.xcore.annotations.dbInteger;
import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.annotations.dbString;
import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.db.entity.IBeforeUpdate;
import by.istin.android.xcore.db.entity.IGenerateID;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.HashUtils;

import com.google.gson.annotations.SerializedName;

public class CommentEntity implements BaseColumns, IGenerateID, IBeforeUpdate {

	/**
	 * Values 0, 1 and 2 meant for the ACTION column; nothing in this class reads them.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_ADD = 1;
	public static final int ACTION_REMOVE = 2;

	@dbLong
	@SerializedName("id")
	public static final String ID = "_id";
	
	@dbLong
	@SerializedName("date")
	public static final String DATE = "date";
	
	@dbString
	@SerializedName("text")
	public static final String TEXT = "text";
	
	@dbString
    @JsonSubJSONObject(separator = ":")
    @SerializedName("user:accountId")
    public static final String USER_ACCOUNT_ID = "user_account_id";
	
	@dbString
    @JsonSubJSONObject(separator = ":")	
	@SerializedName("user:firstName")
	public static final String USER_FIRST_NAME = "user_first_name";

	@dbString
    @JsonSubJSONObject(separator = ":")
	@SerializedName("user:lastName")
	public static final String USER_LAST_NAME = "user_last_name";
	
	@dbString
    @JsonSubJSONObject(separator = ":")
	@SerializedName("user:photoURL")
	public static final String USER_PHOTO_URL = "user_photo_url";
	
	@dbString
    @JsonSubJSONObject(separator = ":")
	@SerializedName("user:position")
	public static final String USER_POSITION = "user_position";
    
    
    @dbLong
	@JsonSubJSONObject(separator = ":")
	@SerializedName("event:id")
	public static final String EVENT_ID = "evententity_id";    	
    
	/**
	 * Unlike the columns above, ACTION carries no SerializedName.
	 */
	@dbInteger
    public static final String ACTION = "action";

	@Override
	public long generateId(DBHelper dbHelper, IDBConnection iDBConnection,
			DataSourceRequest dataSourceRequest, ContentValues from) {
        // The id depends only on the DATE string, so equal DATE values hash to the same id.
        String dateTimeCreated = from.getAsString(DATE);
        return HashUtils.generateId(dateTimeCreated);
	}

	@Override
	public void onBeforeUpdate(DBHelper dbHelper,
			IDBConnection idbConnection, DataSourceRequest dataSourceRequest, ContentValues contentValues) {
		Long id = contentValues.getAsLong(ID);
		// getAsLong yields null when ID is absent or cannot be converted to a long, so an id
		// delivered in the JSON id field is kept and only a missing one is generated.
		if (id == null) {
			id = generateId(dbHelper, idbConnection, dataSourceRequest, contentValues);
			contentValues.put(ID, id);
		}
	}
	
}
