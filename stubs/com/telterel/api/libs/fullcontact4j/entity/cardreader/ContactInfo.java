/*
 * Stand-in for the fullcontact4j client library (not served): the old, Java-serialized contact
 * entity that database version 8 stored. Only its type is used, when such rows are converted to
 * JSON.
 */
package com.telterel.api.libs.fullcontact4j.entity.cardreader;

import java.io.Serializable;

/**
 * A transcribed contact in the old serialized form.
 */
public class ContactInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
