/*
 * The account framework calls these methods; only addAccount and getAuthToken do real work.
 * addAccount creates no account itself: it returns an intent, and the framework starts
 * MainActivity with the response object. getAuthToken never contacts a server; it returns whatever
 * string AccountManager holds as the account's password.
 */
package com.telterel.cardreader.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telterel.cardreader.ui.MainActivity;

/**
 * Authenticator of the FullContact account type. Adding an account from the system settings opens
 * the app's entry screen; the account's auth token is the access token stored as its password.
 */
public class FullContactAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public FullContactAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(mContext, MainActivity.class);
        // The started activity receives the response object under the standard key, which is how
        // it can answer the AccountManager caller that is waiting.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // The token is the stored password as it is; an account with no password yields a null
        // token.
        result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(mContext).getPassword(account));
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Property editing is not offered; callers get an exception instead of a bundle.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // This and the next two methods return null, so those requests get no result bundle from
        // this authenticator.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Reports false for any feature list, so no feature requirement is ever met.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
