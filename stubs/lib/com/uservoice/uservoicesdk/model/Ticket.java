// Stand-in for the UserVoice SDK, written from this app's callers: a ticket keeps what it is given, and creating one answers on the main thread without network.
package com.uservoice.uservoicesdk.model;

import android.os.Handler;
import android.os.Looper;

import com.uservoice.uservoicesdk.rest.Callback;

import java.util.Map;

public class Ticket {

    private final String mText;
    private final String mEmail;
    private final String mName;
    private final Map<String, String> mCustomFields;

    private Ticket(String text, String email, String name, Map<String, String> customFields) {
        mText = text;
        mEmail = email;
        mName = name;
        mCustomFields = customFields;
    }

    /**
     * Answers onModel with the new ticket, later, on the main thread.
     */
    public static void createTicket(String text, String email, String name, Map<String, String> customFields,
                                    final Callback<Ticket> callback) {
        final Ticket ticket = new Ticket(text, email, name, customFields);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onModel(ticket);
            }
        });
    }
}
