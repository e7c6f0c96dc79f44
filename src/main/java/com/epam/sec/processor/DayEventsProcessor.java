/*
 * Batch-processes a response holding an array of event rows into EventEntity, using the content
 * provider support passed to the constructor. Once the base class finishes, onProcessingFinish
 * notifies the EventEntity URI so observers reload. It has the same structure as EventsProcessor
 * and differs from it in class and service key.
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

public class DayEventsProcessor extends AbstractGsonBatchProcessor<DayEventsProcessor.EventsResponse> {

    /**
     * Key the executor service uses to find this processor; it differs from EventsProcessor's.
     */
    public static final String APP_SERVICE_KEY = "core:dayevents:processor";

    public DayEventsProcessor(IDBContentProviderSupport contentProviderSupport) {
        super(EventEntity.class, EventsResponse.class, contentProviderSupport);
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
    protected void onProcessingFinish(DataSourceRequest dataSourceRequest, EventsResponse eventsResponse, IDBConnection dbConnection) {
        // super runs first, so the notification comes after the base class's finishing work and
        // reaches every observer of the EventEntity URI.
        super.onProcessingFinish(dataSourceRequest, eventsResponse, dbConnection);
        ContentResolver contentResolver = ContextHolder.getInstance().getContext().getContentResolver();
        contentResolver.notifyChange(ModelContract.getUri(EventEntity.class), null);
    }

    public static class EventsResponse extends AbstractResponse implements Serializable {

        private ContentValues[] events;

    }
}
