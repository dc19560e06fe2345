/*
 * Stand-in for the UserVoice SDK (not served): the feedback portal's settings, with only the
 * members the app calls. It records the user's email.
 */
package com.uservoice.uservoicesdk;

public class Config {

    private String mUserEmail;

    /**
     * The site is ignored here, while the SDK's Config keeps it as the portal to open.
     */
    public Config(String site) {
    }

    public void identifyUser(String id, String name, String email) {
        mUserEmail = email;
    }

    public String getUserEmail() {
        return mUserEmail;
    }
}
