// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.processor.impl;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import by.istin.android.xcore.XCoreHelper;
import by.istin.android.xcore.gson.ContentValuesAdapter;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.source.DataSourceRequest;

/**
 * A processor, registered as an app service: parses the body (UTF-8 JSON) into resultClass with
 * Gson, ContentValues and ContentValues[] fields read with the entity class's annotation mapping.
 */
public abstract class AbstractGsonProcessor<Result> implements XCoreHelper.IAppServiceKey {

    private final Class<?> mClazz;

    private final Class<? extends Result> mResultClass;

    private final Gson mGson;

    public AbstractGsonProcessor(Class<?> clazz, Class<? extends Result> resultClass) {
        mClazz = clazz;
        mResultClass = resultClass;
        mGson = new GsonBuilder().registerTypeAdapter(ContentValues.class, new ContentValuesAdapter(clazz)).create();
    }

    public AbstractGsonProcessor(Class<? extends Result> resultClass) {
        this(null, resultClass);
    }

    public Class<?> getClazz() {
        return mClazz;
    }

    public Result execute(DataSourceRequest request, InputStream inputStream) throws Exception {
        return mGson.fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), mResultClass);
    }

    /**
     * Stores the result; run only for cacheable requests.
     */
    public abstract void cache(Context context, DataSourceRequest request, Result result) throws Exception;

    /**
     * Deletes every row of the entity.
     */
    protected static void clearEntity(Context context, DataSourceRequest request, Class<?> clazz) {
        context.getContentResolver().delete(ModelContract.getUri(request, clazz), null, null);
    }

    protected static void bulkInsert(Context context, DataSourceRequest request, Class<?> clazz, ContentValues[] values) {
        if (values != null) {
            context.getContentResolver().bulkInsert(ModelContract.getUri(request, clazz), values);
        }
    }
}
