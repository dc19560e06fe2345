/*
 * Stand-in for the zaps call of the card-reader app service
 * (cardreader-app.telterel.com/v1/customWebhooks): keeps each account's Zapier zaps in memory.
 * Zaps are made on Zapier's side, so here an operator call adds them.
 */
package com.telterel.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /v1/customWebhooks with the X-FullContact-AccessToken header answers the account's zaps as a
 * JSON array of {id, name, url}.
 */
public class ZapsRoute implements StandInServer.Route {

    public static final String HOST = "cardreader-app.telterel.com";
    public static final String PREFIX = "/v1/customWebhooks";

    private final StandInServer mServer;
    /** Each account's zaps by email. */
    private final Map<String, List<JsonObject>> mZaps = new LinkedHashMap<String, List<JsonObject>>();
    private int mNextId = 1;

    public ZapsRoute(StandInServer server) {
        mServer = server;
    }

    /** The zaps route of a running server, for the operator calls. */
    public static ZapsRoute of(StandInServer server) {
        return (ZapsRoute) server.routeAt(HOST, PREFIX);
    }

    /** Operator call: adds a zap to the account, as if made on Zapier. Returns its id. */
    public synchronized int addZap(String email, String name, String url) {
        JsonObject zap = new JsonObject();
        zap.addProperty("id", mNextId);
        zap.addProperty("name", name);
        zap.addProperty("url", url);
        List<JsonObject> zaps = mZaps.get(email);
        if (zaps == null) {
            zaps = new ArrayList<JsonObject>();
            mZaps.put(email, zaps);
        }
        zaps.add(zap);
        return mNextId++;
    }

    @Override
    public synchronized void handle(StandInServer.Request request) throws IOException {
        String email = mServer.userOf(request.header("X-FullContact-AccessToken"));
        if (!request.path.equals(PREFIX) && !request.path.equals(PREFIX + "/")) {
            request.json(404, "{\"status\":404,\"message\":\"Not found\"}");
        } else if (!request.method.equals("GET")) {
            request.json(405, "{\"status\":405,\"message\":\"Method not allowed\"}");
        } else if (email == null) {
            request.json(401, "{\"status\":401,\"message\":\"Invalid access token\"}");
        } else {
            JsonArray list = new JsonArray();
            if (mZaps.containsKey(email)) {
                for (JsonObject zap : mZaps.get(email)) {
                    list.add(zap);
                }
            }
            request.json(200, list.toString());
        }
    }
}
