/*
 * Stand-in for the fullcontact4j client library (not served): the card-reader contact model,
 * with only the members the app calls. Gson maps it from the card-reader API's JSON.
 */
package com.telterel.api.libs.fullcontact4j.http.cardreader.model;

/**
 * A social account: its domain (twitter.com) and user name.
 */
public class Account {

    private String domain;
    private String username;

    public String getDomain() {
        return domain;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
