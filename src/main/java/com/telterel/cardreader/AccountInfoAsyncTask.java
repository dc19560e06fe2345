/*
 * Runs one background fetch with no progress and no result: the access token from AccountUtils
 * goes to FullContactApiUtils.requestAccountInfo, and the reply is written into Preferences.
 */
package com.telterel.cardreader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telterel.cardreader.api.AccountInfo;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.FullContactApiUtils;

/**
 * Fetches the signed-in account's info and caches it in preferences, with its premium flag. On
 * any failure (no account, offline, server error) the cached values stay as they were.
 */
public class AccountInfoAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "AccountInfoAsyncTask";

    private final Context mContext;

    public AccountInfoAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The catch wraps the whole sequence, so a failed fetch skips both preference writes.
        try {
            AccountInfo accountInfo = FullContactApiUtils.requestAccountInfo(AccountUtils.getFullContactAccessToken(mContext));
            Preferences preferences = new Preferences(mContext);
            preferences.setAccountInfo(accountInfo);
            // The premium flag is stored as its own preference, taken from the info object's
            // isPremium value.
            preferences.setPremiumAccount(accountInfo.isPremium());
        } catch (Exception e) {
            Log.e(TAG, "Unable to get the account info", e);
        }
        // The Void result tells callers nothing about success; they must read Preferences to see
        // what was stored.
        return null;
    }
}
