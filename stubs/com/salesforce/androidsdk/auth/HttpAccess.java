/*
 * Stand-in for the Salesforce Mobile SDK's HttpAccess (not served): the connection factory the
 * OAuth calls go through.
 */
package com.salesforce.androidsdk.auth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpAccess {

    public static final HttpAccess DEFAULT = new HttpAccess();

    /** A new connection to url, with the timeouts of an interactive call. */
    public HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }
}
