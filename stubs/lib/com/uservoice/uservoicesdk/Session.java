// Stand-in for the UserVoice SDK, written from this app's callers: it keeps what it is given and sends nothing.
package com.uservoice.uservoicesdk;

import android.content.Context;

import com.uservoice.uservoicesdk.model.ClientConfig;

public class Session {

    private static Session sInstance;

    private Context mContext;
    private Config mConfig;
    private ClientConfig mClientConfig;

    public static synchronized Session getInstance() {
        if (sInstance == null) {
            sInstance = new Session();
        }
        return sInstance;
    }

    public static synchronized void reset() {
        sInstance = null;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setConfig(Config config) {
        mConfig = config;
    }

    public void setClientConfig(ClientConfig clientConfig) {
        mClientConfig = clientConfig;
    }
}
