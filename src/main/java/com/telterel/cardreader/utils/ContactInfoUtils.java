/*
 * Writes edited field values into the entries of a contact model. For entries held in a list, it
 * removes the entry from its list when every edited field is empty. The string constants hold the
 * Twitter account domain and type labels for email, phone and IM entries.
 */
package com.telterel.cardreader.utils;

import android.text.TextUtils;

import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Account;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Address;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.BasicContactInfo;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.ContactInfo;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Name;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Organization;

import java.util.List;

public class ContactInfoUtils {

    public static final String ACCOUNT_TWITTER = "twitter.com";

    public static final String EMAIL_WORK = "Work";

    public static final String PHONE_WORK = "Work";
    public static final String PHONE_MOBILE = "Mobile";
    public static final String PHONE_MAIN = "Main";
    public static final String PHONE_HOME = "Home";
    public static final String PHONE_OTHER = "Other";
    public static final String PHONE_WORK_FAX = "Work Fax";
    public static final String PHONE_PAGER = "Pager";

    public static final String IM_SKYPE = "Skype";

    public static void setName(ContactInfo contactInfo, Name name, String firstName,
                               String middleName, String lastName) {
        // All three name parts are written as given, even empty or null ones; the name is never
        // removed.
        name.setGivenName(firstName);
        name.setMiddleName(middleName);
        name.setFamilyName(lastName);
    }

    public static void setOrganization(List<Organization> organizations, Organization organization,
                                       String organizationName, String title) {
        // The organization is dropped only when both name and title are empty. Otherwise both are
        // written, so an empty field overwrites its old value.
        if (TextUtils.isEmpty(organizationName) && TextUtils.isEmpty(title)) {
            // List.remove drops the first element equal to the given entry, so the entry must be
            // the list's own element or equal to it.
            organizations.remove(organization);
        } else {
            organization.setName(organizationName);
            organization.setTitle(title);
        }
    }

    public static void setBasicContactInfo(List<BasicContactInfo> collection, BasicContactInfo contactInfo, String value) {
        // Empty means null or zero length; a value of only spaces is kept and written.
        if (TextUtils.isEmpty(value)) {
            collection.remove(contactInfo);
        } else {
            contactInfo.setValue(value);
        }
    }

    public static void setAccountInfo(List<Account> accounts, Account account, String username) {
        if (TextUtils.isEmpty(username)) {
            accounts.remove(account);
        } else {
            account.setUsername(username);
        }
    }

    public static void setAddressInfo(List<Address> addresses, Address address,
                                      String streetAddress, String locality,
                                      String region, String postalCode, String country) {
        // The address is kept if any one of the five parts is set. For example, a country alone
        // keeps it, and the other four parts are written as empty or null.
        if (TextUtils.isEmpty(streetAddress) && TextUtils.isEmpty(locality)
                && TextUtils.isEmpty(region) && TextUtils.isEmpty(postalCode) && TextUtils.isEmpty(country)) {
            addresses.remove(address);
        } else {
            address.setStreetAddress(streetAddress);
            address.setLocality(locality);
            address.setRegion(region);
            address.setPostalCode(postalCode);
            address.setCountry(country);
        }
    }
}
