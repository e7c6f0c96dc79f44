/*
 * Turns a presenters JSON response into PresenterEntity rows through the batch Gson processor it
 * extends, which is built with the content provider support passed in. The one added behaviour
 * comes at the end of processing. After the parent finish step has run, observers of both the
 * presenter and the event URIs are told that data changed, so views bound to either one reload.
 * The nested response type gives Gson the presenters array to fill.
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
import com.epam.sec.model.PresenterEntity;

import java.io.Serializable;

public class PresentersProcessor extends AbstractGsonBatchProcessor<PresentersProcessor.PresentersResponse> {

	/**
	 * Returned by getAppServiceKey, so this string is the name the processor is known by in the
	 * service layer.
	 */
	public static final String APP_SERVICE_KEY = "core:presenters:processor";

	public PresentersProcessor(IDBContentProviderSupport contentProviderSupport) {
		super(PresenterEntity.class, PresentersResponse.class, contentProviderSupport);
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
	protected void onProcessingFinish(DataSourceRequest dataSourceRequest, PresentersProcessor.PresentersResponse presentersResponse, IDBConnection dbConnection) {
		super.onProcessingFinish(dataSourceRequest, presentersResponse, dbConnection);
        ContentResolver contentResolver = ContextHolder.getInstance().getContext().getContentResolver();
        // Both URIs are notified only after the parent finish step has run, so observers re-query
        // once that step is done.
        contentResolver.notifyChange(ModelContract.getUri(PresenterEntity.class), null);
        contentResolver.notifyChange(ModelContract.getUri(EventEntity.class), null);
    }

    public static class PresentersResponse extends AbstractResponse implements Serializable {

        /**
         * Filled by Gson from the presenters array of the JSON response.
         */
        private ContentValues[] presenters;
    }


}
