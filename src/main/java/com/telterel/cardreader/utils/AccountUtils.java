package com.telterel.cardreader.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.text.TextUtils;

import com.telterel.cardreader.R;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

public class AccountUtils {

    /**
     * Adds FullContact account into the Android account list.
     *
     * @param context     the application context
     * @param accountName the name of the account
     * @param accountPass the password of the account
     * @return account being add
     */
    public static Account addFullContactAccount(Context context, String accountName, String accountPass) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(accountName, context.getString(R.string.account_fullcontact_type));
        // The boolean result is ignored. The Account is returned even when adding fails, for
        // example when one with this name and type already exists.
        accountManager.addAccountExplicitly(account, accountPass, null);
        return account;
    }

    /**
     * Retrieves the FullContact account in the application.
     *
     * @param context the application context
     * @return the account details, null if it does not exist
     */
    public static Account getFullContactAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_fullcontact_type));
        // If several accounts of this type exist, only the first one AccountManager lists is used.
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * Looks up FullContact account access token.
     *
     * @param context the application context
     * @return the FullContact access token
     */
    public static String getFullContactAccessToken(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // getFullContactAccount returns null when no account exists. AccountManager.getPassword
        // rejects a null account, so callers must expect an exception then.
        return accountManager.getPassword(getFullContactAccount(context));
    }

    /**
     * Retrieves the Salesforce account in the application.
     *
     * @param context the application context
     * @return the account details, null if it does not exist
     */
    public static Account getSalesforceAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_salesforce_type));
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * Finds the refresh token for the Salesforce sfdc account.
     */
    public static String getSalesforceRefreshToken(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // The password slot holds the refresh token in encrypted form. It is decrypted with a null
        // passcode. With no Salesforce account, getPassword gets null here too.
        final String encryptedRefreshToken = accountManager.getPassword(getSalesforceAccount(context));
        return SalesforceSDKManager.decryptWithPasscode(encryptedRefreshToken, null);
    }

    /**
     * Removes an account from the Android account list.
     *
     * @param context  the application context
     * @param account  the account to be removed
     * @param callback manager callback
     */
    public static void removeAccount(Context context, Account account, AccountManagerCallback<Boolean> callback) {
        AccountManager accountManager = AccountManager.get(context);
        // Removal is asynchronous and the outcome arrives through callback. A null handler makes
        // the callback run on the main thread.
        accountManager.removeAccount(account, callback, null);
    }

    /**
     * Finds an account with our account type and a certain name.
     *
     * @param context     the application context
     * @param accountType the acccount type
     * @param accountName the name of the account
     * @return the account details, null if it does not exist
     */
    public static Account findAccount(Context context, String accountType, String accountName) {
        // A null or empty name returns null without querying. The match is exact and
        // case-sensitive.
        if (!TextUtils.isEmpty(accountName)) {
            AccountManager accountManager = AccountManager.get(context);
            for (Account account : accountManager.getAccountsByType(accountType)) {
                if (accountName.equals(account.name)) {
                    return account;
                }
            }
        }
        return null;
    }
}
