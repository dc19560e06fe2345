/*
 * Stand-in for the Salesforce Mobile SDK's OAuth2 (not served): the refresh-token grant against
 * the login host.
 */
package com.salesforce.androidsdk.auth;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;

public class OAuth2 {

    private static final String TOKEN_PATH = "/services/oauth2/token";

    /**
     * POSTs the refresh_token grant to {loginServer}/services/oauth2/token. A refused grant (any
     * status but 200) throws OAuthFailedException; a network failure throws IOException.
     */
    public static void refreshAuthToken(HttpAccess httpAccessor, URI loginServer, String clientId,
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
            if (status != HttpURLConnection.HTTP_OK) {
                throw new OAuthFailedException(status);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /** The login host refused the grant, answering with this HTTP status. */
    public static class OAuthFailedException extends Exception {

        private static final long serialVersionUID = 1L;

        public OAuthFailedException(int httpStatusCode) {
            super("The refresh token was refused: " + httpStatusCode);
        }
    }
}
