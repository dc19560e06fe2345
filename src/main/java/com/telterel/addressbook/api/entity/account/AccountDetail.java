/*
 * Holds the account fields read from the reply; with no setters here, values can only arrive
 * through deserialization and stay null when a field is absent.
 */
package com.telterel.addressbook.api.entity.account;

import java.util.Map;

/**
 * The account as v2/account.json returns it. The plan is kept as parsed JSON: its "features" list
 * holds maps with "id", "quota" and "usage".
 */
public class AccountDetail {

    private String givenName;
    private String familyName;
    private String photoUrl;
    /**
     * Values are untyped Objects, so a reader of the features list must cast each entry to a Map
     * before reading id, quota or usage.
     */
    private Map<String, Object> plan;

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public Map<String, Object> getPlan() {
        return plan;
    }
}
