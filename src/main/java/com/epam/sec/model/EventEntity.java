/*
 * Describes an event row whose constants serve as column keys and, through SerializedName, as the
 * JSON fields they are read from. Flat values map directly, and colon paths such as location:id
 * and video:link reach into nested objects. The location and presenters fields are declared as
 * linked LocationEntity and PresenterEntity records, and TagJsonConverter handles the tags array.
 * When an incoming event meets a stored one, merge hands LOCATION_ID and DESCRIPTION to
 * DBHelper.moveFromOldValues.
 */
package com.epam.sec.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

import by.istin.android.xcore.annotations.JsonSubJSONObject;
import by.istin.android.xcore.annotations.dbBoolean;
import by.istin.android.xcore.annotations.dbEntities;
import by.istin.android.xcore.annotations.dbEntity;
import by.istin.android.xcore.annotations.dbIndex;
import by.istin.android.xcore.annotations.dbInteger;
import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.annotations.dbString;
import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.db.entity.IMerge;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.gson.GsonPrimitiveJoinerConverter;
import by.istin.android.xcore.source.DataSourceRequest;

import com.google.gson.annotations.SerializedName;

public class EventEntity implements BaseColumns, IMerge {

	/**
	 * Int codes 1 and 2 defined beside the DIRTY column, which has no SerializedName and so is not
	 * filled from the JSON fields listed here.
	 */
	public static final int DIRTY_FAVORITE = 1;
	public static final int DIRTY_LIKE = 2;

	@dbLong
	@SerializedName("id")
	public static final String ID = "_id";

	@dbString
	@SerializedName("title")
	public static final String TITLE = "title";

	@dbString
	@SerializedName("description")
	public static final String DESCRIPTION = "description";
	
	@dbInteger
	@SerializedName("likesCount")
	public static final String LIKES_COUNT = "likes_count";
	
	@dbInteger
	@SerializedName("commentsCount")
	public static final String COMMENTS_COUNT = "comments_count";	

	@dbBoolean
	@SerializedName("likedByCurrentUser")
	public static final String LIKED_BY_CURRENT_USER = "liked_by_current_user";
	
	@dbBoolean
	@SerializedName("favouredByCurrentUser")
	public static final String FAVOURED_BY_CURRENT_USER = "favoured_by_current_user";
	
	@dbString
	@SerializedName("type")
	public static final String TYPE = "type";
	
	@dbLong
	@SerializedName("startDateTime")
	public static final String START_DATE_TIME = "start_date_time";

	@dbLong
	@SerializedName("endDateTime")
	public static final String END_DATE_TIME = "end_date_time";
	
	@dbString
	@SerializedName("track")
	public static final String TRACK = "track";
	
	@dbInteger
	@SerializedName("trackingNumber")
	public static final String TRACKING_NUMBER = "tracking_number";
	
    @dbInteger
    public static final String DIRTY = "dirty";
    
	@dbLong
	@JsonSubJSONObject(separator = ":")
	@SerializedName("location:id")
	public static final String LOCATION_ID = "location_id";	
	
	/**
	 * The location object is declared as a LocationEntity with contentValuesKey location_entity,
	 * apart from LOCATION_ID above, which takes only location:id.
	 */
	@dbEntity(clazz = LocationEntity.class, contentValuesKey = "location_entity")
	@SerializedName("location")
	public static final String LOCATION = "location";

    @dbString
    @JsonSubJSONObject(separator = ":")	
	@SerializedName("video:link")
	public static final String VIDEO_LINK = "video_link";
	
	@dbString
    @JsonSubJSONObject(separator = ":")	
	@SerializedName("video:stream")
	public static final String VIDEO_STREAM = "video_stream";

	@dbIndex
    @dbLong
    public static final String WRONG_PRESENTER_ID = "presenterentity_id";
	
	/**
	 * Each entry of the presenters array is declared as a PresenterEntity under the
	 * presenters_entities key; WRONG_PRESENTER_ID above is indexed and has no JSON field.
	 */
	@dbEntities(clazz = PresenterEntity.class, contentValuesKey = "presenters_entities")
	@SerializedName("presenters")
	public static final String PRESENTERS = "presenters";
	
	/**
	 * DELIM is the splitter that TagJsonConverter returns; TRACK_KEYNOTES and TRACK_BREAKS are
	 * fixed track names that this class does not read.
	 */
	public static final String DELIM = ", ";
	public static final String TRACK_KEYNOTES = "Keynotes and General";
	public static final String TRACK_BREAKS = "Breaks";	
	
	@dbString
	public static final String TAGS = "tags";
	
	/**
	 * The JSON tags field, named through SerializedName(TAGS), is handed to TagJsonConverter,
	 * which returns TAGS as its entity key and DELIM as its splitter.
	 */
	@dbEntities(clazz = Object.class, contentValuesKey = "stubValues", jsonConverter = TagJsonConverter.class)
	@SerializedName(TAGS)
	public static final String TAGS_STRING = "tags_string";
	
	public static class TagJsonConverter extends GsonPrimitiveJoinerConverter {

		@Override
		public String getSplitter() {
			return DELIM;
		}
		@Override
		public String getEntityKey() {
			return TAGS;
		}

	};

	/**
	 * Only LOCATION_ID and DESCRIPTION are named for DBHelper.moveFromOldValues; these are the two
	 * columns this class singles out when an old row and a new row for the same event meet.
	 */
	@Override
	public void merge(DBHelper dbHelper, IDBConnection iDBConnection,
			DataSourceRequest dataSourceRequest, ContentValues oldValues,
			ContentValues newValues) {	
		DBHelper.moveFromOldValues(oldValues, newValues, EventEntity.LOCATION_ID, EventEntity.DESCRIPTION);
	}

}
