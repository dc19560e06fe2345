/*
 * Stand-in for the Salesforce Mobile SDK's OAuth2 (not served): the refresh-token grant against
 * the login host.
 */
package com.salesforce.androidsdk.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;

public class OAuth2 {

    private static final String TOKEN_PATH = "/services/oauth2/token";

    /**
     * POSTs the refresh_token grant to {loginServer}/services/oauth2/token and returns the new
     * access token. A refused grant (any status but 200) throws OAuthFailedException; a network
     * failure throws IOException.
     */
    public static String refreshAuthToken(HttpAccess httpAccessor, URI loginServer, String clientId,
                                          String refreshToken) throws OAuthFailedException, IOException {
        String body = "grant_type=refresh_token&client_id=" + encode(clientId)
                + "&refresh_token=" + encode(refreshToken) + "&format=json";
        String base = loginServer.toString().replaceAll("/+$", "");
        HttpURLConnection connection = httpAccessor.open(URI.create(base + TOKEN_PATH).toURL());
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status == HttpURLConnection.HTTP_OK
                    ? connection.getInputStream() : connection.getErrorStream();
            JsonObject json = parse(in);
            if (status != HttpURLConnection.HTTP_OK) {
                throw new OAuthFailedException(string(json, "error"), string(json, "error_description"), status);
            }
            return string(json, "access_token");
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static JsonObject parse(InputStream in) throws IOException {
        if (in == null) {
            return new JsonObject();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, read);
        }
        in.close();
        try {
            JsonElement element = JsonParser.parseString(bytes.toString("UTF-8"));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The login host refused the grant: its error code, description and HTTP status. */
    public static class OAuthFailedException extends Exception {

        private static final long serialVersionUID = 1L;

        public final String error;
        public final int httpStatusCode;

        public OAuthFailedException(String error, String description, int httpStatusCode) {
            super(error + ": " + description);
            this.error = error;
            this.httpStatusCode = httpStatusCode;
        }
    }
}
