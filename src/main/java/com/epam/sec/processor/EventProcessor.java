/*
 * Batch-processes a response for a single event into EventEntity, using the content provider
 * support passed in. The response holds one set of values rather than an array. Once the base
 * class finishes, onProcessingFinish notifies the EventEntity URI, the same URI the event list
 * processors notify, so all observers of event data are told.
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

import com.epam.sec.model.EventEntity;

import java.io.Serializable;

public class EventProcessor extends AbstractGsonBatchProcessor<EventProcessor.EventResponse> {

    public static final String APP_SERVICE_KEY = "core:event:processor";

    public EventProcessor(IDBContentProviderSupport contentProviderSupport) {
        super(EventEntity.class, EventResponse.class, contentProviderSupport);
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
    protected void onProcessingFinish(DataSourceRequest dataSourceRequest, EventResponse eventResponse, IDBConnection dbConnection) {
        // The notification follows super, so it comes after the base class's finishing work.
        super.onProcessingFinish(dataSourceRequest, eventResponse, dbConnection);
        ContentResolver contentResolver = ContextHolder.getInstance().getContext().getContentResolver();
        contentResolver.notifyChange(ModelContract.getUri(EventEntity.class), null);
    }

    public static class EventResponse extends AbstractResponse implements Serializable {

        /**
         * One event's values, where the list processors hold an array.
         */
        private ContentValues event;

    }
}
