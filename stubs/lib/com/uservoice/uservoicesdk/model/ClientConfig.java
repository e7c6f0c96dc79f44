// Stand-in for the UserVoice SDK, written from this app's callers: it answers on the main thread without network.
package com.uservoice.uservoicesdk.model;

import android.os.Handler;
import android.os.Looper;

import com.uservoice.uservoicesdk.rest.Callback;

public class ClientConfig {

    /**
     * Answers onModel with an empty config, later, on the main thread.
     */
    public static void loadClientConfig(final Callback<ClientConfig> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onModel(new ClientConfig());
            }
        });
    }
}
