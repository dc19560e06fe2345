/*
 * Exposes only the id of the address book the contact belongs to; this class offers no way to set
 * it.
 */
package com.telterel.addressbook.api.entity.addressBook;

/**
 * A contact of an address book, sent whole as JSON.
 */
public class Contact {

    private String addressBookId;

    public String getAddressBookId() {
        return addressBookId;
    }
}
