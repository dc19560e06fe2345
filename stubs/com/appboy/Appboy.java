/*
 * Stand-in for the Appboy SDK (not served under this name): the marketing service that keeps a
 * profile per user and shows in-app messages. It sends nothing; it keeps which activity holds the
 * open session, as openSession answers from it.
 */
package com.appboy;

import android.app.Activity;
import android.content.Context;

public class Appboy {

    private static Appboy sInstance;

    private final AppboyUser mCurrentUser = new AppboyUser();
    private Activity mSessionActivity;

    public static synchronized Appboy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Appboy();
        }
        return sInstance;
    }

    public AppboyUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * userId is ignored and getCurrentUser keeps the same profile, whereas Appboy switches to that
     * user's profile.
     */
    public void changeUser(String userId) {
    }

    /** Returns true when this opens a new session, false when one is already open. */
    public boolean openSession(Activity activity) {
        boolean opened = mSessionActivity == null;
        mSessionActivity = activity;
        return opened;
    }

    /** Closes the session if the activity is the one that holds it. */
    public boolean closeSession(Activity activity) {
        if (mSessionActivity == activity) {
            mSessionActivity = null;
            return true;
        }
        return false;
    }

    public void requestInAppMessageRefresh() {
    }
}
