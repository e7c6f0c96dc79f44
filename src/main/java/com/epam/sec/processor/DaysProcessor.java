/*
 * Turns a list of day timestamps from the server into DayEntity rows. cache builds one
 * ContentValues per timestamp, holding an id hashed from the timestamp's text and the raw value.
 * It bulk-inserts them at the request's DayEntity URI and then notifies the DayEntity URI. A
 * response without a days array writes nothing and sends no notification.
 */
package com.epam.sec.processor;

import android.content.ContentValues;
import android.content.Context;

import by.istin.android.xcore.processor.impl.AbstractGsonProcessor;
import by.istin.android.xcore.provider.IDBContentProviderSupport;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.HashUtils;

import com.epam.sec.model.DayEntity;

import java.io.Serializable;

public class DaysProcessor extends AbstractGsonProcessor<DaysProcessor.DaysResponse> {

    public static final String APP_SERVICE_KEY = "core:days:processor";

    public DaysProcessor(IDBContentProviderSupport contentProviderSupport) {
        super(DayEntity.class, DaysResponse.class);
    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }

    @Override
    public void cache(Context context, DataSourceRequest dataSourceRequest, DaysResponse daysResponse) throws Exception {
        // A null array skips both the insert and the notification; an empty array still calls
        // bulkInsert, with zero rows.
        if (daysResponse.days != null) {
            ContentValues[] contentValueses = new ContentValues[daysResponse.days.length];
            for (int i = 0 ; i < daysResponse.days.length; i++) {
                Long dayInMillis = daysResponse.days[i];
                contentValueses[i] = new ContentValues(2);
                // The id comes from the timestamp's decimal text alone; for example, 86400000 is
                // hashed as the string "86400000".
                contentValueses[i].put("_id", HashUtils.generateId(String.valueOf(dayInMillis)));
                contentValueses[i].put("value", dayInMillis);
            }
            // All rows go in one call, at the URI built from the request and DayEntity.
            context.getContentResolver().bulkInsert(ModelContract.getUri(dataSourceRequest, getClazz()), contentValueses);
            context.getContentResolver().notifyChange(ModelContract.getUri(DayEntity.class), null);
        }

    }

    public static class DaysResponse extends AbstractResponse implements Serializable {

        private Long[] days;

    }

}
