/*
 * Stand-in for the Appboy SDK (not served under this name): one user profile. It accepts the
 * attributes it is given.
 */
package com.appboy;

public class AppboyUser {

    /**
     * Keeps nothing, whereas the SDK records the attribute on the profile.
     */
    public boolean setEmail(String email) {
        return true;
    }

    public boolean setFirstName(String firstName) {
        return true;
    }

    public boolean setLastName(String lastName) {
        return true;
    }

    public boolean setAvatarImageUrl(String avatarImageUrl) {
        return true;
    }
}
