/*
 * Shows one named location on a bundled HTML map inside a WebView and logs the opening to
 * Analytics. newInstance packs the event id, location name and navigation source into the
 * arguments. onCreate reads and checks them, onCreateView builds the WebView, and onStart loads
 * the map page with an anchor derived from the location name. The Up button replaces this fragment
 * with the screen of the event whose id was stored.
 */
package com.epam.sec.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.R;
import com.epam.sec.analytics.Analytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MapFragment extends Fragment {
	protected static final String ARG_NAV_SOURCE = "ARG_NAV_SOURCE";
	protected static final String ARG_LOCATION_NAME = "ARG_LOCATION_NAME";
	protected static final String ARG_EVENT_ID = "ARG_EVENT_ID";
	protected String mLocationName;
	protected Long mEventId;
	protected WebView mWebView;

	/**
	 * Factory method. Use it to create new instances of {@link MapFragment}
	 * 
	 * @param locationName
	 *            Location name
	 * @return New instance
	 */
	public static MapFragment newInstance(Long eventId, String locationName,
			String navigationSource) {
		MapFragment f = new MapFragment();
		Bundle args = new Bundle();
		// putLong unboxes eventId, so a null id throws NullPointerException here.
		args.putLong(ARG_EVENT_ID, eventId);
		args.putString(ARG_LOCATION_NAME, locationName);
		args.putString(ARG_NAV_SOURCE, navigationSource);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocationName = getArguments().getString(ARG_LOCATION_NAME);
		// Bundle.getLong yields 0 when the key is absent, so mEventId is never null after this
		// line.
		mEventId = getArguments().getLong(ARG_EVENT_ID);
		// A missing or empty name stops creation, because onStart builds the map anchor from it
		// and the action bar title shows it.
		if (StringUtil.isEmpty(mLocationName)) {
			throw new IllegalStateException(
					"ARG_LOCATION_NAME should contain location name");
		}
		if (StringUtil.isEmpty(mEventId)) {
			throw new IllegalStateException(
					"ARG_EVENT_ID should contain event id");
		}

		String navSource = getArguments().getString(ARG_NAV_SOURCE);
		Map<String, String> eventProps = new HashMap<String, String>();
		eventProps.put("element_id", mLocationName);
		// Without a navigation source, the "current_screen" property falls back to "Unknown".
		if (!StringUtil.isEmpty(navSource)) {
			eventProps.put("current_screen", navSource);
		} else {
			eventProps.put("current_screen",
					"Unknown");
		}

		Analytics.track("Opened map", eventProps);

		// Without this call the fragment never receives onOptionsItemSelected, including the Up
		// (home) item.
		setHasOptionsMenu(true);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be an ActionBarActivity for the progress calls and a MainActivity for
		// setActionBarTitle, or one of the casts throws ClassCastException.
		final ActionBarActivity actionBarActivity = ((ActionBarActivity) getActivity());
		setActionBarTitle(mLocationName);
		mWebView = new WebView(actionBarActivity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		actionBarActivity
				.setSupportProgressBarVisibility(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100, while the action bar progress scale ends
				// at 10000, so a report of 45 becomes 4500.
				actionBarActivity.setSupportProgress(progress * 100);
			}
		});
		return mWebView;
	}

	@Override
	public void onStart() {
		super.onStart();
		String url = "file:///android_asset/map.htm#"
				+ mLocationName.replaceAll("\\s", "").toLowerCase(Locale.getDefault());
		mWebView.loadUrl(url);
	}

	public void showFragment(Fragment aFragment) {
		FragmentActivity activity = getActivity();
		// When detached there is no activity, and the call does nothing.
		if (activity != null) {
			FragmentManager fm = activity.getSupportFragmentManager();
			// Replacing with a back stack entry lets Back return to this map.
			fm.beginTransaction().replace(R.id.container, aFragment)
					.addToBackStack(null).commit();
		}
	}

	public Fragment getUpFragment() {
		// Up leads to the owning event's screen, with "Session Map" passed as its navigation
		// source.
		return EventFragment.newInstance(mEventId,
				"Session Map");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			Fragment upFragment = getUpFragment();
			// Only a non-null fragment triggers navigation; returning false leaves the home item
			// unhandled.
			if (upFragment != null) {
				showFragment(upFragment);
				// navigated
				result = true;
			} else { // do not navigate
				result = false;
			}
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	public void setActionBarTitle(CharSequence title) {
		((MainActivity) getActivity()).setActionBarTitle(title);
	}
}
