/*
 * Holds the type filter, sorting helpers and Gson parsers used for Salesforce data, plus the rules
 * that decide which server fields the app lets users edit. isUserEditable applies its checks in a
 * fixed order: read-only, explicit allows, coordinate exclusions, then the custom-field checks.
 * Every parser reads the whole stream with a fresh Gson instance. Only the accounts parser unwraps
 * a "records" member; the others expect a top-level JSON array.
 */
package com.telterel.cardreader.utils;

import com.telterel.cardreader.data.Account;
import com.telterel.cardreader.data.Campaign;
import com.telterel.cardreader.data.Contact;
import com.telterel.cardreader.data.Field;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SalesforceUtils {
    public static final String BOOLEAN = "boolean";
    public static final String STRING = "string";
    public static final String CURRENCY = "currency";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String URL = "url";
    public static final String TEXT_AREA = "textarea";
    public static final String INT = "int";
    public static final String DOUBLE = "double";
    public static final String DATE = "date";
    public static final String DATE_TIME = "datetime";
    public static final String PERCENT = "percent";
    public static final String PICKLIST = "picklist";

    /**
     * Picklist is left out here because isUserEditable accepts picklists earlier, whether or not
     * they are custom.
     */
    private static final List<String> filter = Arrays.asList(BOOLEAN, STRING, CURRENCY, PHONE, EMAIL, URL, TEXT_AREA, INT,
            DOUBLE, DATE, DATE_TIME, PERCENT);

    /**
     * String.compareTo is case-sensitive, so upper-case labels sort before lower-case ones, e.g.
     * "Zip" before "city".
     */
    private static final Comparator<Field> FIELD_ALPHABETICAL_COMPARATOR = new Comparator<Field>() {
        @Override
        public int compare(Field lhs, Field rhs) {
            return lhs.getLabel().compareTo(rhs.getLabel());
        }
    };

    private static final Comparator<Account> ACCOUNT_ALPHABETICAL_COMPARATOR = new Comparator<Account>() {
        @Override
        public int compare(Account lhs, Account rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    };

    private static final Comparator<Campaign> CAMPAIGN_ALPHABETICAL_COMPARATOR = new Comparator<Campaign>() {
        @Override
        public int compare(Campaign lhs, Campaign rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    };

    public static List<Field> parseFields(InputStream in) {
        Type type = new TypeToken<List<Field>>(){}.getType();
        return new Gson().fromJson(new InputStreamReader(in), type);
    }

    /**
     * The isLead flag switches between the extra standard fields allowed for Leads and for other
     * objects. The first branch that matches decides the result.
     */
    public static boolean isUserEditable(Field field, boolean isLead) {
        String fieldName = field.getName();

        // Read-only wins over every other rule, even for picklists and Description.
        if (field.isReadonly()) {
            return false;
        } else if (PICKLIST.equals(field.getType()) || "Description".equals(fieldName)) {
            return true;
        } else if ((isLead && ("NumberOfEmployees".equals(fieldName) || "AnnualRevenue".equals(fieldName))) ||
                (!isLead && ("AssistantPhone".equals(fieldName) || "AssistantName".equals(fieldName) ||
                        "Department".equals(fieldName) || "BirthDate".equals(fieldName)))) {
            return true;
        } else if ((fieldName.contains("Latitude") || fieldName.contains("Longitude")) && DOUBLE.equals(field.getType())) {
            // Double-typed coordinate parts, e.g. "Latitude", are excluded even when custom and of
            // a supported type.
            return false;
        }

        // filter out custom fields carrying a namespace prefix
        if (field.isCustom() && fieldName.length() > 2 &&
                fieldName.substring(0, fieldName.length() - 3).contains("__")) {
            // The last three characters are cut off before looking for "__". "ns__Score__c" keeps
            // "ns__Score" and is rejected, while "Score__c" keeps "Score" and continues.
            return false;
        }

        // only custom fields of a supported type are editable
        if (filter.contains(field.getType()) && field.isCustom()) {
            // Any field that reaches this point and is not custom is rejected, whatever its type.
            return true;
        }

        return false;
    }

    public static void sortAlphabetically(List<? extends Field> fields) {
        Collections.sort(fields, FIELD_ALPHABETICAL_COMPARATOR);
    }

    public static void sortAccountsAlphabetically(List<Account> accounts) {
        Collections.sort(accounts, ACCOUNT_ALPHABETICAL_COMPARATOR);
    }

    public static void sortCampaignsAlphabetically(List<Campaign> campaigns) {
        Collections.sort(campaigns, CAMPAIGN_ALPHABETICAL_COMPARATOR);
    }

    public static List<Campaign> parseCampaigns(InputStream in) {
        Type type = new TypeToken<List<Campaign>>(){}.getType();
        return new Gson().fromJson(new InputStreamReader(in), type);
    }

    /**
     * Accounts come wrapped in an object, so only its "records" element is mapped to the list.
     */
    public static List<Account> parseAccounts(InputStream in) {
        Type type = new TypeToken<List<Account>>(){}.getType();
        JsonParser jsonParser = new JsonParser();
        JsonObject response = (JsonObject) jsonParser.parse(new InputStreamReader(in));
        return new Gson().fromJson(response.get("records"), type);
    }

    public static List<Contact> parseContacts(InputStream in) {
        Type type = new TypeToken<List<Contact>>(){}.getType();
        return new Gson().fromJson(new InputStreamReader(in), type);
    }

}
