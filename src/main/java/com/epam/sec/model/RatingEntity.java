/*
 * Describes the rating row for an event, with average, vote count, the user's own vote and whether
 * the user voted, plus a DIRTY column that no JSON field sets. Its id is a hash of the event id,
 * filled in by onBeforeUpdate when no ID is supplied.
 */
package com.epam.sec.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

import by.istin.android.xcore.annotations.dbBoolean;
import by.istin.android.xcore.annotations.dbDouble;
import by.istin.android.xcore.annotations.dbInteger;
import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.db.entity.IBeforeUpdate;
import by.istin.android.xcore.db.entity.IGenerateID;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.HashUtils;

import com.google.gson.annotations.SerializedName;

public class RatingEntity implements BaseColumns, IGenerateID, IBeforeUpdate {
	
	/**
	 * ID has no SerializedName, so for rows loaded from JSON it comes from the eventId hash.
	 */
	@dbLong
	public static final String ID = "_id";

	@dbLong
	@SerializedName("eventId")
	public static final String EVENT_ID = "eventId";
	
	@dbDouble
	@SerializedName("avgRating")
	public static final String AVG_RATING = "avgRating";
	
	@dbInteger
	@SerializedName("voicesCount")
	public static final String VOICES_COUNT = "voicesCount";
	
	@dbInteger
	@SerializedName("userVoice")
	public static final String USER_VOICE = "userVoice";
	
	@dbBoolean
	@SerializedName("isUserRated")
	public static final String IS_USER_RATED = "isUserRated";
	
    @dbInteger
    public static final String DIRTY = "dirty";
	
	@Override
	public long generateId(DBHelper dbHelper, IDBConnection iDBConnection,
			DataSourceRequest dataSourceRequest, ContentValues from) {
		// One id per event: equal eventId values give the same rating id, so a newer rating for an
		// event takes the same row key.
		String eventId = from.getAsString(EVENT_ID);
		return HashUtils.generateId(eventId);
	}

	@Override
	public void onBeforeUpdate(DBHelper dbHelper,
			IDBConnection idbConnection, DataSourceRequest dataSourceRequest, ContentValues contentValues) {
		Long id = contentValues.getAsLong(ID);
		if (id == null) {
			id = generateId(dbHelper, idbConnection, dataSourceRequest, contentValues);
			contentValues.put(ID, id);
		}
		
	}

}
