/*
 * Stores a presenter's like count. The id comes from the request's presenter parameter and goes
 * into account_id, not _id as for events, beside likes_count. The base class then inserts the row
 * at the PresenterEntity URI.
 */
package com.epam.sec.processor;

import android.content.ContentValues;

import by.istin.android.xcore.source.DataSourceRequest;

import com.epam.sec.model.PresenterEntity;

public class PresenterLikeCountProcessor extends AbstractLikeCountProcessor {

    public PresenterLikeCountProcessor() {
        super(PresenterEntity.class);
    }

    @Override
    protected String extractEntityId(DataSourceRequest dataSourceRequest) {
        // Returns null when the request has no presenter parameter, and account_id is then put as
        // null.
        return dataSourceRequest.getParam("presenter");
    }

    @Override
    protected void fillContentValues(int likeCount, String entityId, ContentValues cv) {
        cv.put("likes_count", likeCount);
        cv.put("account_id", entityId);
    }

    public static final String APP_SERVICE_KEY = "core:presenter:likecount:processor";

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }

}
