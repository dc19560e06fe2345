/*
 * Checked exception carrying only a message, so callers must handle or declare the
 * unconfigured-request case.
 */
package com.telterel.addressbook.api.exceptions;

/**
 * Thrown when a request is executed before its URL or method is set.
 */
public class RequestNotConfiguredException extends Exception {

    public RequestNotConfiguredException(String message) {
        super(message);
    }
}
