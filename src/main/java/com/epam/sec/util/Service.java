/*
 * Builds a request URL from a base URL, a format string and encoded arguments, and runs it through
 * the xcore DataSourceService with a named processor. Every URL gets the auth token when one is
 * set, the HTTP verb as _httptype and a fixed conferenceid query parameter. Results and errors
 * come back on the main looper through an optional Callback, and errors are also passed to an
 * error handler that the app registers. The overloads only choose caching defaults: GET requests
 * are cached for a day, and other verbs skip the cache and force an update.
 */
package com.epam.sec.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import by.istin.android.xcore.ContextHolder;
import by.istin.android.xcore.error.IErrorHandler;
import by.istin.android.xcore.service.DataSourceService;
import by.istin.android.xcore.service.StatusResultReceiver;
import by.istin.android.xcore.source.DataSourceRequest;
import by.istin.android.xcore.utils.AppUtils;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.Settings;
import com.epam.sec.authenticator.AuthHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Service {
	
	public static enum Type {
		GET, PUT, POST, DELETE;
	}
	
	public static interface Callback {
		/**
		 * Gets either a result with a null exception or a null result with the exception, on the
		 * main thread.
		 */
		void onFinish(Object result, Exception ex);
	}

	private String mBaseUrl;
	private String mAuthToken;

	public Service() {
		this(null, null);
	}
	
	public Service(String authToken) {
		this(null, authToken);
	}

	public Service(Activity activity) {
		this(null, AuthHelper.getAuthToken(activity));
	}

	/**
	 * A null or empty base URL falls back to the server URL in the app settings at construction
	 * time; it is not re-read later.
	 */
	public Service(String baseUrl, String authToken) {
		mBaseUrl = baseUrl;
		if (StringUtil.isEmpty(mBaseUrl)) {
			mBaseUrl = Settings.ServerPreference.getServerBaseUrl();
		}
		mAuthToken = authToken;
	}
	
	public void exec(String processorKey, String urlFormat) {
		exec(processorKey, Type.GET, urlFormat, null);
	}
	
	public void exec(String processorKey, Type type, String urlFormat) {
		exec(processorKey, type, urlFormat, null);
	}
	
	public void exec(String processorKey, Type type, String urlFormat, String[] urlArgs) {
		// E.g. a POST gives cacheable=false and forceUpdateData=true, while a GET gives
		// cacheable=true, one day's expiry and no forced update.
		boolean cacheable = Type.GET.equals(type);
		exec(null, cacheable, DateUtils.DAY_IN_MILLIS, !cacheable, processorKey, type, urlFormat, urlArgs);
	}

	public void exec(String processorKey, boolean cacheable,
			long cacheExpiration, boolean forceUpdateData, Type type, String urlFormat,
			String[] urlArgs) {
		exec(null, cacheable, cacheExpiration, forceUpdateData, processorKey, type, urlFormat, urlArgs);
	}
	
	public void exec(final Callback callback, boolean cacheable, long cacheExpiration,
			boolean forceUpdateData, String processorKey, Type type, String urlFormat, String[] urlArgs) {
		if (!StringUtil.isEmpty(mAuthToken)) {
			// Each parameter picks '?' or '&' from whether the string already has a query, e.g.
			// "/bin/x.json" with token "t" becomes
			// "/bin/x.json?token=t&_httptype=GET&conferenceid=winter2014".
			urlFormat += urlFormat.contains("?") ? "&" : "?";
			urlFormat += "token=" + mAuthToken;
		}
		urlFormat += urlFormat.contains("?") ? "&" : "?";
		urlFormat += "_httptype=" + type.name();
		
		urlFormat += urlFormat.contains("?") ? "&" : "?";
		urlFormat += "conferenceid=winter2014";
		
		if (urlArgs != null) {
			try {
				for (int i=0;i<urlArgs.length;i++) {
					// Arguments are encoded in place, so the caller's array holds the encoded
					// values afterwards.
					urlArgs[i] = URLEncoder.encode(urlArgs[i], "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {}
		}
		// The format placeholders are filled only after the query parameters have been appended,
		// so the whole string, including the token, goes through String.format.
		final String url = mBaseUrl + String.format(urlFormat, (Object[])urlArgs);
		Context context = ContextHolder.getInstance().getContext();
		final DataSourceRequest request = new DataSourceRequest(url);
		request.setCacheable(cacheable);
		request.setCacheExpiration(cacheExpiration);
		request.setForceUpdateData(forceUpdateData);
		DataSourceService.execute(context, request, processorKey,
				"xcore:httpdatasource", 
				new StatusResultReceiver(new Handler(Looper.getMainLooper())){

			@Override
			public void onStart(Bundle resultData) { }

			@Override
			public void onError(Exception ex) {
				// The app-level error handler, looked up by its xcore key, runs before the
				// caller's callback and may be absent.
				IErrorHandler errorHandler = (IErrorHandler) AppUtils.get(ContextHolder.getInstance().getContext(), "xcore:errorhandler");
				if (errorHandler != null) {
					errorHandler.onError(null, null, request, ex);
				}
				if (callback != null) {
					callback.onFinish(null, ex);
				}
			}

			@Override
			public void onDone(Bundle resultData) {
				Object result = resultData.get("xcore:result_key");
				if (callback != null) {
					callback.onFinish(result, null);
				}
			}

			@Override
			protected void onCached(Bundle resultData) {
				// A cached result reaches the callback in the same way as a fresh one from onDone.
				super.onCached(resultData);
				Object result = resultData.get("xcore:result_key");
				if (callback != null) {
					callback.onFinish(result, null);
				}
			} 
			
		});
	}

}
