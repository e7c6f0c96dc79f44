/*
 * Describes a link row that pairs a presenter with an event. EVENT_ID is read from the JSON id
 * field, PRESENTER_ID has no JSON field, and the row id is a hash of both values.
 */
package com.epam.sec.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

import by.istin.android.xcore.annotations.dbIndex;
import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.db.entity.IBeforeUpdate;
import by.istin.android.xcore.db.entity.IGenerateID;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.HashUtils;

import com.google.gson.annotations.SerializedName;

public class EventPresenterEntity implements BaseColumns, IGenerateID, IBeforeUpdate {
	
	@dbLong
	public static final String ID = "_id";
	
	@dbIndex
	@dbLong
	public static final String PRESENTER_ID = "presenterentity_id";
	
	@dbLong
    @SerializedName("id")
	public static final String EVENT_ID = "event_id";

	@Override
	public long generateId(DBHelper dbHelper, IDBConnection iDBConnection,
			DataSourceRequest dataSourceRequest, ContentValues from) {
		String presenterId = from.getAsString(PRESENTER_ID);
		String eventId = from.getAsString(EVENT_ID);
		// The id depends only on the presenter id and the event id, passed in that order.
		return HashUtils.generateId(presenterId, eventId);
	}

	@Override
	public void onBeforeUpdate(DBHelper dbHelper,
			IDBConnection idbConnection, DataSourceRequest dataSourceRequest, ContentValues contentValues) {
		Long id = contentValues.getAsLong(ID);
		// An ID already in the values is kept; only a missing one is computed from the pair.
		if (id == null) {
			id = generateId(dbHelper, idbConnection, dataSourceRequest, contentValues);
			contentValues.put(ID, id);
		}
		
	}

}
