/*
 * Adds a tag to, or removes it from, one contact with a PUT whose path names the address book and
 * the contact. The action, taken from its toString, and the tag id are stored as parameters at
 * construction.
 */
package com.telterel.addressbook.api.requests.addressBook;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.ApiResponse;
import com.telterel.addressbook.api.entity.action.TagUpdateAction;
import com.telterel.addressbook.api.requests.ApiRequest;

import java.io.InputStream;

public class ContactTagUpdateRequest extends ApiRequest<ApiResponse> {

    public ContactTagUpdateRequest(AccessToken accessToken, String addressBookId, String contactId, TagUpdateAction action, String tagId) {
        setAuthorization(accessToken);
        setMethod("PUT");
        // With this flag, the parameters and the access token go into the query string. Because
        // there is no body, they are also written form-encoded into the PUT body.
        setHasQueryString(true);
        setUrl("https://api.telterel.com/v2/contacts/" + addressBookId + "/" + contactId + "/tags");
        setRequestProperty("tagAction",action.toString());
        setRequestProperty("tagId",tagId);
    }

    @Override
    protected InputStream getBody() {
        return null;
    }

    @Override
    protected ApiResponse handleResponse(String response) {
        throw new UnsupportedOperationException();
    }
}
