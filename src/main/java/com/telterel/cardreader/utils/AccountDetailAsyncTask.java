/*
 * Fetches the account detail of the stored FullContact account off the main thread and passes it
 * to the subclass on the main thread through onAccountDetailReceived.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.account.AccountDetail;
import com.telterel.addressbook.api.requests.account.AccountDetailRequest;

public abstract class AccountDetailAsyncTask extends AsyncTask<Void, Void, AccountDetail> {

    private static final String TAG = "AccountDetailAsyncTask";

    private Context mContext;

    public AccountDetailAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected AccountDetail doInBackground(Void... params) {
        AccountDetail result = null;
        try {
            AccessToken accessToken = new AccessToken(AccountUtils.getFullContactAccessToken(mContext));

            AccountDetailRequest request = new AccountDetailRequest(accessToken);
            result = request.execute();
        } catch (Exception e) {
            // Any failure, including reading the token or building the request, is logged and
            // becomes a null result, so onAccountDetailReceived must handle null.
            Log.e(TAG, "Error", e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(AccountDetail response) {
        onAccountDetailReceived(response);
    }

    protected abstract void onAccountDetailReceived(AccountDetail response);
}
