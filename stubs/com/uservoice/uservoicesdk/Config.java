/*
 * Stand-in for the UserVoice SDK (not served): the feedback portal's settings, with only the
 * members the app calls. It records what it is told.
 */
package com.uservoice.uservoicesdk;

public class Config {

    private final String mSite;
    private String mUserEmail;

    public Config(String site) {
        mSite = site;
    }

    public void identifyUser(String id, String name, String email) {
        mUserEmail = email;
    }

    public String getUserEmail() {
        return mUserEmail;
    }
}
