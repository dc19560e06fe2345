/*
 * Stand-in for the fullcontact4j client library (not served): the card-reader contact model,
 * with only the members the app calls. Gson maps it from the card-reader API's JSON.
 */
package com.telterel.api.libs.fullcontact4j.http.cardreader.model;

import java.util.List;

/**
 * A transcribed contact.
 */
public class ContactInfo {

    private Name name;
    private List<Organization> organizations;
    private List<BasicContactInfo> phoneNumbers;
    private List<BasicContactInfo> emails;
    private List<BasicContactInfo> urls;
    private List<BasicContactInfo> ims;
    private List<Account> accounts;
    private List<Address> addresses;

    public Name getName() {
        return name;
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }

    public List<BasicContactInfo> getPhoneNumbers() {
        return phoneNumbers;
    }

    public List<BasicContactInfo> getEmails() {
        return emails;
    }

    public List<BasicContactInfo> getUrls() {
        return urls;
    }

    public List<BasicContactInfo> getIms() {
        return ims;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public List<Address> getAddresses() {
        return addresses;
    }
}
