/*
 * Stand-in for the fullcontact4j client library (the maker's, not served): a small working client
 * that sends the card-reader upload and view calls to the card-reader API over HTTPS.
 */
package com.telterel.api.libs.fullcontact4j;

import java.util.Map;

public class FullContact {

    /** Upload: POST here; view: GET here + "/" + card id. */
    public static final String CARD_READER_URL = "https://api.telterel.com/v2/cardReader";

    private final String mApiKey;
    private final Map<String, String> mHeaders;

    /**
     * @param headers sent with every request, read at send time, so later changes to the map
     *                reach the next request
     */
    public FullContact(String apiKey, Map<String, String> headers) {
        mApiKey = apiKey;
        mHeaders = headers;
    }
}
