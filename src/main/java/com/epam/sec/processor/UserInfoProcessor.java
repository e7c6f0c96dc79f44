/*
 * Declares the Gson processor for user info responses, which parse into one user ContentValues
 * under the UserEntity model. Its cache method has an empty body, so this class writes nothing to
 * the database.
 */
package com.epam.sec.processor;

import android.content.ContentValues;
import android.content.Context;

import by.istin.android.xcore.processor.impl.AbstractGsonProcessor;
import by.istin.android.xcore.source.DataSourceRequest;

import com.epam.sec.model.UserEntity;

import java.io.Serializable;

public class UserInfoProcessor extends AbstractGsonProcessor<UserInfoProcessor.UserInfoResponse> {

	public static final String APP_SERVICE_KEY = "core:userinfo:processor";

	public UserInfoProcessor() {
		super(UserEntity.class, UserInfoResponse.class);
	}

	@Override
	public String getAppServiceKey() {
		return APP_SERVICE_KEY;
	}

	@Override
	public void cache(Context context, DataSourceRequest dataSourceRequest, UserInfoResponse userInfoResponse)
			throws Exception {

	}

	public static class UserInfoResponse extends AbstractResponse implements Serializable {
        public ContentValues user;
	}


}
