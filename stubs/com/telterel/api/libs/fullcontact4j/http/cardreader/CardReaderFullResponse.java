/*
 * Stand-in for the fullcontact4j client library (the maker's, not served): the card-reader API's
 * view of one card, mapped from its JSON by Gson.
 */
package com.telterel.api.libs.fullcontact4j.http.cardreader;

import com.telterel.api.libs.fullcontact4j.http.cardreader.model.ContactInfo;

public class CardReaderFullResponse {

    private String status;
    private ContactInfo contact;
    private String clientServerResponseCode;
    private String clientServerResponseBody;

    /** The transcription status name, e.g. PROCESSING or CALLBACK_MADE. */
    public String getCardStatus() {
        return status;
    }

    /** The transcribed contact; null until the card is transcribed. */
    public ContactInfo getContact() {
        return contact;
    }

    /** The HTTP status the client server (Salesforce) answered with, or null. */
    public String getClientServerResponseCode() {
        return clientServerResponseCode;
    }

    /** The body the client server (Salesforce) answered with, or null. */
    public String getClientServerResponseBody() {
        return clientServerResponseBody;
    }
}
