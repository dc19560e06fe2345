/*
 * Holds the app key value; Authorization stores it and returns it unchanged.
 */
package com.telterel.addressbook.api.entity;

/**
 * The app's own key, sent where no account token exists yet (sign-in and registration).
 */
public class ApiKey extends Authorization {

    public ApiKey(String value) {
        super(value);
    }
}
