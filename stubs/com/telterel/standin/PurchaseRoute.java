/*
 * Stand-in for the purchase call of the account API (api.telterel.com/v2/account/purchases), where
 * the app reports a store purchase so the account gets what it paid for. The real service would
 * ask the store about the purchase token; the store stand-in has sold nothing, so the stand-in keeps
 * what it was sent and confirms no purchase.
 */
package com.telterel.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * POST /v2/account/purchases?accessToken= with a JSON body {type: "android", payload: {productId,
 * purchaseToken, ...}} records the purchase for the token's account and answers 200 with
 * {"premium": bool}, the account's premium state as the server already has it (StandInServer.premium):
 * no purchase makes an account premium.
 * 401 for an unknown token, 400 for a body without productId and purchaseToken.
 */
public class PurchaseRoute implements StandInServer.Route {

    public static final String HOST = "api.telterel.com";
    public static final String PREFIX = "/v2/account/purchases";

    private final StandInServer mServer;
    /** Each purchase sent: {email, productId, purchaseToken, payload JSON}. */
    private final List<String[]> mPurchases = new ArrayList<String[]>();

    public PurchaseRoute(StandInServer server) {
        mServer = server;
    }

    /** The purchase route of a running server, to read what it was sent. */
    public static PurchaseRoute of(StandInServer server) {
        return (PurchaseRoute) server.routeAt(HOST, PREFIX);
    }

    public synchronized List<String[]> getPurchases() {
        return new ArrayList<String[]>(mPurchases);
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        String email = mServer.userOf(request.params.get("accessToken"));
        if (!request.path.equals(PREFIX) || !request.method.equals("POST")) {
            request.json(404, "{\"status\":404,\"message\":\"Not found\"}");
            return;
        }
        if (email == null) {
            request.json(401, "{\"status\":401,\"message\":\"Invalid access token\"}");
            return;
        }
        JsonObject payload = null;
        try {
            JsonObject body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
            if (body.has("type") && "android".equals(body.get("type").getAsString())) {
                payload = body.getAsJsonObject("payload");
            }
        } catch (RuntimeException e) {
            payload = null;
        }
        String productId = text(payload, "productId");
        String token = text(payload, "purchaseToken");
        if (productId == null || token == null) {
            request.json(400, "{\"status\":400,\"message\":\"An android purchase with productId and purchaseToken is required\"}");
            return;
        }
        synchronized (this) {
            mPurchases.add(new String[]{email, productId, token, payload.toString()});
        }
        boolean premium;
        synchronized (mServer) {
            premium = mServer.premium.contains(email);
        }
        request.json(200, "{\"premium\":" + premium + "}");
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? null : value.getAsString();
    }
}
