/*
 * Stand-in for the tag calls of the account API (api.telterel.com/v2/tags): keeps each account's
 * tags in memory and answers list, create, rename and delete as the app's tag requests read them.
 */
package com.telterel.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * GET /v2/tags lists the account's tags, POST creates one (form tagName) and lists it first,
 * PUT /v2/tags/{id} renames one, DELETE /v2/tags/{id} removes one. The account is found from the
 * accessToken parameter or the X-FullContact-AccessToken header. An unknown id answers 404, a
 * missing or taken name 400 or 409.
 */
public class TagsRoute implements StandInServer.Route {

    public static final String HOST = "api.telterel.com";
    public static final String PREFIX = "/v2/tags";

    private final StandInServer mServer;
    /** Each account's tags by email: id to name, in creation order. */
    private final Map<String, Map<String, String>> mTags = new LinkedHashMap<String, Map<String, String>>();

    public TagsRoute(StandInServer server) {
        mServer = server;
    }

    @Override
    public synchronized void handle(StandInServer.Request request) throws IOException {
        String token = request.params.get("accessToken");
        if (token == null) {
            token = request.header("X-FullContact-AccessToken");
        }
        String email = mServer.userOf(token);
        if (email == null) {
            error(request, 401, "Invalid access token");
            return;
        }
        Map<String, String> tags = mTags.get(email);
        if (tags == null) {
            tags = new LinkedHashMap<String, String>();
            mTags.put(email, tags);
        }
        String rest = request.path.substring(PREFIX.length());
        String name = request.params.get("tagName");
        if (rest.isEmpty() || rest.equals("/")) {
            if (request.method.equals("GET")) {
                reply(request, tags, null);
            } else if (request.method.equals("POST")) {
                if (name == null || name.trim().isEmpty()) {
                    error(request, 400, "tagName is required");
                } else if (tags.containsValue(name)) {
                    error(request, 409, "A tag with this name exists");
                } else {
                    String id = UUID.randomUUID().toString();
                    tags.put(id, name);
                    reply(request, tags, id);
                }
            } else {
                error(request, 405, "Method not allowed");
            }
            return;
        }
        String id = rest.substring(1);
        if (rest.charAt(0) != '/' || !tags.containsKey(id)) {
            error(request, 404, "No such tag");
        } else if (request.method.equals("PUT")) {
            if (name == null || name.trim().isEmpty()) {
                error(request, 400, "tagName is required");
            } else if (tags.containsValue(name) && !name.equals(tags.get(id))) {
                error(request, 409, "A tag with this name exists");
            } else {
                tags.put(id, name);
                Map<String, String> updated = new LinkedHashMap<String, String>();
                updated.put(id, name);
                reply(request, updated, null);
            }
        } else if (request.method.equals("DELETE")) {
            tags.remove(id);
            JsonObject status = new JsonObject();
            status.addProperty("status", 200);
            request.json(200, status.toString());
        } else {
            error(request, 405, "Method not allowed");
        }
    }

    /** Answers {"tags":[...]}, the tag first named first. */
    private static void reply(StandInServer.Request request, Map<String, String> tags, String first)
            throws IOException {
        JsonArray list = new JsonArray();
        if (first != null) {
            list.add(tag(first, tags.get(first)));
        }
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (!entry.getKey().equals(first)) {
                list.add(tag(entry.getKey(), entry.getValue()));
            }
        }
        JsonObject body = new JsonObject();
        body.add("tags", list);
        request.json(200, body.toString());
    }

    private static JsonObject tag(String id, String name) {
        JsonObject tag = new JsonObject();
        tag.addProperty("id", id);
        tag.addProperty("name", name);
        return tag;
    }

    private static void error(StandInServer.Request request, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        body.addProperty("message", message);
        request.json(status, body.toString());
    }
}
