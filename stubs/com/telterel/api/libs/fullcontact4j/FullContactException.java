/*
 * Stand-in for the fullcontact4j client library (the maker's, not served): the error of a failed
 * call, with the HTTP status when the server answered with one.
 */
package com.telterel.api.libs.fullcontact4j;

public class FullContactException extends Exception {

    private final Integer mErrorCode;

    public FullContactException(String message) {
        this(message, (Integer) null);
    }

    public FullContactException(String message, Throwable cause) {
        super(message, cause);
        mErrorCode = null;
    }

    public FullContactException(String message, Integer errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    /** The HTTP status of the failed call, or null when no answer came. */
    public Integer getErrorCode() {
        return mErrorCode;
    }
}
