/*
 * Stand-in for the fullcontact4j client library (not served): the card-reader contact model,
 * with only the members the app calls. Gson maps it from the card-reader API's JSON.
 */
package com.telterel.api.libs.fullcontact4j.http.cardreader.model;

/**
 * A typed value: a phone number, email, URL or IM handle with its type (Work, Mobile...).
 */
public class BasicContactInfo {

    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
