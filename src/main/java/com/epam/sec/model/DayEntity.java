/*
 * Describes a day row with an id and a long DAY value read from the JSON value field; when no ID
 * is supplied, onBeforeUpdate fills it by hashing the string form of DAY.
 */
package com.epam.sec.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.db.entity.IBeforeUpdate;
import by.istin.android.xcore.db.entity.IGenerateID;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.HashUtils;

import com.google.gson.annotations.SerializedName;

public class DayEntity implements BaseColumns, IGenerateID, IBeforeUpdate {
	
	@dbLong
	@SerializedName("id")
	public static final String ID = "_id";
	
	@dbLong
	@SerializedName("value")
	public static final String DAY = "value";
	

	@Override
	public long generateId(DBHelper dbHelper, IDBConnection iDBConnection,
			DataSourceRequest dataSourceRequest, ContentValues from) {
		// The long day value is read as a string, so the hash input is its decimal text and the id
		// depends on DAY alone.
		String dayDate = from.getAsString(DAY);
		return HashUtils.generateId(dayDate);
	}

	@Override
	public void onBeforeUpdate(DBHelper dbHelper,
			IDBConnection idbConnection, DataSourceRequest dataSourceRequest, ContentValues contentValues) {
		Long id = contentValues.getAsLong(ID);
		// A supplied ID, for example one from the JSON id field, is kept unchanged.
		if (id == null) {
			id = generateId(dbHelper, idbConnection, dataSourceRequest, contentValues);
			contentValues.put(ID, id);
		}
		
	}

}
