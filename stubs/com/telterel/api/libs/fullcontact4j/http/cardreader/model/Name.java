/*
 * Stand-in for the fullcontact4j client library (not served): the card-reader contact model,
 * with only the members the app calls. Gson maps it from the card-reader API's JSON.
 */
package com.telterel.api.libs.fullcontact4j.http.cardreader.model;

/**
 * A person's name.
 */
public class Name {

    private String givenName;
    private String middleName;
    private String familyName;

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }
}
