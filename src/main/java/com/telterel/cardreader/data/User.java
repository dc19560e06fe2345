package com.telterel.cardreader.data;

/**
 * The signed-in Salesforce user, as the proxy's user call returns it.
 */
public class User {

    private String instanceUrl;
    private String email;
    private String accessToken;

    public String getInstanceUrl() {
        return instanceUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
