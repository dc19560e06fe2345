/*
 * Base for the two credential kinds: it keeps one string given at construction and exposes it only
 * through getValue, with no way to change it later.
 */
package com.telterel.addressbook.api.entity;

/**
 * A credential sent with an API request. ApiRequest names it accessToken or apiKey by its type.
 */
public abstract class Authorization {

    private String value;

    /**
     * Protected, so only a subclass can create a credential and fix its kind.
     */
    protected Authorization(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
