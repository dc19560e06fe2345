/*
 * Stand-in for the fullcontact4j client library (the maker's, not served): how carefully the
 * card-reader API should verify a transcription.
 */
package com.telterel.api.libs.fullcontact4j.enums;

import java.util.Locale;

public enum CardReaderQuality {
    MEDIUM;

    /** The value sent in the verified parameter, e.g. "medium". */
    public String paramValue() {
        return name().toLowerCase(Locale.US);
    }
}
