/*
 * Stand-in for the card-reader app service's own webhook
 * (cardreader-app.telterel.com/v1/cardReaderWebhook): the card-reader API posts each transcribed
 * card here, and the app's resubmit posts a card again with its edited contact, fields and tags.
 * It checks each post against the cards the stand-in card-reader API keeps and keeps what it was
 * sent.
 */
package com.telterel.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * POST /v1/cardReaderWebhook with a card JSON body ({id, status, contact, params, ...}), gzip
 * compressed when Content-Encoding says so. A card the card-reader API does not know is refused
 * with a JSON array [{"message": reason}]. A post with an X-FullContact-AccessToken header is the
 * app's resubmit: it is refused the same way for a card of another account, one without a contact
 * object, or when passing it on again fails. Otherwise the answer is {"status":"ok"}.
 */
public class CardReaderWebhook implements StandInServer.Route {

    public static final String HOST = "cardreader-app.telterel.com";
    public static final String PREFIX = "/v1/cardReaderWebhook";

    private static CardReaderWebhook sInstance;

    private final StandInServer mServer;
    /** The cards posted and accepted, as received, in order. */
    public final List<JsonObject> received = new CopyOnWriteArrayList<JsonObject>();

    public CardReaderWebhook(StandInServer server) {
        mServer = server;
        sInstance = this;
    }

    /** The webhook of the running stand-in server. */
    public static CardReaderWebhook instance() {
        return sInstance;
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if (!request.method.equals("POST")) {
            refuse(request, 405, "Method not allowed");
            return;
        }
        JsonObject card;
        try {
            byte[] body = request.body;
            if ("gzip".equalsIgnoreCase(request.header("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            card = JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            refuse(request, 400, "The body is not a card: " + e.getMessage());
            return;
        }
        String id = card.has("id") && card.get("id").isJsonPrimitive() ? card.get("id").getAsString() : null;
        CardReaderApi api = CardReaderApi.instance();
        CardReaderApi.Card known = null;
        if (id != null) {
            synchronized (api) {
                known = api.cards.get(id);
            }
        }
        String token = request.header("X-FullContact-AccessToken");
        JsonElement contact = card.get("contact");
        if (known == null) {
            refuse(request, 404, "Unknown card " + id);
        } else if (token != null && !known.email.equals(mServer.userOf(token))) {
            refuse(request, 403, "The card belongs to another account");
        } else if (token != null && (contact == null || !contact.isJsonObject())) {
            refuse(request, 400, "The card has no contact");
        } else {
            received.add(card);
            String failure = token == null ? null : resubmit(api, known, card);
            if (failure == null) {
                request.json(200, "{\"status\":\"ok\"}");
            } else {
                request.json(400, failure);
            }
        }
    }

    /**
     * The app resubmits a card with its edited contact, fields (params.sf) and tags: the stored
     * card takes them and, read again, is handed to the Salesforce stand-in as a new transcription
     * is. Returns null unless Salesforce refuses it, else its error list to answer.
     */
    private String resubmit(CardReaderApi api, CardReaderApi.Card known, JsonObject card) {
        synchronized (api) {
            known.contact = card.getAsJsonObject("contact");
            JsonElement params = card.get("params");
            if (params != null && params.isJsonObject()) {
                known.params.clear();
                for (Map.Entry<String, JsonElement> param : params.getAsJsonObject().entrySet()) {
                    if (param.getValue().isJsonPrimitive()) {
                        known.params.put(param.getKey(), param.getValue().getAsString());
                    }
                }
            }
            known.status = "CALLBACK_MADE";
            known.clientServerResponseCode = null;
            known.clientServerResponseBody = null;
        }
        SalesforceRoutes.of(mServer).sendToSalesforce(known);
        String code = known.clientServerResponseCode;
        return code != null && Integer.parseInt(code) >= 400 ? known.clientServerResponseBody : null;
    }

    private static void refuse(StandInServer.Request request, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        request.json(status, errors.toString());
    }
}
