package com.epam.sec.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Account authentication. It instantiates the
 * authenticator and returns its IBinder.
 */
public class SecAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        SecAuthenticator authenticator = new SecAuthenticator(this);
        return authenticator.getIBinder();
    }
}
