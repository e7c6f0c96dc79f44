/*
 * Lists column keys and JSON field names for a user's account id, first and last name, photo URL
 * and position; unlike the other entities, it does not implement BaseColumns and has no hooks.
 */
package com.epam.sec.model;

import by.istin.android.xcore.annotations.dbString;

import com.google.gson.annotations.SerializedName;

public class UserEntity {

    @dbString
    @SerializedName("accountId")
    public static final String ACCOUNT_ID = "account_id";

    @dbString
    @SerializedName("firstName")
    public static final String FIRST_NAME = "first_name";

    @dbString
    @SerializedName("lastName")
    public static final String LAST_NAME = "last_name";

    @dbString
    @SerializedName("photoURL")
    public static final String PHOTO_URL = "photo_url";

    @dbString
    @SerializedName("position")
    public static final String POSITION = "position";
}
