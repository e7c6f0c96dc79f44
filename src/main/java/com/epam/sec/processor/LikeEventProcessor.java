/*
 * Handles a like request's reply by parsing only. cache does nothing, and LikeEventResponse adds
 * no fields beyond the status and message from AbstractResponse, so the caller learns only the
 * server's outcome.
 */
package com.epam.sec.processor;

import android.content.Context;

import by.istin.android.xcore.processor.impl.AbstractGsonProcessor;
import by.istin.android.xcore.source.DataSourceRequest;

public class LikeEventProcessor extends AbstractGsonProcessor<LikeEventProcessor.LikeEventResponse> {

    public static final String APP_SERVICE_KEY = "core:processor:like";

    public LikeEventProcessor() {
        super(LikeEventResponse.class);
    }

    @Override
    public void cache(Context context, DataSourceRequest dataSourceRequest, LikeEventResponse likeEventResponse) throws Exception {

    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }

    public static class LikeEventResponse extends AbstractResponse {
    }
}
