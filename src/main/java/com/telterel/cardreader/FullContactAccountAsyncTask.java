/*
 * Subclasses supply only the network sign-in and the two callbacks; this class owns the
 * account-manager steps in between. doInBackground requests the token first and clears stored
 * accounts only after that, so a failed request leaves the old account in place. Any exception is
 * returned as the task's result instead of being thrown, and onPostExecute treats a null result as
 * success.
 */
package com.telterel.cardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telterel.addressbook.api.exceptions.FullContactApiException;
import com.telterel.addressbook.api.exceptions.RequestNotConfiguredException;
import com.telterel.cardreader.utils.AccountUtils;

import java.io.IOException;

/**
 * Gets an access token for the account off the main thread and stores the account with the token
 * as its password, where AccountUtils reads it back. The account replaces any FullContact account
 * stored before, so signing in again or switching account leaves only this one. The outcome is
 * reported on the main thread to onAccountAdded or onException.
 */
public abstract class FullContactAccountAsyncTask extends AsyncTask<Void, Void, Exception> {

    private static final String TAG = "FCAccountAsyncTask";

    private final Context mContext;
    private final String mAccountName;
    private final String mPassword;

    protected FullContactAccountAsyncTask(Context context, String accountName, String password) {
        mContext = context;
        mAccountName = accountName;
        mPassword = password;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            String accessToken = requestAccessToken(mAccountName, mPassword);

            AccountManager accountManager = AccountManager.get(mContext);
            // Every account of the type is removed before the new one is added, so the device ends
            // with at most one; if addFullContactAccount then fails, no account of the type
            // remains.
            for (Account account : accountManager.getAccountsByType(mContext.getString(R.string.account_fullcontact_type))) {
                accountManager.removeAccountExplicitly(account);
            }
            AccountUtils.addFullContactAccount(mContext, mAccountName, accessToken);
            // Null is the success signal for onPostExecute, which is why the task's result type is
            // Exception.
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Unable to add the account", e);
            // Returning the exception carries it to the main thread, where onException receives
            // it.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception exception) {
        if (exception == null) {
            onAccountAdded();
        } else {
            onException(exception);
        }
    }

    /**
     * Asks the server for the account's access token; runs on a background thread.
     */
    protected abstract String requestAccessToken(String accountName, String password)
            throws IOException, RequestNotConfiguredException, FullContactApiException;

    protected abstract void onAccountAdded();

    protected abstract void onException(Exception e);
}
