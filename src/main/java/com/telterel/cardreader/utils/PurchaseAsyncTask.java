/*
 * Runs a purchase request on a background thread and reports the result on the UI thread through
 * the two abstract callbacks. doInBackground takes the first PurchaseDetails, pairs it with the
 * stored access token and returns what the request's exec reports; onPostExecute then picks
 * onSuccess or onFailure from that Boolean.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.cardreader.billing.PurchaseDetails;
import com.telterel.cardreader.billing.PurchaseRequest;

public abstract class PurchaseAsyncTask extends AsyncTask<PurchaseDetails, Void, Boolean> {
    private Context mContext;

    public PurchaseAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(PurchaseDetails... params) {
        PurchaseDetails details = params[0];
        // The token is read on every run, so a purchase started after re-login uses the current
        // token.
        AccessToken accessToken = new AccessToken(AccountUtils.getFullContactAccessToken(mContext));
        PurchaseRequest purchaseRequest = new PurchaseRequest(accessToken, details);
        return purchaseRequest.exec();
    }

    @Override
    protected void onPostExecute(Boolean accountDetail) {
        // A true result calls onSuccess and a false result calls onFailure, so subclasses never
        // see the raw Boolean.
        if (accountDetail) {
            onSuccess();
        } else {
            onFailure();
        }
    }

    /**
     * Called when the purchase request succeeded.
     */
    protected abstract void onSuccess();

    /**
     * Called when the purchase request failed.
     */
    protected abstract void onFailure();
}
