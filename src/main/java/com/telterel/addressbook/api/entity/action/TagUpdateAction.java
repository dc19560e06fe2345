/*
 * Two fixed operations; a request carries ADD or REMOVE as the constant's name.
 */
package com.telterel.addressbook.api.entity.action;

/**
 * What a contact tag update does; sent by its name.
 */
public enum TagUpdateAction {
    ADD,
    REMOVE
}
