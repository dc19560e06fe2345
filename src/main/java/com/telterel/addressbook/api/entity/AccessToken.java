/*
 * Holds the access token value; storing and reading it happen in Authorization.
 */
package com.telterel.addressbook.api.entity;

/**
 * The token the API hands out at sign-in and registration; it authorizes the account's calls.
 */
public class AccessToken extends Authorization {

    public AccessToken(String value) {
        super(value);
    }
}
