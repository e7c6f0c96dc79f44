/*
 * Batch-processes a list of locations into LocationEntity through the content provider support
 * passed in. Once the base class finishes, it notifies the LocationEntity URI so observers reload.
 */
package com.epam.sec.processor;

import android.content.ContentResolver;
import android.content.ContentValues;

import by.istin.android.xcore.ContextHolder;
import by.istin.android.xcore.db.IDBConnection;
import by.istin.android.xcore.processor.impl.AbstractGsonBatchProcessor;
import by.istin.android.xcore.provider.IDBContentProviderSupport;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.source.DataSourceRequest;

import com.epam.sec.model.LocationEntity;

import java.io.Serializable;

public class LocationsProcessor extends AbstractGsonBatchProcessor<LocationsProcessor.LocationsResponse> {

    /**
     * Key under which the executor service finds this processor.
     */
    public static final String APP_SERVICE_KEY = "core:locations:processor";

    public LocationsProcessor(IDBContentProviderSupport contentProviderSupport) {
        super(LocationEntity.class, LocationsResponse.class, contentProviderSupport);
    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }

    @Override
    protected void onStartProcessing(DataSourceRequest dataSourceRequest, IDBConnection dbConnection) {
        super.onStartProcessing(dataSourceRequest, dbConnection);
    }

    @Override
    protected void onProcessingFinish(DataSourceRequest dataSourceRequest, LocationsResponse locationsResponse, IDBConnection dbConnection) {
        // super runs first, so the notification follows the base class's finishing work; only the
        // LocationEntity URI is notified.
        super.onProcessingFinish(dataSourceRequest, locationsResponse, dbConnection);
        ContentResolver contentResolver = ContextHolder.getInstance().getContext().getContentResolver();
        contentResolver.notifyChange(ModelContract.getUri(LocationEntity.class), null);
    }

    public static class LocationsResponse extends AbstractResponse implements Serializable {

        /**
         * Location rows as key-value sets, held under the name directions rather than locations.
         */
        private ContentValues[] directions;

    }
}
