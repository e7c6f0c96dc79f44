/*
 * Parses the reply to a favorite change request and hands it back without storing anything. cache
 * is empty, so the caller only receives the response object, whose realAction field carries the
 * value the server reports.
 */
package com.epam.sec.processor;

import android.content.Context;

import by.istin.android.xcore.processor.impl.AbstractGsonProcessor;
import by.istin.android.xcore.source.DataSourceRequest;

import java.io.Serializable;

public class FavoriteEventChangeProcessor extends AbstractGsonProcessor<FavoriteEventChangeProcessor.FavoriteEventChangeResponse>{

    public static final String APP_SERVICE_KEY = "event:favorite:change:processor";

    public FavoriteEventChangeProcessor() {
        super(FavoriteEventChangeResponse.class);
    }

    /**
     * Empty, so a favorite change makes no local database write at this step.
     */
    @Override
    public void cache(Context context, DataSourceRequest dataSourceRequest, FavoriteEventChangeResponse favoriteEventChangeResponse) throws Exception {
        //nothing to do
    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }

    public static class FavoriteEventChangeResponse extends AbstractResponse implements Serializable {

        public String realAction;

    }
}
