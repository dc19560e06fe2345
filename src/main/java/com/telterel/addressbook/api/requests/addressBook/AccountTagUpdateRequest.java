/*
 * Changes one tag's name or description with a PUT to the tag's path. Because hasQueryString is
 * false, the new values and the access token go in a form-encoded body. A non-JSON reply yields
 * null.
 */
package com.telterel.addressbook.api.requests.addressBook;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.addressBook.TagList;
import com.telterel.addressbook.api.requests.ApiRequest;

import java.io.InputStream;

public class AccountTagUpdateRequest extends ApiRequest<TagList> {

    public AccountTagUpdateRequest(AccessToken accessToken, String tagUUID){
        setAuthorization(accessToken);
        setUrl("https://api.telterel.com/v2/tags/" + tagUUID);
        // This is also the default, so the PUT parameters stay out of the URL.
        setHasQueryString(false);
        setMethod("PUT");
    }

    public void setNewTagName(String tagName){
        setRequestProperty("tagName",tagName);
    }

    public void setNewTagDescription(String tagDesc){
        setRequestProperty("tagDesc",tagDesc);
    }

    @Override
    protected InputStream getBody() {
        return null;
    }

    @Override
    protected TagList handleResponse(String response) {
        return null;
    }
}
