package com.telterel.addressbook.api.entity.addressBook;

/**
 * Reply to a contact lookup.
 */
public class ContactResponse {
}
