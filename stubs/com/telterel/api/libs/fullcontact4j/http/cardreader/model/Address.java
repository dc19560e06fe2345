/*
 * Stand-in for the fullcontact4j client library (not served): the card-reader contact model,
 * with only the members the app calls. Gson maps it from the card-reader API's JSON.
 */
package com.telterel.api.libs.fullcontact4j.http.cardreader.model;

/**
 * A postal address.
 */
public class Address {

    private String type;
    private String streetAddress;
    private String locality;
    private String region;
    private String postalCode;
    private String country;

    public String getType() {
        return type;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
