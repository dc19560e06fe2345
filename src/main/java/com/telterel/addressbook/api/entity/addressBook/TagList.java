/*
 * getTags returns the held list itself, not a copy, or null if unset.
 */
package com.telterel.addressbook.api.entity.addressBook;

import java.util.List;

/**
 * The {"tags":[...]} reply of the tag calls.
 */
public class TagList {

    private List<Tag> tags;

    public List<Tag> getTags() {
        return tags;
    }
}
