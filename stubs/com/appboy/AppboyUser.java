/*
 * Stand-in for the Appboy SDK (not served under this name): one user profile. It records the
 * attributes it is given.
 */
package com.appboy;

public class AppboyUser {

    private final String mUserId;
    private String mEmail;
    private String mFirstName;
    private String mLastName;
    private String mAvatarImageUrl;

    AppboyUser(String userId) {
        mUserId = userId;
    }

    public boolean setEmail(String email) {
        mEmail = email;
        return true;
    }

    public boolean setFirstName(String firstName) {
        mFirstName = firstName;
        return true;
    }

    public boolean setLastName(String lastName) {
        mLastName = lastName;
        return true;
    }

    public boolean setAvatarImageUrl(String avatarImageUrl) {
        mAvatarImageUrl = avatarImageUrl;
        return true;
    }
}
