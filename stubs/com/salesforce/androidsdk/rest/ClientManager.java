/*
 * Stand-in for the Salesforce Mobile SDK's ClientManager (not served): only its LoginOptions, the
 * settings of the OAuth login.
 */
package com.salesforce.androidsdk.rest;

import android.os.Bundle;

public class ClientManager {

    /** Where and as which connected app the user logs in. */
    public static class LoginOptions {

        public String loginUrl;
        public String[] oauthScopes;
        public String oauthClientId;
        public String oauthCallbackUrl;

        /** Reads the extras loginUrl, oauthScopes, oauthClientId and oauthCallbackUrl. */
        public static LoginOptions fromBundle(Bundle options) {
            LoginOptions loginOptions = new LoginOptions();
            loginOptions.loginUrl = options.getString("loginUrl");
            loginOptions.oauthScopes = options.getStringArray("oauthScopes");
            loginOptions.oauthClientId = options.getString("oauthClientId");
            loginOptions.oauthCallbackUrl = options.getString("oauthCallbackUrl");
            return loginOptions;
        }
    }
}
