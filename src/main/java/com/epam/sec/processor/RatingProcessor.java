/*
 * Parses a rating JSON response with Gson and stores it as a single RatingEntity row. cache copies
 * the five response fields into ContentValues and inserts them at a RatingEntity URI that is built
 * from the request as well as the class. It then notifies that same URI, so loaders watching it
 * pick up the new rating.
 */
package com.epam.sec.processor;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import by.istin.android.xcore.processor.impl.AbstractGsonProcessor;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.source.DataSourceRequest;

import com.epam.sec.model.RatingEntity;

import java.io.Serializable;

public class RatingProcessor extends AbstractGsonProcessor<RatingProcessor.RatingResponse> {

	public static final String APP_SERVICE_KEY = "core:rating:processor";

	public RatingProcessor() {
		super(RatingEntity.class, RatingResponse.class);
	}

	@Override
	public String getAppServiceKey() {
		return APP_SERVICE_KEY;
	}
	
	@Override
	public void cache(Context context, DataSourceRequest dataSourceRequest, RatingResponse ratingResponse) throws Exception {
		ContentValues cv = prepareContentValues(ratingResponse);
        Uri uri = ModelContract.getUri(dataSourceRequest, RatingEntity.class);
        context.getContentResolver().insert(uri, cv);
        // The same URI used for the insert is notified, so only observers of this rating URI are
        // told to re-query.
        context.getContentResolver().notifyChange(uri, null);
	}

    private static ContentValues prepareContentValues(RatingResponse ratingResponse) {
        // Sized for the five columns put below, and each key is given exactly as the column name.
        ContentValues cv = new ContentValues(5);
        cv.put("eventId", ratingResponse.eventId);
        cv.put("avgRating", ratingResponse.avgRating);
        cv.put("userVoice", ratingResponse.userVoice);
        cv.put("voicesCount", ratingResponse.voicesCount);
        cv.put("isUserRated", ratingResponse.isUserRated);
        return cv;
	}

    public static class RatingResponse extends AbstractResponse implements Serializable {

        public long eventId;

		public double avgRating;

		public int userVoice;

		public int voicesCount;

		/**
		 * Boxed, so a value missing from the JSON stays null instead of false, and ContentValues
		 * then stores a null for isUserRated.
		 */
		public Boolean isUserRated;
	}


}
