/*
 * Plain mutable holder of a tag's id and name; both start null and can be set or read freely in
 * any order.
 */
package com.telterel.addressbook.api.entity.addressBook;

/**
 * An account tag: the server's id (a UUID) and its name.
 */
public class Tag {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
