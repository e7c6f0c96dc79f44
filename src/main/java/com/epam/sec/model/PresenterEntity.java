/*
 * Describes a presenter row whose id is a hash of the account id. Before each write,
 * onBeforeUpdate keeps a supplied ID or calls generateId, which rejects an empty account id, and
 * it rebuilds FULL_NAME when both name parts are present. When a stored presenter meets an
 * incoming one, merge names the contact, like and profile columns for DBHelper.moveFromOldValues.
 * The JSON events array is declared twice, once as EventPresenterEntity link rows and once as
 * EventEntity rows.
 */
package com.epam.sec.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

import by.istin.android.xcore.annotations.dbBoolean;
import by.istin.android.xcore.annotations.dbEntities;
import by.istin.android.xcore.annotations.dbIndex;
import by.istin.android.xcore.annotations.dbInteger;
import by.istin.android.xcore.annotations.dbLong;
import by.istin.android.xcore.annotations.dbString;
import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.db.entity.IBeforeUpdate;
import by.istin.android.xcore.db.entity.IGenerateID;
import by.istin.android.xcore.db.entity.IMerge;
import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.HashUtils;
import by.istin.android.xcore.utils.StringUtil;

import com.google.gson.annotations.SerializedName;

public class PresenterEntity implements BaseColumns, IGenerateID, IBeforeUpdate, IMerge {

    /**
     * Int code defined beside the DIRTY column; nothing in this class reads it.
     */
    public static final int DIRTY_LIKE = 1;

    @dbLong
    public static final String ID = "_id";

    @dbString
    @SerializedName("accountId")
    public static final String ACCOUNT_ID = "account_id";

    @dbString
    @SerializedName("firstName")
    public static final String FIRST_NAME = "first_name";

    @dbString
    @SerializedName("lastName")
    public static final String LAST_NAME = "last_name";

    /**
     * Has no JSON field; it is filled in onBeforeUpdate from the first and last names.
     */
    @dbString
    public static final String FULL_NAME = "full_name";

    @dbString
    @SerializedName("photoPath")
    public static final String PHOTO_PATH = "photo_path";

    @dbString
    @SerializedName("position")
    public static final String POSITION = "position";

    @dbString
    @SerializedName("photoURL")
    public static final String PHOTO_URL = "photo_url";

    /**
     * DIRTY has no SerializedName, so the JSON mapping shown here does not set it.
     */
    @dbInteger
    public static final String DIRTY = "dirty";

    @dbString
    @SerializedName("ip")
    public static final String IP = "ip";

    @dbString
    @SerializedName("email")
    public static final String EMAIL = "email";

    @dbInteger
    @SerializedName("likesCount")
    public static final String LIKES_COUNT = "likes_count";

    @dbBoolean
    @SerializedName("likedByCurrentUser")
    public static final String LIKED_BY_CURRENT_USER = "liked_by_current_user";

    @dbString
    @SerializedName("description")
    public static final String DESCRIPTION = "description";

    @dbString
    @SerializedName("skype")
    public static final String SKYPE = "skype";

    @dbString
    @SerializedName("twitter")
    public static final String TWITTER = "twitter";

    @dbString
    @SerializedName("facebook")
    public static final String FACEBOOK = "facebook";

    @dbString
    @SerializedName("linkedin")
    public static final String LINKEDIN = "linkedin";

    @dbIndex
    @dbLong
    public static final String WRONG_EVENT_ID = "evententity_id";
    
    /**
     * EventPresenterEntity maps the id of each events entry to its EVENT_ID column, which together
     * with PRESENTER_ID forms its hashed id.
     */
    @dbEntities(clazz = EventPresenterEntity.class, contentValuesKey = "event_presenter_entities")
    @SerializedName("events")
    public static final String EVENT_PRESENTER = "event_presenter";

    @dbEntities(clazz = EventEntity.class, contentValuesKey = "events_entities")
    @SerializedName("events")
    public static final String EVENTS = "events";

    @Override
    public long generateId(DBHelper dbHelper, IDBConnection iDBConnection,
                           DataSourceRequest dataSourceRequest, ContentValues from) {
        // The account id is the only input, so one account maps to one presenter id however often
        // the presenter appears.
        String accountId = from.getAsString(ACCOUNT_ID);
        // An empty or missing account id throws IllegalStateException instead of being hashed, so
        // a presenter without accountId cannot get an id this way.
        if (StringUtil.isEmpty(accountId)) {
            throw new IllegalStateException("accountId cannot be null");
        }
        return HashUtils.generateId(accountId);
    }

    @Override
    public void onBeforeUpdate(DBHelper dbHelper,
                               IDBConnection idbConnection, DataSourceRequest dataSourceRequest, ContentValues contentValues) {
        Long id = contentValues.getAsLong(ID);
        // A supplied ID wins; the account hash is used only when ID is absent.
        if (id == null) {
            id = generateId(dbHelper, idbConnection, dataSourceRequest, contentValues);
            contentValues.put(ID, id);
        }
        // Both keys must be present: first name Ann and last name Lee give FULL_NAME Ann Lee,
        // while values carrying only one part leave FULL_NAME untouched here.
        if (contentValues.containsKey(FIRST_NAME) && contentValues.containsKey(LAST_NAME)) {
            contentValues.put(FULL_NAME, contentValues.getAsString(FIRST_NAME) + " " + contentValues.getAsString(LAST_NAME));
        }
    }

    @Override
    public void merge(DBHelper dbHelper, IDBConnection iDBConnection,
                      DataSourceRequest dataSourceRequest, ContentValues oldValues,
                      ContentValues newValues) {
        // Name, photo and position columns are not in this list, unlike IP, EMAIL, DESCRIPTION,
        // the like fields and the social handles.
        DBHelper.moveFromOldValues(oldValues, newValues, IP, EMAIL, DESCRIPTION,
                LIKES_COUNT,
                LIKED_BY_CURRENT_USER,
                EMAIL,
                SKYPE,
                TWITTER,
                FACEBOOK,
                LINKEDIN
        );
    }

}
