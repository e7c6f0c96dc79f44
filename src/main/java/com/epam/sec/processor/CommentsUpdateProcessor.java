/*
 * Handles the reply to a comment update without writing anything to the database. cache only
 * copies the request's commentid parameter onto the parsed response, so whoever receives the
 * response knows which comment it concerns.
 */
package com.epam.sec.processor;

import android.content.Context;

import by.istin.android.xcore.processor.impl.AbstractGsonProcessor;
import by.istin.android.xcore.source.DataSourceRequest;

import java.io.Serializable;

public class CommentsUpdateProcessor extends AbstractGsonProcessor<CommentsUpdateProcessor.CommentsUpdateResponse> {

    public static final String APP_SERVICE_KEY = "comments:update:processor";

    public CommentsUpdateProcessor() {
        super(CommentsUpdateResponse.class);
    }

    @Override
    public void cache(Context context, DataSourceRequest dataSourceRequest, CommentsUpdateResponse commentsUpdateResponse) throws Exception {
        // Replaces any commentId the server sent with the request's own value; that value is null
        // if the parameter is absent.
        commentsUpdateResponse.commentId = fetchCommentId(dataSourceRequest);
    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }

    private static String fetchCommentId(DataSourceRequest dataSourceRequest) {
        return dataSourceRequest.getParam("commentid");
    }

    public static class CommentsUpdateResponse extends AbstractResponse implements Serializable {

        public String commentId;

    }

}
