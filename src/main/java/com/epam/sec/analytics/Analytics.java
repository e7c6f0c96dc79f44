/*
 * Static facade that sends app lifecycle, user identity, events, handled exceptions and feedback
 * to Mixpanel, Appboy, Crittercism and UserVoice. onCreate sets up Mixpanel, UserVoice and
 * Crittercism and starts GPS updates that feed Crittercism's location. onDestroy flushes Mixpanel
 * and stops those updates through the shared mlocListener field. onStart and onStop open and close
 * an Appboy session per activity. identify pushes the stored account name and profile to three of
 * the libraries. Every track overload ends in the Map version, which reports to Mixpanel, Appboy
 * and Crittercism.
 */
package com.epam.sec.analytics;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import by.istin.android.xcore.ContextHolder;

import com.appboy.Appboy;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.epam.sec.R;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.authenticator.UserInfo;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.Session;
import com.uservoice.uservoicesdk.babayaga.Babayaga;
import com.uservoice.uservoicesdk.model.ClientConfig;
import com.uservoice.uservoicesdk.model.Ticket;
import com.uservoice.uservoicesdk.rest.Callback;
import com.uservoice.uservoicesdk.rest.RestResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    /**
     * Receives the outcome of sendFeedback once the UserVoice request finishes; the value is true
     * only when that request and the Appboy submission both succeeded.
     */
    public static interface FeedbackCallback {
        public void sendFeedbackFinished(boolean result);
    }

    private final static String TAG = Analytics.class.getSimpleName();

    /**
     * These keys are read from string resources during class initialization, so ContextHolder must
     * already hold a Context before Analytics is first touched, or loading the class fails.
     */
    private final static String MIXPANEL_TOKEN = ContextHolder.getInstance().getContext().getString(R.string.mixpanel_token);
    private final static String CRITTERCISM_APP_ID = ContextHolder.getInstance().getContext().getString(R.string.crittercism_app_id);
    private static final String USERVOICE_SITE = ContextHolder.getInstance().getContext().getString(R.string.uservoice_site);
    private static final String USERVOICE_CLIENT_KEY = ContextHolder.getInstance().getContext().getString(R.string.uservoice_client_key);
    private static final String USERVOICE_CLIENT_SECRET = ContextHolder.getInstance().getContext().getString(R.string.uservoice_client_secret);

    /**
     * Set by onCreate and cleared by onDestroy; null means no GPS updates are registered, so a
     * second onDestroy does not call removeUpdates again.
     */
    private static LocationListener mlocListener;

    public static void onCreate() {
        Context context = ContextHolder.getInstance().getContext();
        // The returned instance is not kept here; later calls fetch it again with the same token,
        // so this line only creates it early.
        MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        Config config = new Config(USERVOICE_SITE, USERVOICE_CLIENT_KEY, USERVOICE_CLIENT_SECRET);
        initUservoice(config, context);

        CrittercismConfig crittercismConfig = new CrittercismConfig();
        crittercismConfig.setVersionCodeToBeIncludedInVersionString(true);
        crittercismConfig.setLogcatReportingEnabled(true);
        Crittercism.initialize(context, CRITTERCISM_APP_ID, crittercismConfig);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Crittercism.updateLocation(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // A minimum time and distance of 0 ask for every GPS fix, and each one is forwarded to
        // Crittercism.updateLocation; the listener stays registered until onDestroy.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
    }

    public static void onDestroy() {
        Context context = ContextHolder.getInstance().getContext();
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        // Sends the events Mixpanel still has queued before the app goes away.
        mixpanel.flush();
        if (mlocListener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mlocListener);
            // Cleared so a later onDestroy skips removeUpdates and a new onCreate registers a
            // fresh listener.
            mlocListener = null;
        }
    }

    /**
     * Expects to be paired with onStop for the same activity, so each Appboy session opened here
     * is closed.
     */
    public static void onStart(Activity activity) {
        Context context = ContextHolder.getInstance().getContext();
        Appboy.getInstance(context).openSession(activity);
    }

    public static void onStop(Activity activity) {
        Context context = ContextHolder.getInstance().getContext();
        Appboy.getInstance(context).closeSession(activity);
    }

    /**
     * Reads the account name and profile saved by AuthHelper, so it should run after
     * setAccountName and setUserInfo. Profile fields may be null; JSONObject.put with a null value
     * drops the key, so unknown names are simply left out.
     */
    public static void identify() {
        Context context = ContextHolder.getInstance().getContext();
        String accountName = AuthHelper.getAccountName();
        UserInfo userInfo = AuthHelper.getUserInfo();
        String email = makeEmail(accountName);
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        // Runs before any people properties or later events, so those are attributed to the
        // account name.
        mixpanel.identify(accountName);
        try {
            JSONObject props = new JSONObject();
            props.put("$email", email);
            props.put("$first_name", userInfo.firstName);
            props.put("$last_name", userInfo.lastName);
            mixpanel.getPeople().set(props);
        } catch (JSONException ex) {
            Log.e(TAG, "Cannot use mixpanel people ", ex);
        }
        // changeUser comes first so the email and names below land on this account's Appboy user
        // rather than the previous one.
        Appboy.getInstance(context).changeUser(accountName);
        Appboy.getInstance(context).getCurrentUser().setEmail(email);
        Appboy.getInstance(context).getCurrentUser().setFirstName(userInfo.firstName);
        Appboy.getInstance(context).getCurrentUser().setLastName(userInfo.lastName);

        Crittercism.setUsername(accountName);
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("$email", email);
            metadata.put("$first_name", userInfo.firstName);
            metadata.put("$last_name", userInfo.lastName);
            Crittercism.setMetadata(metadata);
        } catch (JSONException ex) {
            Log.e(TAG, "Cannot use Crittercism metadata ", ex);
        }
    }

    public static void track(String eventName) {
        // The cast picks the String overload over the Map one. The null screen becomes a null map
        // value, which JSONObject.put omits, so Mixpanel gets an empty property object.
        track(eventName, (String) null);
    }

    public static void track(String eventName, final String currentScreen) {
        // Double-brace initialization builds an anonymous HashMap subclass that captures
        // currentScreen, which is why the parameter is final. For example, track("Pressed login",
        // "Login") sends {current_screen: Login}.
        Map<String, String> eventProps = new HashMap<String, String>() {{
            put("current_screen", currentScreen);
        }};
        track(eventName, eventProps);
    }

    /**
     * Only Mixpanel receives the properties; Appboy and Crittercism get just the event name. A
     * null or empty map sends an empty JSON object.
     */
    public static void track(String eventName, Map<String, String> eventProps) {
        Context context = ContextHolder.getInstance().getContext();
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        try {
            JSONObject props = new JSONObject();
            if (eventProps != null && eventProps.size() > 0) {
                for (String key : eventProps.keySet()) {
                    props.put(key, eventProps.get(key));
                }
            }
            mixpanel.track(eventName, props);
        } catch (JSONException ex) {
            Log.e(TAG, "Cannot track mixpanel ", ex);
        }
        // Runs even when building the Mixpanel properties failed, because the catch above only
        // logs.
        Appboy.getInstance(context).logCustomEvent(eventName);
        Crittercism.leaveBreadcrumb(eventName);
    }

    public static void trackException(Exception ex) {
        // Reported to Crittercism only; Mixpanel and Appboy are not told.
        Crittercism.logHandledException(ex);
    }

    /**
     * Sends the text to Appboy synchronously and to UserVoice asynchronously; callback may be
     * null. With Appboy false and UserVoice success the callback gets false, any UserVoice error
     * gives false, and only both succeeding gives true.
     */
    public static void sendFeedback(String feedbackText, final FeedbackCallback callback) {
        final Context context = ContextHolder.getInstance().getContext();
        String accountName = AuthHelper.getAccountName();
        String email = makeEmail(accountName);
        // Captured now because the UserVoice callback runs later and needs this value.
        final boolean appboyResult = Appboy.getInstance(context).submitFeedback(email, feedbackText, false);
        Ticket.createTicket(feedbackText, email, accountName, null, new Callback<Ticket>() {
            @Override
            public void onModel(Ticket model) {
                if (callback != null) {
                    callback.sendFeedbackFinished(appboyResult);
                }
            }

            @Override
            public void onError(RestResult error) {
                if (callback != null) {
                    callback.sendFeedbackFinished(false);
                }
            }
        });
    }

    protected static String makeEmail(String accountName) {
        return accountName + "@company.example";
    }

    /**
     * Resets the UserVoice session before applying context and config, so no earlier state carries
     * over. It then loads the client config in the background. Until that config arrives, and
     * after any failure, the Session has no client config, and a failure is only logged.
     */
    private static void initUservoice(Config config, Context context) {
        Session.reset();
        Babayaga.init(context);
        Babayaga.setUserTraits(config.getUserTraits());
        Session.getInstance().setContext(context);
        Session.getInstance().setConfig(config);

        ClientConfig.loadClientConfig(new Callback<ClientConfig>() {
            @Override
            public void onModel(ClientConfig model) {
                Session.getInstance().setClientConfig(model);
            }

            @Override
            public void onError(RestResult error) {
                Log.e(TAG, error.getMessage(), error.getException());
            }
        });
    }
}
