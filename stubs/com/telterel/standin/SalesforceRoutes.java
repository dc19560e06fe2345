/*
 * Stand-in for Salesforce and the vendor's Salesforce proxy: the login hosts (login.salesforce.com,
 * test.salesforce.com: OAuth authorize, token refresh, identity) and the proxy the app reads its
 * org's metadata through (api.vendor.example/sfdc-api/). It keeps the orgs an operator call made,
 * with their users, objects, Lead and Contact fields, campaigns and accounts, issues and checks
 * the tokens, and creates the lead or contact of a transcribed card that was sent to Salesforce.
 */
package com.telterel.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Login hosts: GET /services/oauth2/authorize shows a login form, which POSTs username and
 * password back; the user-agent flow then redirects (302) to redirect_uri with access_token,
 * refresh_token and id in the fragment. POST /services/oauth2/token with a refresh_token grant
 * answers 200 {access_token} or 400 {"error":"invalid_grant"} for a revoked or unknown refresh
 * token. GET /id/{org}/{user} with the access token answers the user's username. GET / answers
 * 200 (the custom-domain check).
 * <p>
 * Proxy: GET user, sobjects, sobjects/Lead, campaigns, sobjects/Contact and sobjects/Account/list,
 * with "Authorization: Bearer {refresh token}" and the Salesforce domain header (the org's login
 * host for user, its instance host for the rest); 401 for an unknown token, 400 for another domain.
 * Errors are lists of {"message"}, as the app reads Salesforce's.
 */
public class SalesforceRoutes implements StandInServer.Route {

    public static final String[] LOGIN_HOSTS = {"login.salesforce.com", "test.salesforce.com"};
    public static final String PROXY_HOST = "api.vendor.example";
    public static final String PROXY_PREFIX = "/sfdc-api/";
    public static final String DOMAIN_HEADER = "X-Salesforce-Domain";
    /** The status of a card read but refused by Salesforce. */
    private static final String NOT_SENT = "CALLBACK_MADE_SOURCE_UNPROCESSABLE";

    /** One Salesforce org with its single user. Lists may be changed by operator calls. */
    public static class Org {
        public final String id;
        public final String userId;
        /** The login host its user signs in at. */
        public final String loginHost;
        public final String instanceHost;
        public final String username;
        public final String password;
        public final String email;
        public final String givenName;
        public final String familyName;
        /** Names of the objects the user can reach (the sobjects answer). */
        public final List<String> objects = new ArrayList<String>(
                Arrays.asList("Account", "Campaign", "Contact", "Lead", "Opportunity"));
        /** Field descriptions as the proxy sends them: name, label, type, readonly, custom, required, ... */
        public final List<JsonObject> leadFields = new ArrayList<JsonObject>();
        public final List<JsonObject> contactFields = new ArrayList<JsonObject>();
        public final List<JsonObject> campaigns = new ArrayList<JsonObject>();
        public final List<JsonObject> accounts = new ArrayList<JsonObject>();
        /** Records created from transcribed cards: field name to value, Id included. */
        public final List<Map<String, String>> leads = new ArrayList<Map<String, String>>();
        public final List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();

        Org(String id, String userId, String loginHost, String instanceHost, String username, String password,
            String email, String givenName, String familyName) {
            this.id = id;
            this.userId = userId;
            this.loginHost = loginHost;
            this.instanceHost = instanceHost;
            this.username = username;
            this.password = password;
            this.email = email;
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String instanceUrl() {
            return "https://" + instanceHost;
        }

        public String identityUrl() {
            return "https://" + loginHost + "/id/" + id + "/" + userId;
        }

        /** Operator call: adds a campaign; returns its id. */
        public synchronized String addCampaign(String name, String type, String status) {
            JsonObject campaign = new JsonObject();
            String campaignId = recordId("701", campaigns.size() + 1);
            campaign.addProperty("id", campaignId);
            campaign.addProperty("name", name);
            campaign.addProperty("type", type);
            campaign.addProperty("status", status);
            campaign.addProperty("active", true);
            campaign.addProperty("deleted", false);
            campaign.addProperty("description", "");
            campaigns.add(campaign);
            return campaignId;
        }

        /** Operator call: adds an account; returns its id. */
        public synchronized String addAccount(String name) {
            JsonObject account = new JsonObject();
            String accountId = recordId("001", accounts.size() + 1);
            account.addProperty("id", accountId);
            account.addProperty("name", name);
            accounts.add(account);
            return accountId;
        }
    }

    /** What a refresh token grants: the org, the connected app and whether it still holds. */
    private static class Grant {
        final Org org;
        final String clientId;
        boolean revoked;

        Grant(Org org, String clientId) {
            this.org = org;
            this.clientId = clientId;
        }
    }

    private final StandInServer mServer;
    private final List<Org> mOrgs = new ArrayList<Org>();
    private final Map<String, Grant> mRefreshTokens = new LinkedHashMap<String, Grant>();
    private final Map<String, Org> mAccessTokens = new LinkedHashMap<String, Org>();

    private SalesforceRoutes(StandInServer server) {
        mServer = server;
    }

    /** Registers the login hosts and the proxy. */
    public static void register(StandInServer server) {
        SalesforceRoutes routes = new SalesforceRoutes(server);
        for (String host : LOGIN_HOSTS) {
            server.route(host, "/", routes);
        }
        server.route(PROXY_HOST, PROXY_PREFIX, routes);
    }

    /** The Salesforce stand-in of a running server, for the operator calls. */
    public static SalesforceRoutes of(StandInServer server) {
        return (SalesforceRoutes) server.routeAt(PROXY_HOST, PROXY_PREFIX);
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if (request.host.equals(PROXY_HOST)) {
            handleProxy(request);
        } else {
            handleLogin(request);
        }
    }

    /**
     * Operator call: a new org whose user signs in at loginHost, with the objects Account,
     * Campaign, Contact, Lead and Opportunity and the Lead and Contact fields of a new org.
     */
    public synchronized Org addOrg(String loginHost, String username, String password, String email,
                                   String givenName, String familyName) {
        int n = mOrgs.size() + 1;
        Org org = new Org(recordId("00D", n), recordId("005", n), loginHost,
                "org" + n + ".my.salesforce.com", username, password, email, givenName, familyName);
        org.leadFields.add(field("Id", "Lead ID", "id", true, false, false));
        org.leadFields.add(field("FirstName", "First Name", "string", false, false, false));
        org.leadFields.add(field("LastName", "Last Name", "string", false, false, true));
        org.leadFields.add(field("Company", "Company", "string", false, false, true));
        org.leadFields.add(field("Title", "Title", "string", false, false, false));
        org.leadFields.add(field("Email", "Email", "email", false, false, false));
        org.leadFields.add(field("Phone", "Phone", "phone", false, false, false));
        org.leadFields.add(field("Description", "Description", "textarea", false, false, false));
        org.leadFields.add(field("NumberOfEmployees", "Employees", "int", false, false, false));
        org.leadFields.add(field("AnnualRevenue", "Annual Revenue", "currency", false, false, false));
        org.leadFields.add(picklist(field("LeadSource", "Lead Source", "picklist", false, false, false),
                "Web", "Trade Show", "Partner Referral"));
        org.leadFields.add(field("Latitude", "Latitude", "double", false, false, false));
        org.leadFields.add(field("CreatedDate", "Created Date", "datetime", true, false, false));
        org.contactFields.add(field("Id", "Contact ID", "id", true, false, false));
        org.contactFields.add(field("FirstName", "First Name", "string", false, false, false));
        org.contactFields.add(field("LastName", "Last Name", "string", false, false, true));
        org.contactFields.add(field("Title", "Title", "string", false, false, false));
        org.contactFields.add(field("Email", "Email", "email", false, false, false));
        org.contactFields.add(field("Phone", "Business Phone", "phone", false, false, false));
        org.contactFields.add(field("Department", "Department", "string", false, false, false));
        org.contactFields.add(field("AssistantName", "Assistant's Name", "string", false, false, false));
        org.contactFields.add(field("Description", "Contact Description", "textarea", false, false, false));
        org.contactFields.add(picklist(field("LeadSource", "Lead Source", "picklist", false, false, false),
                "Web", "Trade Show", "Partner Referral"));
        mOrgs.add(org);
        return org;
    }

    /**
     * A field description as the proxy sends it; strings get length 255, numbers 18 digits
     * (currency with 2 decimals).
     */
    public static JsonObject field(String name, String label, String type, boolean readonly, boolean custom,
                                   boolean required) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("label", label);
        field.addProperty("type", type);
        field.addProperty("readonly", readonly);
        field.addProperty("custom", custom);
        field.addProperty("required", required);
        field.addProperty("length", type.equals("string") || type.equals("textarea") ? 255 : 0);
        field.addProperty("digits", type.equals("int") ? 9 : 0);
        field.addProperty("precision", type.equals("currency") || type.equals("double") ? 18 : 0);
        field.addProperty("scale", type.equals("currency") ? 2 : 0);
        return field;
    }

    /** Gives the field these picklist values, each its own label. */
    public static JsonObject picklist(JsonObject field, String... values) {
        JsonArray items = new JsonArray();
        for (String value : values) {
            JsonObject item = new JsonObject();
            item.addProperty("label", value);
            item.addProperty("value", value);
            items.add(item);
        }
        field.add("picklist", items);
        return field;
    }

    /**
     * Operator call: a refresh token for the org's user and this connected app, as a login would
     * give.
     */
    public synchronized String grant(Org org, String clientId) {
        String token = "5Aep" + UUID.randomUUID().toString().replace("-", "");
        mRefreshTokens.put(token, new Grant(org, clientId));
        return token;
    }

    /** Operator call: the user or an admin revoked the refresh token; refreshes now fail. */
    public synchronized void revoke(String refreshToken) {
        Grant grant = mRefreshTokens.get(refreshToken);
        if (grant != null) {
            // Only the refresh token is marked, so access tokens already made from it keep
            // answering at /id. In Salesforce, revoking a refresh token also revokes the access
            // tokens that came from it.
            grant.revoked = true;
        }
    }

    /** The org the live refresh token belongs to, or null. */
    public synchronized Org orgOfRefreshToken(String refreshToken) {
        Grant grant = refreshToken == null ? null : mRefreshTokens.get(refreshToken);
        return grant == null || grant.revoked ? null : grant.org;
    }

    private synchronized String newAccessToken(Org org) {
        String token = org.id + "!" + UUID.randomUUID().toString().replace("-", "");
        mAccessTokens.put(token, org);
        return token;
    }

    private synchronized Org orgOfAccessToken(String token) {
        return token == null ? null : mAccessTokens.get(token);
    }

    // ---- login hosts ----

    private void handleLogin(StandInServer.Request request) throws IOException {
        String path = request.path;
        if (path.equals("/services/oauth2/authorize")) {
            authorize(request);
        } else if (path.equals("/services/oauth2/token") && request.method.equals("POST")) {
            token(request);
        } else if (path.startsWith("/id/") && request.method.equals("GET")) {
            identity(request);
        } else if (path.equals("/") && request.method.equals("GET")) {
            request.reply(200, "text/html", "");
        } else {
            request.reply(404, "text/plain", "Not found: " + request.method + " " + path);
        }
    }

    private void authorize(StandInServer.Request request) throws IOException {
        String clientId = request.params.get("client_id");
        String redirectUri = request.params.get("redirect_uri");
        if (request.method.equals("GET")) {
            request.reply(200, "text/html", loginForm(request, null));
            return;
        }
        Org org = null;
        synchronized (this) {
            for (Org each : mOrgs) {
                if (each.loginHost.equals(request.host) && each.username.equals(request.params.get("username"))
                        && each.password.equals(request.params.get("password"))) {
                    org = each;
                }
            }
        }
        if (org == null) {
            request.reply(200, "text/html", loginForm(request, "Please check your username and password."));
            return;
        }
        String scope = request.params.get("scope");
        StringBuilder fragment = new StringBuilder();
        fragment.append("access_token=").append(encode(newAccessToken(org)));
        // Only the literal scope refresh_token earns a refresh token here. Salesforce also accepts
        // offline_access as a synonym for it.
        if (scope != null && Arrays.asList(scope.split(" ")).contains("refresh_token")) {
            fragment.append("&refresh_token=").append(encode(grant(org, clientId)));
        }
        // The fragment stops after id. Salesforce's user-agent flow also returns instance_url,
        // issued_at, signature, scope and token_type, so a client reading any of those finds
        // nothing here.
        fragment.append("&id=").append(encode(org.identityUrl()));
        // redirect_uri is used exactly as given, and client_id is never checked against a known
        // app or its callback URL. Salesforce refuses an unknown client_id and a redirect_uri that
        // does not match the connected app's callback URL.
        request.exchange.getResponseHeaders().set("Location", redirectUri + "#" + fragment);
        request.reply(302, "text/html", "");
    }

    /** The login page: a form posting username and password back with the authorize parameters. */
    private static String loginForm(StandInServer.Request request, String error) {
        StringBuilder html = new StringBuilder("<html><body><h1>Salesforce login</h1>");
        if (error != null) {
            html.append("<p class=\"error\">").append(error).append("</p>");
        }
        html.append("<form method=\"post\" action=\"/services/oauth2/authorize\">");
        for (String name : new String[]{"client_id", "redirect_uri", "scope"}) {
            String value = request.params.get(name);
            if (value != null) {
                html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                        .append(value.replace("&", "&amp;").replace("\"", "&quot;")).append("\">");
            }
        }
        html.append("<input name=\"username\"><input name=\"password\" type=\"password\">");
        html.append("<input type=\"submit\" value=\"Log In\"></form></body></html>");
        return html.toString();
    }

    private void token(StandInServer.Request request) throws IOException {
        Grant grant;
        synchronized (this) {
            grant = mRefreshTokens.get(request.params.get("refresh_token"));
        }
        // grant_type is never read, so any POST with a known, unrevoked refresh token and its
        // client_id gets an access token. Salesforce's token endpoint refuses a request without a
        // supported grant_type.
        if (grant == null || grant.revoked || !grant.clientId.equals(request.params.get("client_id"))) {
            request.json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"expired access/refresh token\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        // The answer holds only access_token. Salesforce's refresh answer also carries
        // instance_url, id, issued_at, signature and token_type.
        answer.addProperty("access_token", newAccessToken(grant.org));
        request.json(200, answer.toString());
    }

    private void identity(StandInServer.Request request) throws IOException {
        Org org = orgOfAccessToken(bearer(request));
        if (org == null) {
            request.json(403, "[{\"message\":\"Bad_OAuth_Token\"}]");
        } else {
            JsonObject identity = new JsonObject();
            // Only username is answered, and the org and user ids in the path are not compared
            // with the token's. Salesforce's identity service answers with the user's and org's
            // ids, email, display name and URLs as well.
            identity.addProperty("username", org.username);
            request.json(200, identity.toString());
        }
    }

    // ---- proxy ----

    private void handleProxy(StandInServer.Request request) throws IOException {
        String call = request.path.substring(PROXY_PREFIX.length());
        Org org = orgOfRefreshToken(bearer(request));
        String domain = request.header(DOMAIN_HEADER);
        if (org == null) {
            request.json(401, "[{\"message\":\"Session expired or invalid\"}]");
            return;
        }
        if (!(call.equals("user") ? org.loginHost : org.instanceHost).equals(domain)) {
            request.json(400, "[{\"message\":\"Unknown Salesforce domain " + domain + "\"}]");
            return;
        }
        JsonElement answer;
        synchronized (org) {
            if (call.equals("user")) {
                answer = user(org);
            } else if (call.equals("sobjects")) {
                JsonArray objects = new JsonArray();
                for (String name : org.objects) {
                    JsonObject object = new JsonObject();
                    object.addProperty("name", name);
                    objects.add(object);
                }
                answer = objects;
            } else if (call.equals("sobjects/Lead") && org.objects.contains("Lead")) {
                answer = array(org.leadFields);
            } else if (call.equals("sobjects/Contact") && org.objects.contains("Contact")) {
                answer = array(org.contactFields);
            } else if (call.equals("campaigns") && org.objects.contains("Campaign")) {
                answer = array(org.campaigns);
            } else if (call.equals("sobjects/Account/list") && org.objects.contains("Account")) {
                JsonObject list = new JsonObject();
                list.add("records", array(org.accounts));
                answer = list;
            } else {
                answer = null;
            }
        }
        if (answer == null) {
            request.json(404, "[{\"message\":\"The requested resource does not exist\"}]");
        } else {
            request.json(200, answer.toString());
        }
    }

    /**
     * The org's user, with an access token of the card-reader account of the same email (made
     * when the user has none yet): signing in with Salesforce signs in to the card reader too.
     */
    private JsonObject user(Org org) {
        synchronized (mServer) {
            if (!mServer.users.containsKey(org.email)) {
                mServer.users.put(org.email, new String[]{UUID.randomUUID().toString(), org.givenName,
                        org.familyName});
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("instanceUrl", org.instanceUrl());
        user.addProperty("email", org.email);
        user.addProperty("accessToken", mServer.newToken(org.email));
        return user;
    }

    // ---- transcribed cards ----

    /**
     * A transcribed card uploaded with sf params becomes a lead (recordType 0) or contact (1) in
     * the org its refresh token and sfDomain name: the transcribed name, company, title, email
     * and phone, then the fields the user filled in (sf). The answer is kept on the card as
     * clientServerResponseCode/Body: 201 {"id"}, or 400 [{"message"}]
     * as Salesforce reports a failed insert, and the card's status then tells it was read but not
     * added to Salesforce.
     */
    void sendToSalesforce(CardReaderApi.Card card) {
        String sf = card.params.get("sf");
        if (sf == null) {
            return;
        }
        Org org = orgOfRefreshToken(card.params.get("refreshToken"));
        if (org == null || !org.instanceHost.equals(card.params.get("sfDomain"))) {
            card.status = NOT_SENT;
            card.clientServerResponseCode = "401";
            card.clientServerResponseBody = "[{\"message\":\"Session expired or invalid\"}]";
            return;
        }
        boolean lead = "0".equals(card.params.get("recordType"));
        Map<String, String> record = new LinkedHashMap<String, String>();
        JsonObject contact = card.contact;
        JsonObject name = object(contact, "name");
        put(record, "FirstName", string(name, "givenName"));
        put(record, "LastName", string(name, "familyName"));
        JsonObject organization = first(contact, "organizations");
        if (lead) {
            put(record, "Company", string(organization, "name"));
        }
        put(record, "Title", string(organization, "title"));
        put(record, "Email", string(first(contact, "emails"), "value"));
        put(record, "Phone", string(first(contact, "phoneNumbers"), "value"));
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(sf).getAsJsonObject().entrySet()) {
            put(record, entry.getKey(), entry.getValue().getAsString());
        }

        synchronized (org) {
            List<String> missing = new ArrayList<String>();
            List<String> unknown = new ArrayList<String>();
            List<JsonObject> fields = lead ? org.leadFields : org.contactFields;
            for (JsonObject field : fields) {
                if (field.get("required").getAsBoolean() && !record.containsKey(field.get("name").getAsString())) {
                    missing.add(field.get("name").getAsString());
                }
            }
            // Only field names are checked. A value for a read-only field such as CreatedDate, or
            // one of the wrong type or length, is stored as given. Salesforce refuses writing a
            // field that is not createable and values that do not fit the field's type.
            for (String key : record.keySet()) {
                // The campaign (either record) and the account (contacts) are the app's own pickers
                if (!hasField(fields, key) && !"CampaignID".equals(key) && !(!lead && "AccountID".equals(key))) {
                    unknown.add(key);
                }
            }
            // Each error carries only a message. Salesforce's REST errors also give an errorCode,
            // such as REQUIRED_FIELD_MISSING or INVALID_FIELD, and for missing fields a fields
            // list. Here only the first problem found, in this order, is reported.
            String error = null;
            if (!(lead ? org.objects.contains("Lead") : org.objects.contains("Contact"))) {
                error = "[{\"message\":\"entity type cannot be inserted\"}]";
            } else if (!unknown.isEmpty()) {
                error = "[{\"message\":\"No such column '" + unknown.get(0) + "' on sobject of type "
                        + (lead ? "Lead" : "Contact") + "\"}]";
            } else if (!missing.isEmpty()) {
                error = "[{\"message\":\"Required fields are missing: " + missing + "\"}]";
            }
            if (error != null) {
                card.status = NOT_SENT;
                card.clientServerResponseCode = "400";
                card.clientServerResponseBody = error;
                return;
            }
            List<Map<String, String>> records = lead ? org.leads : org.contacts;
            String id = recordId(lead ? "00Q" : "003", records.size() + 1);
            record.put("Id", id);
            records.add(record);
            card.clientServerResponseCode = "201";
            // Success keeps only {"id"}. A Salesforce REST insert answers 201 with id, success
            // true and an empty errors list.
            card.clientServerResponseBody = "{\"id\":\"" + id + "\"}";
        }
    }

    /** A Salesforce id: the key prefix of its object type, then the number in 12 digits. */
    private static String recordId(String keyPrefix, int number) {
        return keyPrefix + String.format("%012d", number);
    }

    private static boolean hasField(List<JsonObject> fields, String name) {
        for (JsonObject field : fields) {
            if (field.get("name").getAsString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static void put(Map<String, String> record, String key, String value) {
        if (!isEmpty(value)) {
            record.put(key, value);
        }
    }

    private static JsonObject object(JsonObject json, String name) {
        JsonElement value = json == null ? null : json.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static JsonObject first(JsonObject json, String name) {
        JsonElement value = json == null ? null : json.get(name);
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() == 0) {
            return null;
        }
        JsonElement item = value.getAsJsonArray().get(0);
        return item.isJsonObject() ? item.getAsJsonObject() : null;
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json == null ? null : json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    private static String bearer(StandInServer.Request request) {
        String authorization = request.header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
