/*
 * Replaces the locally stored address-book tags with the account's current tags, fetched in the
 * background with the stored access token. The old tags are deleted only after the request
 * returns, so a failed fetch keeps them. Every exception, including a failure after the delete, is
 * logged and swallowed, and nothing is reported back to the caller.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.addressBook.Tag;
import com.telterel.addressbook.api.entity.addressBook.TagList;
import com.telterel.addressbook.api.requests.addressBook.AccountTagsRequest;
import com.telterel.cardreader.db.CardReaderDatabase;

import java.util.List;

public class TagsAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "TagsAsyncTask";
    private Context mContext;

    public TagsAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            AccessToken accessToken = new AccessToken(AccountUtils.getFullContactAccessToken(mContext));
            AccountTagsRequest accountTagsRequest = new AccountTagsRequest(accessToken);
            TagList tagList = accountTagsRequest.execute();
            List<Tag> tags = tagList.getTags();

            CardReaderDatabase db = CardReaderDatabase.getInstance();
            // Deleting before adding makes the table mirror the server list exactly; tags removed
            // on the server disappear locally.
            db.deleteTags();
            db.addTags(tags);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }

        return null;
    }
}
