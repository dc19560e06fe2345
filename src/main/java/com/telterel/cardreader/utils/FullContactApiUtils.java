/*
 * Calls the account web service over HTTPS: reading account details and the premium flag, asking
 * for a password-reset email, and listing zaps. Every connection comes from getNewConnection,
 * which installs the one TlsSocketFactory built when the class loads, and JSON replies are turned
 * into objects with Gson.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.util.Log;

import com.telterel.api.libs.fullcontact4j.FullContactException;
import com.telterel.cardreader.api.AccountInfo;
import com.telterel.cardreader.data.Zap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class FullContactApiUtils {

    private static final String TAG = FullContactApiUtils.class.getSimpleName();

    private static final String URL_API = "https://api.telterel.com/";
    /**
     * The %s is filled with the URL-encoded email, so the address travels in the query string.
     */
    private static final String URL_FORGOT_PASSWORD = URL_API + "auth/doForgotPassword?email=%s";

    private static final String URL_IS_PREMIUM = URL_API + "v2/account.json";
    private static final String URL_ZAPS = "https://cardreader-app.telterel.com/v1/customWebhooks";

    private static final TlsSocketFactory tlsSocketFactory;

    static {
        // If the socket factory cannot be built, the class fails to initialize, and every method
        // here becomes unusable rather than falling back to the default factory.
        try {
            tlsSocketFactory = new TlsSocketFactory();
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both account calls share one request through getAccountResponse; this one only reads the
     * premium flag from the parsed reply.
     */
    public static boolean requestIsPremium(Context context, String accessToken) throws MalformedURLException, IOException {
        AccountInfo response = getAccountResponse(accessToken);
        return response.isPremium();
    }

    public static AccountInfo requestAccountInfo(String accessToken) throws IOException {
        return getAccountResponse(accessToken);
    }

    private static AccountInfo getAccountResponse(String accessToken) throws IOException {
        URL url = new URL(URL_IS_PREMIUM);

        URLConnection conn = getNewConnection(url);
        // No method is set, so the request is a GET carrying the access token in a header.
        conn.setRequestProperty("X-FullContact-AccessToken", accessToken);

        Gson gson = new GsonBuilder().create();
        AccountInfo accountInfo = gson.fromJson(new InputStreamReader(conn.getInputStream()), AccountInfo.class);

        return accountInfo;
    }

    public static void requestForgotPassword(String email) throws IOException, FullContactException {
        URL url = new URL(String.format(URL_FORGOT_PASSWORD, encode(email)));

        HttpsURLConnection conn = getNewConnection(url);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.connect();

        int responseCode = conn.getResponseCode();
        // Only exactly 200 counts as success; any other code, including other 2xx codes, throws
        // with the server's message.
        if (responseCode != 200) {
            throw new FullContactException("Response code is not 200: " + responseCode + ", msg:" + conn.getResponseMessage());
        }
    }

    public static HttpsURLConnection getNewConnection(URL url) throws IOException {
        // The cast assumes an https URL; any other scheme fails with ClassCastException.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(tlsSocketFactory);
        return conn;
    }

    public static List<Zap> requestZaps(String accessToken) throws IOException, FullContactException {
        URL url = new URL(URL_ZAPS);

        HttpURLConnection conn = getNewConnection(url);
        conn.addRequestProperty("X-FullContact-AccessToken", accessToken);
        conn.connect();

        // The anonymous TypeToken subclass keeps the generic List<Zap> type at runtime, so Gson
        // builds Zap elements instead of maps.
        Type listType = new TypeToken<List<Zap>>() {
        }.getType();
        InputStreamReader reader = new InputStreamReader(conn.getInputStream());
        List<Zap> zaps = new Gson().fromJson(reader, listType);
        reader.close();
        conn.disconnect();

        return zaps;
    }

    private static String encode(String string) {
        String result = null;
        try {
            // Form encoding turns spaces into '+' and escapes characters such as '@', so the email
            // fits inside the query.
            result = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error occured", e);
        }
        return result;
    }
}
