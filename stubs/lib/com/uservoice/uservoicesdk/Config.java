// Stand-in for the UserVoice SDK, written from this app's callers: it keeps what it is given and sends nothing.
package com.uservoice.uservoicesdk;

import java.util.HashMap;
import java.util.Map;

public class Config {

    private final String mSite;
    private final String mKey;
    private final String mSecret;
    private final Map<String, Object> mUserTraits = new HashMap<String, Object>();

    public Config(String site, String key, String secret) {
        mSite = site;
        mKey = key;
        mSecret = secret;
    }

    public Map<String, Object> getUserTraits() {
        return mUserTraits;
    }
}
