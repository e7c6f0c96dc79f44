/*
 * Reacts to data-loading failures reported through the IErrorHandler callback. An IOException
 * shows a short toast with the message given at construction, any other exception goes to
 * Analytics.trackException, and a null exception does nothing.
 */
package com.epam.sec.error;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import by.istin.android.xcore.error.IErrorHandler;
import by.istin.android.xcore.fragment.IDataSourceHelper;
import by.istin.android.xcore.source.DataSourceRequest;

import com.epam.sec.analytics.Analytics;

import java.io.IOException;

public class CustomErrorHandler implements IErrorHandler {

    private String mInternetErrorMessage;

    public CustomErrorHandler(String internetErrorMessage) {
        this.mInternetErrorMessage = internetErrorMessage;
    }

    @Override
    public void onError(FragmentActivity activity, IDataSourceHelper dataSourceHelper,
                        final DataSourceRequest dataSourceRequest, final Exception e) {
        // An IOException that arrives with no activity is dropped: it is neither shown nor
        // tracked.
        if (e != null) {
            if (e instanceof IOException) {
                if (activity != null) {
                    Toast.makeText(activity, mInternetErrorMessage, Toast.LENGTH_SHORT).show();
                }
            } else {
                Analytics.trackException(e);
            }
        }
    }

    @Override
    public String getAppServiceKey() {
        return "xcore:errorhandler";
    }
}
