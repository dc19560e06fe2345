package com.telterel.addressbook.api.entity.addressBook;

/**
 * Reply to a contact upload.
 */
public class ContactPutResponse {
}
