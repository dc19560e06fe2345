/*
 * Carries out pending tag deletions and renames against the address-book API off the UI thread.
 * The caller executes it with two collections, deletions first and renames second, and either may
 * be null. Each tag is handled on its own: successes are flagged and collected into the returned
 * list, failures are published as progress and routed to onErrorDelete or onErrorUpdate, and the
 * collected list finally goes to onTagsProcessed on the UI thread.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.ApiResponse;
import com.telterel.addressbook.api.entity.addressBook.Tag;
import com.telterel.addressbook.api.requests.addressBook.AccountTagUpdateRequest;
import com.telterel.addressbook.api.requests.addressBook.DeleteTagRequest;
import com.telterel.cardreader.data.TagDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ProcessTagsAsyncTask extends AsyncTask<Collection<TagDB>, Object, List<TagDB>> {

    private static final String TAG = ProcessTagsAsyncTask.class.getSimpleName();

    private Context mContext;

    public ProcessTagsAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected List<TagDB> doInBackground(Collection<TagDB>... collections) {
        List<TagDB> processedTags = new ArrayList<TagDB>();

        // Exactly these two positions are read, so execute needs at least two arguments or this
        // throws ArrayIndexOutOfBoundsException.
        Collection<TagDB> tagsToDelete = collections[0];
        Collection<TagDB> tagsToUpdate = collections[1];

        if (tagsToDelete != null) {
            for (TagDB tag : tagsToDelete) {
                try {
                    int status = deleteTag(tag);
                    // Only 2xx statuses count; any other status neither flags the tag nor reports
                    // an error, so the tag is just left out of the result.
                    if (status >= 200 && status < 300) {
                        tag.setDeleted(true);
                        processedTags.add(tag);
                    }
                } catch (Exception e) {
                    // Each tag is handled on its own: a failure is passed to the UI thread as
                    // (tag, exception, true for a delete) and the loop continues.
                    publishProgress(tag, e, true);
                }

            }
        }

        if (tagsToUpdate != null) {
            for (TagDB tag : tagsToUpdate) {
                try {
                    Tag updatedTag = updateTag(tag);
                    if (updatedTag != null) {
                        tag.setUpdated(true);
                        processedTags.add(tag);
                    }
                } catch (Exception e) {
                    publishProgress(tag, e, false);
                }
            }
        }

        return processedTags;
    }

    private Integer deleteTag(TagDB tag) throws Exception {
        // The access token is read again for every request, so each tag uses whatever token is
        // current at that moment.
        DeleteTagRequest request = new DeleteTagRequest(new AccessToken(AccountUtils.getFullContactAccessToken(mContext)));
        request.setTagUuid(tag.getId());
        ApiResponse response = request.execute();
        return response.getStatus();
    }

    private Tag updateTag(TagDB tag) throws Exception {
        AccountTagUpdateRequest request = new AccountTagUpdateRequest(new AccessToken(AccountUtils.getFullContactAccessToken(mContext)), tag.getId());
        request.setNewTagName(tag.getName());
        List<Tag> updatedTags = request.execute().getTags();
        // Only the first returned tag is used; an empty list throws IndexOutOfBoundsException,
        // which the update loop catches and reports through onErrorUpdate.
        return updatedTags != null ? updatedTags.get(0) : null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // The positions must match publishProgress(tag, e, isDelete): the tag at index 0, the
        // exception at index 1, whether the delete failed at index 2.
        TagDB tag = (TagDB) values[0];
        Exception ex = (Exception) values[1];

        // Dispatch follows the call that failed, not the tag's flags: a tag renamed and then
        // deleted has both.
        if ((Boolean) values[2])
            onErrorDelete(tag, ex);
        else
            onErrorUpdate(tag, ex);
    }

    @Override
    protected void onPostExecute(List<TagDB> tags) {
        // Runs on the UI thread after both loops finish; tags that failed or got a non-success
        // status are absent from the list.
        onTagsProcessed(tags);
    }

    protected abstract void onErrorDelete(TagDB tag, Exception ex);

    protected abstract void onErrorUpdate(TagDB tag, Exception ex);

    protected abstract void onTagsProcessed(List<TagDB> processedTags);
}
