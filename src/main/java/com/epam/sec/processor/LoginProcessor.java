/*
 * Parses a login reply and hands it back without storing anything. cache is empty, so the token in
 * LoginResponse reaches only the caller that ran the request.
 */
package com.epam.sec.processor;

import android.content.Context;

import by.istin.android.xcore.processor.impl.AbstractGsonProcessor;
import by.istin.android.xcore.source.DataSourceRequest;

import java.io.Serializable;

public class LoginProcessor extends AbstractGsonProcessor<LoginProcessor.LoginResponse> {

    public static final String APP_SERVICE_KEY = "core:login:processor";

    public LoginProcessor() {
        super(LoginResponse.class);
    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }

    public static class LoginResponse extends AbstractResponse implements Serializable {

        /**
         * The token the server returns on login; nothing in this class writes it anywhere.
         */
        public String token;

    }

    @Override
    public void cache(Context context, DataSourceRequest dataSourceRequest, LoginResponse loginResponse) throws Exception {
        //nothing to do
    }
}
