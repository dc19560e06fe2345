/*
 * Creates a tag with the given name through the address book API on a worker thread, using the
 * stored FullContact token, and hands the returned tag list to onTagUploaded on the main thread.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.addressBook.Tag;
import com.telterel.addressbook.api.entity.addressBook.TagList;
import com.telterel.addressbook.api.requests.addressBook.CreateTagRequest;

import java.util.List;

public abstract class AddTagAsyncTask extends AsyncTask<String, Void, List<Tag>> {

    private static final String TAG = AddTagAsyncTask.class.getSimpleName();

    private Context mContext;

    public AddTagAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected List<Tag> doInBackground(String... params) {
        List<Tag> result = null;

        try {
            AccessToken accessToken = new AccessToken(AccountUtils.getFullContactAccessToken(mContext));

            CreateTagRequest request = new CreateTagRequest(accessToken);
            // Only the first parameter is used as the tag name; with no parameter the index error
            // is caught below and the result is null.
            request.setTagName(params[0]);
            request.addHeader("X-FullContact-AccessToken", accessToken.getValue());

            TagList tagList = request.execute();

            result = tagList.getTags();
        } catch (Exception e) {
            // Token, network and parsing failures all end here and deliver null to onTagUploaded.
            Log.e(TAG, "Error uploading tag", e);
        }

        return result;
    }

    @Override
    protected void onPostExecute(List<Tag> response) {
        onTagUploaded(response);
    }

    protected abstract void onTagUploaded(List<Tag> response);
}
