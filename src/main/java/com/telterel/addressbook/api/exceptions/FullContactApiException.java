/*
 * The status code lives only inside the message text: message "Bad request" with code 400 becomes
 * "Bad request (400)", and nothing else stores the code.
 */
package com.telterel.addressbook.api.exceptions;

/**
 * Thrown for a reply outside 2xx. The error body is kept in response ("" when there was none).
 */
public class FullContactApiException extends Exception {

    public final String response;

    public FullContactApiException(Integer statusCode, String response, String message) {
        super(message + " (" + statusCode + ")");
        this.response = response;
    }
}
