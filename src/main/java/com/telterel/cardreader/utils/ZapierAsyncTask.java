/*
 * Refreshes the locally stored Zap list in the background, using the stored access token. The
 * table is cleared only after the request returns a list, and every exception is logged rather
 * than reported back to the caller.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telterel.cardreader.data.Zap;
import com.telterel.cardreader.db.CardReaderDatabase;

import java.util.List;

public class ZapierAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "ZapierAsyncTask";
    private Context mContext;

    public ZapierAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String accessToken = AccountUtils.getFullContactAccessToken(mContext);

            List<Zap> zapElements = FullContactApiUtils.requestZaps(accessToken);
            CardReaderDatabase db = CardReaderDatabase.getInstance();
            // Zaps are replaced, not merged, so the table matches the latest server response.
            db.deleteZaps();
            for (Zap zap : zapElements) {
                db.addZap(zap);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }

        return null;
    }
}
