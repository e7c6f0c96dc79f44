/*
 * Describes a location row. Scalar fields map from same-named JSON fields, while latitude and
 * longitude come from the nested geoPoint object and are kept as strings. The maps and photos
 * arrays pass through their own converters, which both use DELIM as splitter and target the MAPS
 * and PHOTOS columns. The class has no generateId, so ID is taken from the JSON id field.
 */
package com.epam.sec.model;

import android.provider.BaseColumns;

import by.istin.android.xcore.annotations.JsonSubJSONObject;
import by.istin.android.xcore.annotations.dbEntities;
import by.istin.android.xcore.annotations.dbIndex;
import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.annotations.dbString;
import by.istin.android.xcore.gson.GsonPrimitiveJoinerConverter;

import com.google.gson.annotations.SerializedName;

public class LocationEntity implements BaseColumns {

    @dbLong
    @SerializedName("id")
    public static final String ID = "_id";

    @dbString
	@SerializedName("type")
	public static final String TYPE = "type";

    @dbString
    @SerializedName("name")
    public static final String NAME = "name";

	@dbLong
	@SerializedName("startDateTime")
	public static final String START_DATE_TIME = "start_date_time";

	@dbLong
	@SerializedName("endDateTime")
	public static final String END_DATE_TIME = "end_date_time";

	/**
	 * Holds the id of another location as a plain long.
	 */
	@dbLong
	@SerializedName("parentLocationId")
	public static final String PARENT_LOCATION_ID = "parent_location_id";
	
	@dbString
    @JsonSubJSONObject(separator = ":")	
	@SerializedName("geoPoint:latitude")
	public static final String LATITUDE = "latitude";
	
	@dbString
    @JsonSubJSONObject(separator = ":")
	@SerializedName("geoPoint:longitude")
	public static final String LONGITUDE = "longitude";

	
	/**
	 * Indexed column with no JSON field, so the location JSON mapped here does not set it.
	 */
	@dbIndex
	@dbLong
	public static final String WRONG_EVENT_ID = "evententity_id";
	
	@dbString
	public static final String MAPS = "maps";
	
	public static final String DELIM = "|";
	
	/**
	 * MAPS_STRING and PHOTOS_STRING share contentValuesKey stubValues and Object as class; their
	 * converters, MapJsonConverter and PhotoJsonConverter, return MAPS or PHOTOS as entity key and
	 * DELIM as splitter.
	 */
	@dbEntities(clazz = Object.class, contentValuesKey = "stubValues", jsonConverter = MapJsonConverter.class)
	@SerializedName(MAPS)
	public static final String MAPS_STRING = "maps_string";
	
	public static class MapJsonConverter extends GsonPrimitiveJoinerConverter {

		@Override
		public String getSplitter() {
			return DELIM;
		}
		@Override
		public String getEntityKey() {
			return MAPS;
		}

	};
	
	@dbString
	public static final String PHOTOS = "photos";
	
	@dbEntities(clazz = Object.class, contentValuesKey = "stubValues", jsonConverter = PhotoJsonConverter.class)
	@SerializedName(PHOTOS)
	public static final String PHOTOS_STRING = "photos_string";
	
	public static class PhotoJsonConverter extends GsonPrimitiveJoinerConverter {

		@Override
		public String getSplitter() {
			return DELIM;
		}
		@Override
		public String getEntityKey() {
			return PHOTOS;
		}

	};
	
	@dbString
	@SerializedName("directions")
	public static final String DIRECTIONS = "directions";
}
