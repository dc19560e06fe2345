/*
 * Stand-in for the Appboy SDK (not served under this name): the marketing service that keeps a
 * profile per user and shows in-app messages. It sends nothing; it records the current user,
 * the open sessions and the in-app message refreshes it is asked for.
 */
package com.appboy;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Appboy {

    private static Appboy sInstance;

    private final Map<String, AppboyUser> mUsers = new HashMap<String, AppboyUser>();
    private AppboyUser mCurrentUser = new AppboyUser(null);
    private Activity mSessionActivity;
    private int mInAppMessageRefreshes;

    public static synchronized Appboy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Appboy();
        }
        return sInstance;
    }

    public AppboyUser getCurrentUser() {
        return mCurrentUser;
    }

    /** Makes the user with this id the current one, keeping each user's attributes. */
    public void changeUser(String userId) {
        AppboyUser user = mUsers.get(userId);
        if (user == null) {
            user = new AppboyUser(userId);
            mUsers.put(userId, user);
        }
        mCurrentUser = user;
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
        mInAppMessageRefreshes++;
    }
}
