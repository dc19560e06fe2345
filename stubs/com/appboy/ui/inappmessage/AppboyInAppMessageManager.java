/*
 * Stand-in for the Appboy UI SDK (not served under this name): shows in-app messages over the
 * registered activity. It shows nothing.
 */
package com.appboy.ui.inappmessage;

import android.app.Activity;

public class AppboyInAppMessageManager {

    private static AppboyInAppMessageManager sInstance;

    public static synchronized AppboyInAppMessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppboyInAppMessageManager();
        }
        return sInstance;
    }

    /**
     * The activity is not kept, whereas the SDK shows messages over it.
     */
    public void registerInAppMessageManager(Activity activity) {
    }

    public void unregisterInAppMessageManager(Activity activity) {
    }
}
