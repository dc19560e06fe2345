/*
 * Stand-in for the card-reader API (api.telterel.com/v2/cardReader): keeps each uploaded card in
 * memory, counts it against the account's card quota, and answers the view call with the state an
 * operator gave it. Transcription is people's work at the real service; here a test or a person
 * calls transcribe or markUnprocessable, and the card is then posted to the webhooks named at
 * upload.
 */
package com.telterel.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * POST /v2/cardReader uploads a card: query parameters (webhookUrl, casing, verified, URID and the
 * custom ones such as sf, tags, notes) and a JSON body {"front": base64, "back": base64}. It
 * answers {id, estimatedWaitTimeMinutes, status}. GET /v2/cardReader/{id} answers {status,
 * contact, clientServerResponseCode, clientServerResponseBody, params}. The account is found from
 * the X-FullContact-AccessToken header (401 without one); an upload past the quota answers 403.
 */
public class CardReaderApi implements StandInServer.Route {

    public static final String HOST = "api.telterel.com";
    public static final String PREFIX = "/v2/cardReader";

    /** Minutes of transcription work each waiting card adds to the estimate. */
    private static final int MINUTES_PER_CARD = 5;

    /** One uploaded card. */
    public static class Card {
        public final String id;
        /** The account that uploaded it. */
        public final String email;
        /** The upload's query parameters, the API key left out. */
        public final Map<String, String> params;
        public String status = "PROCESSING";
        /** The transcribed contact, in the card-reader contact JSON form. */
        public JsonObject contact;
        public String clientServerResponseCode;
        public String clientServerResponseBody;

        Card(String id, String email, Map<String, String> params) {
            this.id = id;
            this.email = email;
            this.params = params;
        }

        /** The card as the view call and the webhooks show it. */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("status", status);
            json.add("contact", contact);
            json.addProperty("clientServerResponseCode", clientServerResponseCode);
            json.addProperty("clientServerResponseBody", clientServerResponseBody);
            JsonObject paramsJson = new JsonObject();
            for (Map.Entry<String, String> param : params.entrySet()) {
                paramsJson.addProperty(param.getKey(), param.getValue());
            }
            json.add("params", paramsJson);
            return json;
        }
    }

    private static CardReaderApi sInstance;

    private final StandInServer mServer;
    /** Uploaded cards by id, in upload order. */
    public final Map<String, Card> cards = new LinkedHashMap<String, Card>();

    public CardReaderApi(StandInServer server) {
        mServer = server;
        sInstance = this;
    }

    /** The card-reader API of the running stand-in server. */
    public static CardReaderApi instance() {
        return sInstance;
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        String email = mServer.userOf(request.header("X-FullContact-AccessToken"));
        if (email == null) {
            request.json(401, "{\"status\":401,\"message\":\"Invalid access token\"}");
            return;
        }
        String rest = request.path.substring(PREFIX.length());
        if ((rest.isEmpty() || rest.equals("/")) && request.method.equals("POST")) {
            upload(request, email);
        } else if (rest.startsWith("/") && request.method.equals("GET")) {
            Card card;
            synchronized (this) {
                card = cards.get(rest.substring(1));
            }
            if (card == null || !card.email.equals(email)) {
                request.json(404, "{\"status\":404,\"message\":\"No such card\"}");
            } else {
                String json;
                synchronized (this) {
                    json = card.toJson().toString();
                }
                request.json(200, json);
            }
        } else {
            request.json(405, "{\"status\":405,\"message\":\"Method not allowed\"}");
        }
    }

    private void upload(StandInServer.Request request, String email) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null || !body.has("front")) {
            request.json(400, "{\"status\":400,\"message\":\"The front image is required\"}");
            return;
        }
        Map<String, String> params = new LinkedHashMap<String, String>(request.params);
        params.remove("apiKey");

        Card card;
        int waiting = 0;
        synchronized (mServer) {
            Integer used = mServer.cardsUsed.get(email);
            if (used == null) {
                used = 0;
            }
            if (used >= mServer.cardQuota) {
                request.json(403, "{\"status\":403,\"message\":\"Card quota used up\"}");
                return;
            }
            mServer.cardsUsed.put(email, used + 1);
        }
        synchronized (this) {
            card = new Card(UUID.randomUUID().toString(), email, params);
            cards.put(card.id, card);
            for (Card other : cards.values()) {
                if ("PROCESSING".equals(other.status)) {
                    waiting++;
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", card.id);
        answer.addProperty("estimatedWaitTimeMinutes", waiting * MINUTES_PER_CARD);
        answer.addProperty("status", card.status);
        request.json(200, answer.toString());
    }

    /**
     * Operator call: the card has been read. Its status becomes CALLBACK_MADE with the contact
     * (card-reader contact JSON, e.g. {"name":{"givenName":"Ada"}}); the Salesforce stand-in gets
     * it, then the card is posted to each webhook URL named at upload.
     */
    public void transcribe(String cardId, String contactJson) {
        Card card;
        synchronized (this) {
            card = cards.get(cardId);
            card.contact = JsonParser.parseString(contactJson).getAsJsonObject();
            card.status = "CALLBACK_MADE";
            // Under the lock, so a view call sees the state Salesforce leaves, never this one
            SalesforceRoutes.of(mServer).sendToSalesforce(card);
        }
        postToWebhooks(card);
    }

    /** Operator call: the card cannot be read; it is posted to its webhooks as it is. */
    public void markUnprocessable(String cardId) {
        Card card;
        synchronized (this) {
            card = cards.get(cardId);
            card.status = "CALLBACK_MADE_NOT_PROCESSABLE";
        }
        postToWebhooks(card);
    }

    /**
     * A webhook that cannot be reached or refuses the post is skipped, as the real service only
     * records such failures.
     */
    private void postToWebhooks(Card card) {
        String urls = card.params.get("webhookUrl");
        if (urls == null) {
            return;
        }
        byte[] json;
        synchronized (this) {
            json = card.toJson().toString().getBytes(StandardCharsets.UTF_8);
        }
        for (String url : urls.split(",")) {
            if (url.trim().isEmpty()) {
                continue;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url.trim()).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(json);
                out.close();
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                // the webhook is skipped
            }
        }
    }
}
