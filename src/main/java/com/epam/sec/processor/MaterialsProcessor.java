/*
 * Batch-processes a list of materials into MaterialEntity through the content provider support
 * passed in. Once the base class finishes, onProcessingFinish notifies both the MaterialEntity and
 * the EventEntity URIs, so observers of event data are also told when materials change.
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
import com.epam.sec.model.MaterialEntity;

import java.io.Serializable;

public class MaterialsProcessor extends AbstractGsonBatchProcessor<MaterialsProcessor.MaterialsResponse> {

    public static final String APP_SERVICE_KEY = "core:materials:processor";

    public MaterialsProcessor(IDBContentProviderSupport contentProviderSupport) {
        super(MaterialEntity.class, MaterialsResponse.class, contentProviderSupport);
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
    protected void onProcessingFinish(DataSourceRequest dataSourceRequest, MaterialsResponse materialsResponse, IDBConnection dbConnection) {
        // super runs first, then the two notifications. The EventEntity one reaches observers
        // registered only on events, which the MaterialEntity notification alone would not tell.
        super.onProcessingFinish(dataSourceRequest, materialsResponse, dbConnection);
        ContentResolver contentResolver = ContextHolder.getInstance().getContext().getContentResolver();
        contentResolver.notifyChange(ModelContract.getUri(MaterialEntity.class), null);
        contentResolver.notifyChange(ModelContract.getUri(EventEntity.class), null);
    }

    public static class MaterialsResponse extends AbstractResponse implements Serializable {

        /**
         * Material rows as key-value sets, one per material.
         */
        private ContentValues[] materials;

    }
}
