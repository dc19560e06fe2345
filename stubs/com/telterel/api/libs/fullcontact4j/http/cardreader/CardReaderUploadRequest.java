/*
 * Stand-in for the fullcontact4j client library (the maker's, not served): a card upload to the
 * card-reader API, built with its Builder and sent by FullContact.sendRequest.
 */
package com.telterel.api.libs.fullcontact4j.http.cardreader;

import com.telterel.api.libs.fullcontact4j.enums.CardReaderQuality;
import com.telterel.api.libs.fullcontact4j.enums.Casing;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The card's images and the query parameters of the upload. The images are read when the request
 * is sent.
 */
public class CardReaderUploadRequest {

    private final InputStream mFront;
    private final InputStream mBack;
    private final String mAccessToken;
    private final Map<String, String> mParams;

    private CardReaderUploadRequest(Builder builder) {
        mFront = builder.mFront;
        mBack = builder.mBack;
        mAccessToken = builder.mAccessToken;
        mParams = new LinkedHashMap<String, String>(builder.mParams);
    }

    public InputStream getFront() {
        return mFront;
    }

    /** Null when the card has no back image. */
    public InputStream getBack() {
        return mBack;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /** webhookUrl, casing, verified, URID and the custom parameters, in the order given. */
    public Map<String, String> getParams() {
        return mParams;
    }

    public static class Builder {
        private final InputStream mFront;
        private InputStream mBack;
        private String mAccessToken;
        private final Map<String, String> mParams = new LinkedHashMap<String, String>();

        public Builder(InputStream front) {
            mFront = front;
        }

        /** One URL, or several separated by commas; each is called with the transcribed card. */
        public Builder webhookUrl(String webhookUrl) {
            mParams.put("webhookUrl", webhookUrl);
            return this;
        }

        public Builder cardBack(InputStream back) {
            mBack = back;
            return this;
        }

        public Builder accessToken(String accessToken) {
            mAccessToken = accessToken;
            return this;
        }

        /** Sent as a parameter of its own and echoed back in the card's params. */
        public Builder customParam(String key, String value) {
            mParams.put(key, value);
            return this;
        }

        public Builder casing(Casing casing) {
            mParams.put("casing", casing.paramValue());
            return this;
        }

        public Builder verified(CardReaderQuality quality) {
            mParams.put("verified", quality.paramValue());
            return this;
        }

        /** The client's own id of the card, so a repeated upload can be recognised. */
        public Builder urid(String urid) {
            mParams.put("URID", urid);
            return this;
        }

        public CardReaderUploadRequest build() {
            return new CardReaderUploadRequest(this);
        }
    }
}
