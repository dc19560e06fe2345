package com.telterel.cardreader.utils;

import com.telterel.cardreader.CardReaderApplication;
import com.telterel.cardreader.data.Account;
import com.telterel.cardreader.data.Campaign;
import com.telterel.cardreader.data.Contact;
import com.telterel.cardreader.data.Field;
import com.telterel.cardreader.data.SObject;
import com.telterel.cardreader.data.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static client for the endpoints under FC_SF_API_BASE. Each call opens one connection, parses the
 * JSON body with Gson and returns the result.
 */
public class SfdcApiUtils {
    /**
     * setUserAgent and setCustomRequestProperties must be called before any request. sHeaders is
     * iterated without a null check, so an unset map throws NullPointerException.
     */
    private static String sUserAgent;
    private static HashMap<String, String> sHeaders;

    /**
     * Every request targets this base. The Salesforce domain is never part of the URL.
     */
    public static final String FC_SF_API_BASE = "https://api.vendor.example/sfdc-api/";

    private static final String SFDC_SERVICE_USER =
            FC_SF_API_BASE + "user";
    private static final String SFDC_SERVICE_SOBJECTS =
            FC_SF_API_BASE + "sobjects";
    private static final String SFDC_SERVICE_LEAD_DESCRIBE =
            FC_SF_API_BASE + "sobjects/Lead";
    private static final String SFDC_SERVICE_CAMPAIGN =
            FC_SF_API_BASE + "campaigns";
    private static final String SFDC_SERVICE_ACCOUNT =
            FC_SF_API_BASE + "sobjects/Account/list";
    private static final String SFDC_SERVICE_CONTACT =
            FC_SF_API_BASE + "sobjects/Contact";

    /**
     * The map is kept by reference, so later changes to it affect every subsequent request.
     */
    public static void setCustomRequestProperties(HashMap<String, String> properties) {
        sHeaders = properties;
    }

    /**
     * Returns salesorce user
     * @param sfDomain salesforce domain
     * @param authorizationToken auth token of salesforce
     * @throws java.io.IOException if IO exception happend during request
     * @return salesforce user
     */
    public static User getUser(String sfDomain, String authorizationToken) throws IOException {
        HttpURLConnection connection = getSfdcConnection(SFDC_SERVICE_USER, sfDomain, authorizationToken);

        Type type = new TypeToken<User>(){}.getType();
        // getInputStream throws IOException on an HTTP error status, so a failed call never
        // reaches Gson.
        User user = new Gson().fromJson(new InputStreamReader(connection.getInputStream()), type);
        connection.disconnect();

        return user;
    }

    /**
     * Returns all salesforce SObjects
     * @param sfDomain salesforce domain
     * @param authorizationToken auth token of salesforce
     * @throws java.io.IOException if IO exception happend during request
     * @return list of SObjects
     */
    public static List<SObject> getObjects(String sfDomain, String authorizationToken) throws IOException {
        HttpURLConnection connection = getSfdcConnection(SFDC_SERVICE_SOBJECTS, sfDomain, authorizationToken);

        Type type = new TypeToken<List<SObject>>(){}.getType();
        List<SObject> objects = new Gson().fromJson(new InputStreamReader(connection.getInputStream()), type);
        connection.disconnect();

        return objects;
    }

    /**
     * Returns all salesforce Lead fields
     * @param sfDomain salesforce domain
     * @param authorizationToken auth token of salesforce
     * @throws java.io.IOException if IO exception happend during request
     * @return list of Lead fields
     */
    public static List<Field> getLeads(String sfDomain, String authorizationToken) throws IOException {
        // The Lead describe response is parsed as a plain array of fields, not a wrapped object.
        HttpURLConnection connection = getSfdcConnection(SFDC_SERVICE_LEAD_DESCRIBE, sfDomain, authorizationToken);

        List<Field> fields = SalesforceUtils.parseFields(connection.getInputStream());
        connection.disconnect();

        return fields;
    }

    /**
     * Returns all salesforce campaigns
     * @param sfDomain salesforce domain
     * @param authorizationToken auth token of salesforce
     * @throws java.io.IOException if IO exception happend during request
     * @return list of Campaign
     */
    public static List<Campaign> getCampaigns(String sfDomain, String authorizationToken) throws IOException {
        HttpURLConnection connection = getSfdcConnection(SFDC_SERVICE_CAMPAIGN, sfDomain, authorizationToken);

        List<Campaign> campaigns = SalesforceUtils.parseCampaigns(connection.getInputStream());
        connection.disconnect();

        return campaigns;
    }

    /**
     * Returns all salesorce accounts
     * @param sfDomain salesforce domain
     * @param authorizationToken auth token of salesforce
     * @throws java.io.IOException if IO exception happend during request
     * @return list of Account
     */
    public static List<Account> getAccounts(String sfDomain, String authorizationToken) throws IOException {
        // The account response is unwrapped from its "records" property by parseAccounts.
        HttpURLConnection connection = getSfdcConnection(SFDC_SERVICE_ACCOUNT, sfDomain, authorizationToken);

        List<Account> accounts = SalesforceUtils.parseAccounts(connection.getInputStream());
        connection.disconnect();

        return accounts;
    }

    /**
     * Returns all salesorce contacts
     * @param sfDomain salesforce domain
     * @param authorizationToken auth token of salesforce
     * @throws java.io.IOException if IO exception happend during request
     * @return list of Contact
     */
    public static List<Contact> getContacts(String sfDomain, String authorizationToken) throws IOException {
        HttpURLConnection connection = getSfdcConnection(SFDC_SERVICE_CONTACT, sfDomain, authorizationToken);

        List<Contact> contacts = SalesforceUtils.parseContacts(connection.getInputStream());
        connection.disconnect();

        return contacts;
    }

    /**
     * Returns opened conection of api call
     * @param httpurl url of rest service call
     * @param sfDomain salesforce domain
     * @param authorizationToken auth token of salesforce
     * @throws java.io.IOException if IO exception happend during request
     * @return HttpURLConnection with needed header elements
     */
    protected static HttpURLConnection getSfdcConnection(String httpurl, String sfDomain, String authorizationToken)
            throws IOException {
        URL url = new URL(httpurl);
        HttpURLConnection connection = FullContactApiUtils.getNewConnection(url);

        // Whatever token the caller passes is sent as a bearer credential.
        connection.addRequestProperty("Authorization", "Bearer " + authorizationToken);
        connection.addRequestProperty("Accept", "application/json");
        connection.addRequestProperty("Content-Type", "application/json");
       connection.addRequestProperty("User-Agent", sUserAgent);

        // The domain is not set on this connection here; it is handed to CardReaderApplication
        // before connect.
        CardReaderApplication.setSalesforceDomainHeader(sfDomain);

        // Custom headers go after the defaults. addRequestProperty appends rather than replaces,
        // so a repeated key sends both values.
        for (Map.Entry<String, String> header : sHeaders.entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }

        // The response body is not read here; the caller reads it through getInputStream.
        connection.connect();
        return connection;
    }

    public static void setUserAgent(String userAgent) {
        sUserAgent = userAgent;
    }
}
