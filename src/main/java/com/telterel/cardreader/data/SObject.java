package com.telterel.cardreader.data;

/**
 * A Salesforce object type the user can reach, such as Lead or Contact.
 */
public class SObject {

    private String name;

    public String getName() {
        return name;
    }
}
