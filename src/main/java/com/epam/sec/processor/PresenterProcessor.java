/*
 * Batch-processes a single presenter's values into PresenterEntity through the content provider
 * support passed in. Once the base class finishes, it notifies the PresenterEntity URI so
 * observers of presenter data reload.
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

import com.epam.sec.model.PresenterEntity;

import java.io.Serializable;

public class PresenterProcessor extends AbstractGsonBatchProcessor<PresenterProcessor.PresenterResponse> {

    /**
     * Key under which the executor service finds this processor.
     */
    public static final String APP_SERVICE_KEY = "core:presenter:processor";

    public PresenterProcessor(IDBContentProviderSupport contentProviderSupport) {
        super(PresenterEntity.class, PresenterResponse.class, contentProviderSupport);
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
    protected void onProcessingFinish(DataSourceRequest dataSourceRequest, PresenterResponse presenterResponse, IDBConnection dbConnection) {
        // The notification follows super, so it comes after the base class's finishing work.
        super.onProcessingFinish(dataSourceRequest, presenterResponse, dbConnection);
        ContentResolver contentResolver = ContextHolder.getInstance().getContext().getContentResolver();
        contentResolver.notifyChange(ModelContract.getUri(PresenterEntity.class), null);
    }

    public static class PresenterResponse extends AbstractResponse implements Serializable {

        /**
         * One presenter's values rather than an array of them.
         */
        private ContentValues presenter;

    }
}
