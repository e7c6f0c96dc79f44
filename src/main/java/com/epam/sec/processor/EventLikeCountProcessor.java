/*
 * Stores an event's like count. The id comes from the request's eventid parameter and is written
 * as _id next to likes_count, so the row the base class inserts carries the event's own id.
 */
package com.epam.sec.processor;

import android.content.ContentValues;

import by.istin.android.xcore.source.DataSourceRequest;

import com.epam.sec.model.EventEntity;

public class EventLikeCountProcessor extends AbstractLikeCountProcessor {

    public EventLikeCountProcessor() {
        super(EventEntity.class);
    }

    @Override
    protected String extractEntityId(DataSourceRequest dataSourceRequest) {
        // Returns null when the request has no eventid, and _id is then put as null.
        return dataSourceRequest.getParam("eventid");
    }

    @Override
    protected void fillContentValues(int likeCount, String entityId, ContentValues cv) {
        cv.put("likes_count", likeCount);
        cv.put("_id", entityId);
    }

    public static final String APP_SERVICE_KEY = "core:event:likecount:processor";

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }

}
