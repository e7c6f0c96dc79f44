/*
 * Database-backed content provider for the app's model classes, where the entity list given to the
 * parent DBContentProvider decides which tables it serves. The same list drives cleanCache.
 * cleanCache deletes every row of each entity table and then the rows of the two request-record
 * tables, all through the normal content resolver delete path. It reads the context from
 * ContextHolder, so that holder must already have a context when cleanCache is called.
 */
package com.epam.sec.provider;

import android.content.Context;

import by.istin.android.xcore.ContextHolder;
import by.istin.android.xcore.provider.DBContentProvider;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.source.DataSourceRequestEntity;
import by.istin.android.xcore.source.SyncDataSourceRequestEntity;

import com.epam.sec.model.CommentEntity;
import com.epam.sec.model.EventEntity;
import com.epam.sec.model.EventPresenterEntity;
import com.epam.sec.model.LocationEntity;
import com.epam.sec.model.MaterialEntity;
import com.epam.sec.model.PresenterEntity;
import com.epam.sec.model.RatingEntity;
import com.epam.sec.model.TagEntity;
import com.epam.sec.model.UserEntity;

public class SecContentProvider extends DBContentProvider {

    /**
     * Shared by getEntities and cleanCache, so an entity added here is both served by the provider
     * and wiped by cleanCache.
     */
    public static final Class<?>[] ENTITIES = new Class[] {PresenterEntity.class,
                                                           MaterialEntity.class,
                                                           LocationEntity.class,
                                                           RatingEntity.class,
                                                           EventEntity.class,
                                                           UserEntity.class,
                                                           EventPresenterEntity.class,
                                                           CommentEntity.class,
                                                           TagEntity.class};

    @Override
    public Class<?>[] getEntities() {
        return ENTITIES;
    }

    public static void cleanCache() {
        Context context = ContextHolder.getInstance().getContext();
        // A null selection and null arguments make each delete remove every row of that entity's
        // table.
        for (int i = 0; i < ENTITIES.length; i++) {
            Class<?> entity = ENTITIES[i];
            context.getContentResolver().delete(ModelContract.getUri(entity), null, null);
        }
        // The two request-record tables are not in ENTITIES, so they are cleared separately, after
        // the model tables.
        context.getContentResolver().delete(ModelContract.getUri(DataSourceRequestEntity.class), null, null);
        context.getContentResolver().delete(ModelContract.getUri(SyncDataSourceRequestEntity.class), null, null);
    }

}
