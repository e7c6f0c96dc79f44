/*
 * Stores one like count from the server into an entity's row. cache takes the entity id from the
 * request through extractEntityId, then has the subclass put the count and id into a two-slot
 * ContentValues through fillContentValues. It then inserts those values at the URI built from the
 * request and the entity class passed to the constructor. Subclasses choose which request
 * parameter supplies the id and which column receives it.
 */
package com.epam.sec.processor;

import android.content.ContentValues;
import android.content.Context;

import by.istin.android.xcore.processor.impl.AbstractGsonProcessor;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.source.DataSourceRequest;

public abstract class AbstractLikeCountProcessor extends AbstractGsonProcessor<AbstractLikeCountProcessor.LikeCountResponse> {

    public AbstractLikeCountProcessor(Class<?> clazz) {
        super(clazz, LikeCountResponse.class);
    }

    @Override
    public void cache(Context context, DataSourceRequest dataSourceRequest, LikeCountResponse likeCountResponse) throws Exception {
        String entityId = extractEntityId(dataSourceRequest);
        ContentValues cv = new ContentValues(2);
        fillContentValues(likeCountResponse.likesCount, entityId, cv);
        context.getContentResolver().insert(ModelContract.getUri(dataSourceRequest, getClazz()), cv);
    }

    protected abstract void fillContentValues(int likeCount, String entityId, ContentValues cv);

    protected abstract String extractEntityId(DataSourceRequest dataSourceRequest);

    public static class LikeCountResponse extends AbstractResponse {
        public int likesCount;
    }
}
