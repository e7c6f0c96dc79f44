// Stand-in for the Appboy SDK, written from this app's callers: it keeps what it is given and sends nothing.
package com.appboy;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Appboy {

    private static Appboy sInstance;

    private final AppboyUser mCurrentUser = new AppboyUser();
    private final List<String> mCustomEvents = new ArrayList<String>();
    private final List<String> mFeedback = new ArrayList<String>();
    private boolean mSessionOpen;
    private String mUserId;

    /**
     * One instance per process, usable from any thread before anything else is set up.
     */
    public static synchronized Appboy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Appboy();
        }
        return sInstance;
    }

    public synchronized void openSession(Activity activity) {
        mSessionOpen = true;
    }

    public synchronized void closeSession(Activity activity) {
        mSessionOpen = false;
    }

    public synchronized void changeUser(String userId) {
        mUserId = userId;
    }

    public AppboyUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void logCustomEvent(String eventName) {
        mCustomEvents.add(eventName);
    }

    /**
     * Keeps the feedback and answers true at once.
     */
    public synchronized boolean submitFeedback(String replyToEmail, String message, boolean isBug) {
        mFeedback.add(message);
        return true;
    }
}
