/*
 * Describes a downloadable material row tied to an event through the indexed EVENT_ID, read from
 * the JSON eventId field. PRESENTER_ID is indexed too but has no JSON field, and the class adds no
 * id or merge hooks.
 */
package com.epam.sec.model;

import android.provider.BaseColumns;

import by.istin.android.xcore.annotations.dbIndex;
import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.annotations.dbString;

import com.google.gson.annotations.SerializedName;

public class MaterialEntity implements BaseColumns {

	@dbLong
	@SerializedName("id")
	public static final String ID = "_id";
	
	@dbIndex
	@dbLong
	@SerializedName("eventId")
	public static final String EVENT_ID = "evententity_id";
	
	@dbIndex
	@dbLong
	public static final String PRESENTER_ID = "presenterentity_id";
	
	@dbString
	@SerializedName("title")
	public static final String TITLE = "title";

	@dbString
	@SerializedName("description")
	public static final String DESCRIPTION = "description";
	
	@dbString
	@SerializedName("downloadLink")
	public static final String DOWNLOAD_LINK = "download_link";
	
}
