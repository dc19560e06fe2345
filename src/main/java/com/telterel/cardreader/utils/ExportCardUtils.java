/*
 * Exports a scanned card's contact details to the device address book in one of two ways.
 * exportSingleCard fills an ACTION_INSERT intent and opens the contacts editor for the user to
 * confirm, so its outcome comes back through the calling activity's onActivityResult under the
 * given request code. exportCard writes directly through a ContentProviderOperation batch: a
 * raw-contact insert at index 0, then data rows built by createBuilder that back-reference that
 * index, applied in one applyBatch call. Both paths use getPhoneTypeId and getEmailTypeId to turn
 * the card's type labels into ContactsContract type constants.
 */
package com.telterel.cardreader.utils;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Account;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Address;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.BasicContactInfo;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.ContactInfo;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Name;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Organization;
import com.telterel.cardreader.data.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless helpers: every member is static and nothing is kept between calls.
 */
public class ExportCardUtils {
    /**
     * Nothing is written here; the intent only pre-fills the editor, and the user can still change
     * or discard the contact. card must be non-null, and a card without contact info still opens
     * an empty editor bound to the given account.
     */
    public static void exportSingleCard(Activity context, Card card, String accountType, String accountName, int requestCode) throws Exception {
        Intent intent = new Intent(android.content.Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        // The target account goes in as plain extras beside the standard Insert keys, so the new
        // contact is created under accountType and accountName.
        intent.putExtra("account_type", accountType);
        intent.putExtra("account_name", accountName);

        ContactInfo contactInfo = card.getContactInfo();
        if (contactInfo != null) {

            Name name = contactInfo.getName();
            if (name != null) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, DataUtils.getNameString(name));
            }

            List<BasicContactInfo> phoneNumbers = contactInfo.getPhoneNumbers();
            if (phoneNumbers != null) {
                BasicContactInfo phoneInfo;

                // The insert intent has only primary, secondary and tertiary slots, so at most the
                // first three numbers are exported; with four numbers, indices 0 to 2 fill the
                // slots and index 3 is dropped. Each entry's type must be non-null, because
                // getPhoneTypeId calls equals on it.
                if (phoneNumbers.size() > 0) {
                    phoneInfo = phoneNumbers.get(0);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneInfo.getValue());
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ExportCardUtils.getPhoneTypeId(phoneInfo.getType()));
                }

                if (phoneNumbers.size() > 1) {
                    phoneInfo = phoneNumbers.get(1);
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phoneInfo.getValue());
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ExportCardUtils.getPhoneTypeId(phoneInfo.getType()));
                }

                if (phoneNumbers.size() > 2) {
                    phoneInfo = phoneNumbers.get(2);
                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, phoneInfo.getValue());
                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ExportCardUtils.getPhoneTypeId(phoneInfo.getType()));
                }
            }

            List<BasicContactInfo> emails = contactInfo.getEmails();
            if (emails != null) {
                BasicContactInfo emailInfo;

                // Same three-slot rule as the phones: only the first three emails reach the
                // editor, each typed by getEmailTypeId.
                if (emails.size() > 0) {
                    emailInfo = emails.get(0);
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emailInfo.getValue());
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ExportCardUtils.getEmailTypeId(emailInfo.getType()));
                }

                if (emails.size() > 1) {
                    emailInfo = emails.get(1);
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, emailInfo.getValue());
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ExportCardUtils.getEmailTypeId(emailInfo.getType()));
                }

                if (emails.size() > 2) {
                    emailInfo = emails.get(2);
                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, emailInfo.getValue());
                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, ExportCardUtils.getEmailTypeId(emailInfo.getType()));
                }
            }

            if (contactInfo.getOrganizations() != null) {
                String company = null;
                String title = null;

                List<Organization> organizations = contactInfo.getOrganizations();
                if (organizations != null) {
                    // The first organization flagged primary supplies both company and title; when
                    // none is primary, neither extra is set, even if the list has entries.
                    for (Organization organization : organizations) {
                        if (organization.getIsPrimary()) {
                            company = organization.getName();
                            title = organization.getTitle();
                            break;
                        }
                    }

                    // Title and company are checked separately, so a primary entry with only a
                    // name still sets COMPANY.
                    if (title != null) {
                        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title);
                    }

                    if (company != null) {
                        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
                    }
                }
            }

            List<Address> addresses = contactInfo.getAddresses();
            // Only the first address is used, flattened into one comma-separated line because the
            // intent takes postal data as a single string.
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                StringBuilder workAddress = new StringBuilder();

                // separator starts empty and becomes ", " after the first non-empty part, so
                // commas fall only between parts; for street S, empty locality, region R, postal
                // code P and empty country, the line is "S, R, P".
                String separator = "";
                if (!TextUtils.isEmpty(address.getStreetAddress())) {
                    workAddress.append(separator).append(address.getStreetAddress());
                    separator = ", ";
                }

                if (!TextUtils.isEmpty(address.getLocality())) {
                    workAddress.append(separator).append(address.getLocality());
                    separator = ", ";
                }

                if (!TextUtils.isEmpty(address.getRegion())) {
                    workAddress.append(separator).append(address.getRegion());
                    separator = ", ";
                }

                if (!TextUtils.isEmpty(address.getPostalCode())) {
                    workAddress.append(separator).append(address.getPostalCode());
                    separator = ", ";
                }

                if (!TextUtils.isEmpty(address.getCountry())) {
                    workAddress.append(separator).append(address.getCountry());
                }

                // If every part is empty, the POSTAL extra is an empty string rather than being
                // left out.
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL, workAddress.toString());
                // POSTAL_TYPE takes the address's own type value unconverted, unlike the phone and
                // email types.
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, address.getType());
            }

            // Notes come from the card itself rather than its contact info, and are only read when
            // contact info exists.
            if (!TextUtils.isEmpty(card.getNotes())) {
                intent.putExtra(ContactsContract.Intents.Insert.NOTES, card.getNotes());
            }
        }

        // Asks the contacts editor to close once the save completes, so control returns to the
        // calling activity instead of staying on the new contact.
        intent.putExtra("finishActivityOnSaveCompleted", true);

        // Returns as soon as the editor is launched; the outcome arrives later under requestCode.
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns false without touching the provider when the card has no contact info, and true once
     * applyBatch returns a result array; provider failures surface as exceptions from applyBatch,
     * not as false. Unlike exportSingleCard, every phone and email is written, with no three-entry
     * cap.
     */
    public static boolean exportCard(Context context, Card card, String accountType, String accountName) throws Exception {

        boolean result = false;
        ContactInfo contactInfo = card.getContactInfo();

        if (contactInfo != null) {
            // Order matters: the raw-contact insert must stay first in ops, because every data row
            // built by createBuilder takes its raw contact id from the result at index 0.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // Create new raw contact
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                            .build()
            );

            Name name = contactInfo.getName();
            if (name != null) {
                // The whole name goes in as one display-name string built by
                // DataUtils.getNameString.
                ops.add(createBuilder(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, DataUtils.getNameString(name))
                        .build()
                );
            }

            List<BasicContactInfo> phoneNumbers = contactInfo.getPhoneNumbers();
            if (phoneNumbers != null) {
                // One phone row per entry, with no cap; each type must be non-null for
                // getPhoneTypeId.
                for (BasicContactInfo phoneInfo : phoneNumbers)
                    ops.add(createBuilder(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneInfo.getValue())
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ExportCardUtils.getPhoneTypeId(phoneInfo.getType()))
                            .build()
                    );
            }

            List<BasicContactInfo> emails = contactInfo.getEmails();
            if (emails != null) {
                // One email row per entry; any label other than "Work" is stored as TYPE_OTHER.
                for (BasicContactInfo emailInfo : emails)
                    ops.add(createBuilder(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailInfo.getValue())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ExportCardUtils.getEmailTypeId(emailInfo.getType()))
                            .build()
                    );
            }

            List<Address> addresses = contactInfo.getAddresses();
            if (addresses != null && addresses.size() > 0) {
                // Only the first address is exported, here split into structured fields; empty
                // parts are simply not set, and the row is always typed TYPE_WORK whatever the
                // card's address type.
                Address address = addresses.get(0);

                ContentProviderOperation.Builder builder =
                        createBuilder(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

                if (!TextUtils.isEmpty(address.getStreetAddress())) {
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreetAddress());
                }

                if (!TextUtils.isEmpty(address.getLocality())) {
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.getLocality());
                }

                if (!TextUtils.isEmpty(address.getRegion())) {
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getRegion());
                }

                if (!TextUtils.isEmpty(address.getPostalCode())) {
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode());
                }

                if (!TextUtils.isEmpty(address.getCountry())) {
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
                }

                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);

                ops.add(builder.build());
            }

            List<Organization> organizations = contactInfo.getOrganizations();
            // A row is added whenever the list is non-null; if no entry is primary, company and
            // title stay null and the row carries only TYPE_WORK.
            if (organizations != null) {
                String company = null;
                String title = null;

                if (organizations != null) {
                    for (Organization organization : organizations) {
                        if (organization.getIsPrimary()) {
                            company = organization.getName();
                            title = organization.getTitle();
                            break;
                        }
                    }

                    ContentProviderOperation.Builder builder =
                            createBuilder(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

                    // TextUtils.isEmpty treats null and "" alike, so a missing title or company is
                    // left off the row instead of being stored empty.
                    if (!TextUtils.isEmpty(title)) {
                        builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title);
                    }

                    if (!TextUtils.isEmpty(company)) {
                        builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
                    }

                    builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);

                    ops.add(builder.build());
                }
            }

            List<BasicContactInfo> urls = contactInfo.getUrls();
            if (urls != null) {
                // Websites use TYPE_OTHER with the card's type string as the label, which keeps
                // labels that have no platform constant.
                for (BasicContactInfo url : urls) {
                    ops.add(createBuilder(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Website.URL, url.getValue())
                            .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_OTHER)
                            .withValue(ContactsContract.CommonDataKinds.Website.LABEL, url.getType())
                            .build()
                    );
                }
            }

            List<BasicContactInfo> ims = contactInfo.getIms();
            if (ims != null) {
                // IMs are stored with a custom type and custom protocol, the protocol name taken
                // from the entry's type.
                for (BasicContactInfo im : ims) {
                    ops.add(createBuilder(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA, im.getValue())
                            .withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, im.getType())
                            .build()
                    );
                }
            }

            List<Account> accounts = contactInfo.getAccounts();
            if (accounts != null) {
                // Accounts reuse the IM row layout: the username becomes the IM data and the
                // domain the custom protocol name.
                for (Account account : accounts) {
                    ops.add(createBuilder(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA, account.getUsername())
                            .withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, account.getDomain())
                            .build()
                    );
                }
            }

            if (!TextUtils.isEmpty(card.getNotes())) {
                ops.add(createBuilder(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Note.NOTE, card.getNotes())
                        .build()
                );
            }

            // All operations go to the contacts provider in one batch, which is what lets the
            // back-references to index 0 resolve.
            ContentProviderResult[] cpResult = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            if (cpResult != null)
                result = true;
        }

        return result;
    }

    /**
     * Starts a data-row insert tied to the raw contact created by operation 0 of the same batch;
     * in a batch whose first operation is not a raw-contact insert, the rows would point at the
     * wrong result.
     */
    private static ContentProviderOperation.Builder createBuilder(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Contacts.Data.MIMETYPE, mimeType);
    }

    /**
     * Matches exact, case-sensitive labels; anything else, such as "mobile" or "Fax", maps to
     * TYPE_OTHER. type must be non-null, since equals is called on it.
     */
    private static int getPhoneTypeId(String type) {
        int result = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;

        if (type.equals("Mobile"))
            result = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        else if (type.equals("Work"))
            result = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        else if (type.equals("Work Fax"))
            result = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        else if (type.equals("Pager"))
            result = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
        else if (type.equals("Main"))
            result = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
        else if (type.equals("Home"))
            result = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;

        return result;
    }

    /**
     * Only the exact label "Work" maps to TYPE_WORK; "Home" and every other label become
     * TYPE_OTHER. type must be non-null.
     */
    private static int getEmailTypeId(String type) {
        return type.equals("Work") ? ContactsContract.CommonDataKinds.Email.TYPE_WORK : ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
    }
}
