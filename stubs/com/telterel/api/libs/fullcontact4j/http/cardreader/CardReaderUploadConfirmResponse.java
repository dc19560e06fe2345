/*
 * Stand-in for the fullcontact4j client library (the maker's, not served): the card-reader API's
 * answer to an upload, mapped from its JSON by Gson.
 */
package com.telterel.api.libs.fullcontact4j.http.cardreader;

public class CardReaderUploadConfirmResponse {

    private String id;
    private int estimatedWaitTimeMinutes;

    /** The server's id of the card, used to view it later. */
    public String getId() {
        return id;
    }

    public int getEstimatedWaitTimeMinutes() {
        return estimatedWaitTimeMinutes;
    }
}
