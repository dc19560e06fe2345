/*
 * Syncs Salesforce metadata into the local database on a background thread. The caller passes
 * LOAD_* flags to execute. doInBackground resolves the user's instance host, stores it in
 * preferences and refreshes which object types the org exposes. It then runs each requested loader
 * whose access preference is set. Field and contact loaders merge with existing rows and keep
 * local hidden flags; campaign and account loaders replace their tables outright. Any caught URL,
 * IO or null error is logged and ends the remaining loads for that run.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.telterel.cardreader.data.Account;
import com.telterel.cardreader.data.Campaign;
import com.telterel.cardreader.data.Contact;
import com.telterel.cardreader.data.Field;
import com.telterel.cardreader.data.SObject;
import com.telterel.cardreader.data.User;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalesforceDataAsyncTask extends AsyncTask<Integer, Void, Void> {
    /**
     * The flags are distinct bits so callers can combine them, e.g. LOAD_FIELDS | LOAD_CONTACTS =
     * 5.
     */
    public static final int LOAD_FIELDS = 1;
    public static final int LOAD_CAMPAIGNS = 2;
    public static final int LOAD_CONTACTS = 4;
    public static final int LOAD_ACCOUNTS = 8;

    private static final String S_OBJECT_LEAD = "Lead";
    private static final String S_OBJECT_CAMPAIGN = "Campaign";
    private static final String S_OBJECT_CONTACT = "Contact";
    private static final String S_OBJECT_ACCOUNT = "Account";

    private static final String TAG = SalesforceDataAsyncTask.class.getSimpleName();
    private Context mContext;
    private Preferences mPreferences;

    public SalesforceDataAsyncTask(Context context) {
        mContext = context;
        mPreferences = new Preferences(context);
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // The varargs are ORed into one mask, so execute(LOAD_FIELDS, LOAD_CAMPAIGNS) and
        // execute(3) behave the same. Duplicate flags have no extra effect, and an empty call
        // loads only the object list.
        int flags = 0;
        for (Integer flag : params) {
            flags |= flag;
        }

        String refreshToken = AccountUtils.getSalesforceRefreshToken(mContext);
        CardReaderDatabase db = CardReaderDatabase.getInstance();

        try {
            // The configured Salesforce URL only supplies the host for the user lookup; later
            // calls use the instance host that the user record returns.
            URL salesforceURL = new URL(mPreferences.getSalesforceURL(mContext));
            User user = SfdcApiUtils.getUser(salesforceURL.getHost(),
                    AccountUtils.getSalesforceRefreshToken(mContext));
            URL instanceUrl = new URL(user.getInstanceUrl());

            // The instance host is saved and read back, so the loaders use the value now held in
            // preferences.
            mPreferences.setSalesforceDomain(instanceUrl.getHost());
            String sfDomain = mPreferences.getSalesforceDomain();

            // This must run before the checks below, because it rewrites the four access
            // preferences they read.
            loadSObjects(sfDomain, refreshToken);

            // A loader runs only when the org exposes its object type and the caller asked for it.
            if (mPreferences.getFieldsAccess() && (flags & LOAD_FIELDS) != 0) {
                loadFields(db, sfDomain, refreshToken);
            }

            if (mPreferences.getCampaignsAccess() && (flags & LOAD_CAMPAIGNS) != 0) {
                loadCampaigns(db, sfDomain, refreshToken);
            }

            if (mPreferences.getContactsAccess() && (flags & LOAD_CONTACTS) != 0) {
                loadContacts(db, sfDomain, refreshToken);
            }

            if (mPreferences.getAccountsAccess() && (flags & LOAD_ACCOUNTS) != 0) {
                loadAccounts(db, sfDomain, refreshToken);
            }
        } catch (MalformedURLException e) {
            // Errors are logged and not rethrown, so callers cannot tell a failed sync from a
            // successful one.
            Log.e(TAG, "Error", e);
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "Error", e);
        }

        return null;
    }

    protected void loadSObjects(String sfDomain, String refreshToken) throws IOException {
        List<SObject> objects = SfdcApiUtils.getObjects(sfDomain, refreshToken);

        // Access to Lead fields is granted by the presence of the Lead object; each flag is true
        // only when an object with exactly that name is listed.
        mPreferences.setFieldsAccess(contains(objects, S_OBJECT_LEAD));
        mPreferences.setCampaignsAccess(contains(objects, S_OBJECT_CAMPAIGN));
        mPreferences.setContactsAccess(contains(objects, S_OBJECT_CONTACT));
        mPreferences.setAccountsAccess(contains(objects, S_OBJECT_ACCOUNT));
    }

    protected void loadFields(CardReaderDatabase db, String sfDomain, String refreshToken) throws IOException {
        // Local fields are keyed by name; anything still left in this map after the merge no
        // longer comes from the server and is deleted.
        Map<String, Field> dbFields = new HashMap<>();
        Cursor cursor = db.getFields();
        while (cursor.moveToNext()) {
            Field field = CardReaderDatabase.mapToField(cursor);
            dbFields.put(field.getName(), field);
        }
        cursor.close();

        List<Field> fields = SfdcApiUtils.getLeads(sfDomain, refreshToken);

        // Fields that fail the editability check are neither saved nor removed from the map, so an
        // existing local row for such a field is deleted below.
        for (Field field : fields) {
            if (SalesforceUtils.isUserEditable(field, true)) {
                Field dbField = dbFields.remove(field.getName());
                if (dbField != null) {
                    // A local hidden choice survives only for optional fields; a required field is
                    // always made visible again. For example, a field hidden locally that the
                    // server now marks required ends up not hidden.
                    field.setHidden(!field.isRequired() && dbField.isHidden());
                }
                db.addOrUpdateField(field);
            }
        }

        for (String fieldName : dbFields.keySet()) {
            db.deleteField(fieldName);
        }
    }

    /**
     * Campaigns are fully replaced, and the table is cleared only after the fetch succeeds, so a
     * failed request leaves the old rows in place.
     */
    protected void loadCampaigns(CardReaderDatabase db, String sfDomain, String refreshToken) throws IOException {
        List<Campaign> campaigns = SfdcApiUtils.getCampaigns(sfDomain, refreshToken);

        db.deleteCampaigns();
        for (Campaign campaign : campaigns) {
            db.addOrUpdateCampaign(campaign);
        }
    }

    /**
     * Same merge as loadFields but keyed by contact name, with editability checked using the
     * non-Lead field rules.
     */
    protected void loadContacts(CardReaderDatabase db, String sfDomain, String refreshToken) throws IOException {
        Map<String, Contact> dbContacts = new HashMap<>();
        Cursor cursor = db.getContacts();
        while (cursor.moveToNext()) {
            Contact contact = CardReaderDatabase.mapToContact(cursor);
            dbContacts.put(contact.getName(), contact);
        }
        cursor.close();

        List<Contact> contacts = SfdcApiUtils.getContacts(sfDomain, refreshToken);

        for (Contact contact : contacts) {
            if (SalesforceUtils.isUserEditable(contact, false)) {
                Contact dbContact = dbContacts.remove(contact.getName());
                if (dbContact != null) {
                    contact.setHidden(!contact.isRequired() && dbContact.isHidden());
                }
                db.addOrUpdateContact(contact);
            }
        }

        for (String contactName : dbContacts.keySet()) {
            db.deleteContact(contactName);
        }
    }

    /**
     * Accounts are fully replaced, capped at 3000 rows in server order.
     */
    protected void loadAccounts(CardReaderDatabase db, String sfDomain, String refreshToken) throws IOException {
        List<Account> accounts = SfdcApiUtils.getAccounts(sfDomain, refreshToken);

        db.deleteAccounts();

        int maxAccounts = 3000;
        for (Account account : accounts) {
            db.addOrUpdateAccount(account);
            // The counter is decremented before the test, so the loop stops right after storing
            // the 3000th account; shorter lists are stored in full.
            if (--maxAccounts == 0) {
                break;
            }
        }
    }

    /**
     * Does a linear scan with exact, case-sensitive name matching; an empty list gives false.
     */
    protected boolean contains(List<SObject> objects, String name) {
        for (SObject object : objects) {
            if (name.equals(object.getName())) {
                return true;
            }
        }

        return false;
    }

}
