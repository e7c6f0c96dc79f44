/*
 * Lists the downloadable materials of one event from the local content provider. It gives
 * BaseListFragment the query, the server request URL, the processor key and the row binding.
 * onAttach sets the endpoint and auth token, and onCreate reads the event id that filters both the
 * local query and the server request. Each row binds its download link to an icon chosen from the
 * link's file extension. Tapping a row that has a link logs the tap and passes the link to
 * DownloadHelper.
 */
package com.epam.sec.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import by.istin.android.xcore.db.impl.DBHelper;
import by.istin.android.xcore.provider.ModelContract;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.R;
import com.epam.sec.Settings;
import com.epam.sec.analytics.Analytics;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.model.MaterialEntity;
import com.epam.sec.ui.base.BaseListFragment;
import com.epam.sec.util.DownloadHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MaterialsFragment extends BaseListFragment {
	public static final String ARG_EVENT_ID = "ARG_EVENT_ID";
	public static final String ARG_NAV_SOURCE = "ARG_NAV_SOURCE";
	private static final String TAG = MaterialsFragment.class.getSimpleName();
	/**
	 * The table-qualified _id is aliased back to plain _id, which is the column name cursor
	 * adapters look up.
	 */
	public static final String[] PROJECTION = { DBHelper.getTableName(MaterialEntity.class) + "._id AS _id", "title", "description", "evententity_id", "download_link"};
    /**
     * getSelectionArgs fills the single placeholder with the event id.
     */
    public static final String SELECTION = DBHelper.getTableName(MaterialEntity.class) + ".evententity_id=?";
    private String mUrl = null;
	private String mAccessToken = null;
	private Long mEventId = null;

	public static MaterialsFragment newInstance(long eventId, String navigationSource) {
		MaterialsFragment f = new MaterialsFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_EVENT_ID, eventId);
		args.putString(ARG_NAV_SOURCE, navigationSource);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getUrl reads both values later. The token may be empty, and then getUrl returns null.
		mUrl = Settings.ServerPreference.getServerBaseUrl() + "/bin/epamsec/materials.json";
		mAccessToken = AuthHelper.getAuthToken(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Analytics.track("Opened materials", "Menu");
		
		// Bundle.getLong returns 0 when the key is missing, so mEventId holds 0 rather than null.
		mEventId = getArguments().getLong(ARG_EVENT_ID);
		if (StringUtil.isEmpty(mEventId)) {
			throw new IllegalStateException(
					"ARG_EVENT_ID should contain event id");
		}
		
		String navSource = getArguments().getString(ARG_NAV_SOURCE);
		Map<String, String> eventProps = new HashMap<String, String>();
		eventProps.put("event_id", String.valueOf(mEventId));
		if (!StringUtil.isEmpty(navSource)) {
		    eventProps.put("current_screen", navSource);
		} else {
		    eventProps.put("current_screen", "Unknown");
		}
		
		// The properties carry the event id and the navigation source, or "Unknown" when no source
		// was given.
		Analytics.track("Opened presenter", eventProps);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setActionBarTitle(R.string.session_materials);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onListItemClick(Cursor data, View view, int position, final long id) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// These columns are read by name from the tapped row, so they must be listed in
			// PROJECTION.
			final String downloadUrl = data.getString(data.getColumnIndex("download_link"));
			final String title = data.getString(data.getColumnIndex("title"));
			final String description = data.getString(data.getColumnIndex("description"));
			
			// A row without a link is neither logged nor downloaded.
			if(!StringUtil.isEmpty(downloadUrl)) {
			    trackAnalytics(id, title, downloadUrl);
				DownloadHelper.downloadFile(activity, downloadUrl, title, description);
			}
		}
	}
	
	@Override
	public int getViewLayout() {
		return R.layout.fragment_materials;
	}

	@Override
	public Uri getUri() {
		return ModelContract.getUri(MaterialEntity.class);
	}

	@Override
	public String[] getProjection() {
		return PROJECTION;
	}

	@Override
	public String[] getSelectionArgs() {
		// For example, event 42 gives ["42"], which matches rows whose evententity_id is 42.
		return new String[] { String.valueOf(mEventId) };
	}

	@Override
	public String getSelection() {
		return SELECTION;
	}

	@Override
	public String getUrl() {
	    String requestUrl = null;
	    // Without a token the result is null. With token "abc" and event 42, the URL ends in
	    // ?token=abc, then the fixed conference id, then &eventId=42.
	    if (!StringUtil.isEmpty(mAccessToken)) {
	        requestUrl = mUrl + "?token=" + mAccessToken + "&conferenceid=winter2014" + "&eventId=" + mEventId;
	    }
	    return requestUrl;
	}
	
    @Override
    public String getProcessorKey() {
        return "core:materials:processor";
    }
    
    @Override
    protected String[] getAdapterColumns() {
        // These pair by index with getAdapterControlIds: title goes to material_title and
        // download_link goes to material_icon. The icon view therefore receives the link text,
        // which setAdapterViewImage turns into an icon.
        return new String[]{ "title", "download_link" };
    }

    @Override
    protected int[] getAdapterControlIds() {
        return new int[]{ R.id.material_title, R.id.material_icon };
    }
    
    @Override
    protected boolean setAdapterViewImage(ImageView imageView, String data) {
        boolean result = true;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Only the icon view is handled here; any other image view falls back to the base
            // binding.
            if (imageView.getId() == R.id.material_icon) {
                String url = null;
                // An empty link leaves url null, and that null is still passed to displayImage.
                if (!StringUtil.isEmpty(data)) {
                    String ext = getExtension(data);
                    
                    // assign icons from res
                    if (ext.equals("doc") || ext.equals("docx")) {
                        url = "drawable://" + R.drawable.ic_material_doc;
                    } else if (ext.equals("ppt") || ext.equals("pptx")) {
                        url = "drawable://" + R.drawable.ic_material_ppt;
                    } else if (ext.equals("pdf")) {
                        url = "drawable://" + R.drawable.ic_material_pdf;
                    } else {
                        // other remote types
                        url = "drawable://" + R.drawable.ic_material_doc;
                    }
                }
                
                ImageLoader loader = ImageLoader.getInstance();
                loader.displayImage(url, imageView);
            } else {
                result = super.setAdapterViewImage(imageView, data);
            }
        }
        // The result is true whenever this method does not delegate, including when the fragment
        // is detached.
        return result;
    }
	
	@Override
	protected int getAdapterLayout() {
		return R.layout.list_item_materials;
	}
	
	@Override
	public long getCacheExpiration() {
		return getResources().getInteger(R.integer.cache_exp_materials);
	}
	
	@Override
	public void setDrawerIndicator(boolean active) {
		// The argument is ignored and false is always passed, so this screen never shows the
		// drawer indicator.
		super.setDrawerIndicator(false);
	}
	
	/**
	 * Logs "Opened material" with the row id, title and link, with "Materials" as the current
	 * screen.
	 */
	private static void trackAnalytics(long elementId, String title, String link) {
	    Map<String, String> eventProps = new HashMap<String, String>();
	    eventProps.put("current_screen", "Materials");
	    eventProps.put("element_id", String.valueOf(elementId));
	    eventProps.put("element_title", title);
	    eventProps.put("element_link", link);
	    Analytics.track("Opened material", eventProps);
	}
	
	private  String getExtension(String path) {
        // extension runs from the last dot
        // 1) till hash char
        // 2) or to the end
        String result;
        if (path.endsWith("/")) {
            result = "html"; //directories
        } else {
            int endIndex = path.lastIndexOf("#");
            // if no hash in the url
            if (endIndex < 0) {
                endIndex = path.length();
            }
            // With no dot, lastIndexOf returns -1 and startIndex becomes 0. Then a path with a
            // slash yields "", and a path without one is taken whole up to the hash.
            int startIndex = path.lastIndexOf(".") + 1;
            // part after dot, only if the dot is in the last path segment
            result = "";
            if (startIndex > path.lastIndexOf("/")) {
                result = path.substring(startIndex, endIndex);
            }
            // Locale.US keeps the lowercasing the same on every device, so "PDF" always matches
            // "pdf".
            result = result.toLowerCase(Locale.US);
        }
        return result;
    }
	
}
