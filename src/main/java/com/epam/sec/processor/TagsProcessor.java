/*
 * Parses a tags JSON response and replaces the cached TagEntity rows with the tags it holds. cache
 * first clears the table for the request and then bulk-inserts the new ContentValues, so tags
 * absent from the response do not remain.
 */
package com.epam.sec.processor;

import android.content.ContentValues;
import android.content.Context;

import by.istin.android.xcore.processor.impl.AbstractGsonProcessor;
import by.istin.android.xcore.source.DataSourceRequest;

import com.epam.sec.model.TagEntity;

import java.io.Serializable;

public class TagsProcessor extends AbstractGsonProcessor<TagsProcessor.TagsResponse> {

	public static final String APP_SERVICE_KEY = "core:tags:processor";

	public TagsProcessor() {
		super(TagEntity.class, TagsResponse.class);
	}

	@Override
	public String getAppServiceKey() {
		return APP_SERVICE_KEY;
	}

	@Override
	public void cache(Context context, DataSourceRequest dataSourceRequest, TagsResponse tagsResponse)
			throws Exception {
		clearEntity(context, dataSourceRequest, TagEntity.class);
		bulkInsert(context, dataSourceRequest,TagEntity.class, tagsResponse.tags);
	}

	public static class TagsResponse extends AbstractResponse implements Serializable {
        public ContentValues[] tags;
	}

}
