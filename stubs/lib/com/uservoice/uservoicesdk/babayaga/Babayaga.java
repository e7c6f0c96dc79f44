// Stand-in for the UserVoice SDK's analytics, written from this app's callers: it keeps what it is given and sends nothing.
package com.uservoice.uservoicesdk.babayaga;

import android.content.Context;

import java.util.Map;

public class Babayaga {

    private static Context sContext;
    private static Map<String, Object> sUserTraits;

    public static void init(Context context) {
        sContext = context;
    }

    public static void setUserTraits(Map<String, Object> userTraits) {
        sUserTraits = userTraits;
    }
}
