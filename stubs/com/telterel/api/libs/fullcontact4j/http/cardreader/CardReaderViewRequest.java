/*
 * Stand-in for the fullcontact4j client library (the maker's, not served): a request for one
 * uploaded card's state, built with its Builder and sent by FullContact.sendRequest.
 */
package com.telterel.api.libs.fullcontact4j.http.cardreader;

public class CardReaderViewRequest {

    private final String mCardId;
    private final String mAccessToken;

    private CardReaderViewRequest(Builder builder) {
        mCardId = builder.mCardId;
        mAccessToken = builder.mAccessToken;
    }

    public String getCardId() {
        return mCardId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public static class Builder {
        private final String mCardId;
        private String mAccessToken;

        public Builder(String cardId) {
            mCardId = cardId;
        }

        /**
         * Asks for the answer of the client server the card was passed on to (Salesforce); the
         * stand-in card-reader API always gives it.
         */
        public Builder diagnostics(boolean diagnostics) {
            // The argument is ignored here, so false changes nothing, while the library's builder
            // sends the choice with the view request.
            return this;
        }

        public Builder accessToken(String accessToken) {
            mAccessToken = accessToken;
            return this;
        }

        public CardReaderViewRequest build() {
            return new CardReaderViewRequest(this);
        }
    }
}
