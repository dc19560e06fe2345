/*
 * Android service that creates a single FullContactAuthenticator when the system creates the
 * service and returns that authenticator's binder from every bind; on destruction it only writes a
 * verbose log line.
 */
package com.telterel.cardreader.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class FullContactAuthenticatorService extends Service {
    private static final String TAG = "FCAuthService";
    private FullContactAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Created once per service instance, so every client that binds gets the binder of this
        // same authenticator.
        mAuthenticator = new FullContactAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "SampleSyncAdapter Authentication Service stopped.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "getBinder()...  returning the AccountAuthenticator binder for intent "
                    + intent);
        }
        // Relies on onCreate having already run, which the platform does before any call to
        // onBind.
        return mAuthenticator.getIBinder();
    }
}
