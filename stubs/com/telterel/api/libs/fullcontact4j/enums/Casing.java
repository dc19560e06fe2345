/*
 * Stand-in for the fullcontact4j client library (the maker's, not served): how the card-reader
 * API should case the transcribed names.
 */
package com.telterel.api.libs.fullcontact4j.enums;

import java.util.Locale;

public enum Casing {
    TITLECASE;

    /** The value sent in the casing parameter, e.g. "titlecase". */
    public String paramValue() {
        return name().toLowerCase(Locale.US);
    }
}
