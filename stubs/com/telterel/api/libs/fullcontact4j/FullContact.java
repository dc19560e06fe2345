/*
 * Stand-in for the fullcontact4j client library (the maker's, not served): a small working client
 * that sends the card-reader upload and view calls to the card-reader API over HTTPS.
 */
package com.telterel.api.libs.fullcontact4j;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telterel.api.libs.fullcontact4j.http.cardreader.CardReaderFullResponse;
import com.telterel.api.libs.fullcontact4j.http.cardreader.CardReaderUploadConfirmResponse;
import com.telterel.api.libs.fullcontact4j.http.cardreader.CardReaderUploadRequest;
import com.telterel.api.libs.fullcontact4j.http.cardreader.CardReaderViewRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends card-reader calls over HTTPS. Parameters go in the query string with the API key; an
 * upload's images go in a JSON body {"front": base64, "back": base64}. Every request carries the
 * access token in X-FullContact-AccessToken and the shared header map's entries.
 */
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

    public CardReaderUploadRequest.Builder buildUploadCardRequest(InputStream front) {
        return new CardReaderUploadRequest.Builder(front);
    }

    public CardReaderViewRequest.Builder buildCardReaderViewRequest(String cardId) {
        return new CardReaderViewRequest.Builder(cardId);
    }

    /** Uploads the card; it reads and closes the image streams. */
    public CardReaderUploadConfirmResponse sendRequest(CardReaderUploadRequest request)
            throws FullContactException {
        JsonObject body = new JsonObject();
        try {
            body.addProperty("front", base64(request.getFront()));
            if (request.getBack() != null) {
                body.addProperty("back", base64(request.getBack()));
            }
        } catch (IOException e) {
            throw new FullContactException("Unable to read the card image", e);
        }
        String json = send("POST", CARD_READER_URL, request.getParams(), request.getAccessToken(),
                body.toString());
        return new Gson().fromJson(json, CardReaderUploadConfirmResponse.class);
    }

    public CardReaderFullResponse sendRequest(CardReaderViewRequest request) throws FullContactException {
        String json = send("GET", CARD_READER_URL + "/" + request.getCardId(),
                Collections.<String, String>emptyMap(), request.getAccessToken(), null);
        return new Gson().fromJson(json, CardReaderFullResponse.class);
    }

    /**
     * @return the response body of a 2xx answer
     * @throws FullContactException with the HTTP status as error code for any other answer, or
     *                              without one when no answer came
     */
    private String send(String method, String url, Map<String, String> params, String accessToken,
                        String jsonBody) throws FullContactException {
        try {
            StringBuilder query = new StringBuilder("apiKey=").append(encode(mApiKey));
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    query.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
                }
            }
            HttpURLConnection connection = (HttpsURLConnection) new URL(url + "?" + query).openConnection();
            connection.setRequestMethod(method);
            if (accessToken != null) {
                connection.setRequestProperty("X-FullContact-AccessToken", accessToken);
            }
            for (Map.Entry<String, String> header : new LinkedHashMap<String, String>(mHeaders).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(jsonBody.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(readAll(in), "UTF-8");
            connection.disconnect();
            if (status < 200 || status >= 300) {
                throw new FullContactException("Card reader call failed: " + status + " " + text, status);
            }
            return text;
        } catch (IOException e) {
            throw new FullContactException("Card reader call failed", e);
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String base64(InputStream in) throws IOException {
        return Base64.getEncoder().encodeToString(readAll(in));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
