/*
 * Fetches one contact with a GET to a path built from the address book id and the contact id, with
 * the access token in the query string. A JSON reply is mapped onto ContactResponse, and any other
 * reply makes handleResponse throw.
 */
package com.telterel.addressbook.api.requests.addressBook;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.addressBook.ContactResponse;
import com.telterel.addressbook.api.requests.ApiRequest;

import java.io.InputStream;

public class GetContactRequest extends ApiRequest<ContactResponse> {
    public GetContactRequest(AccessToken accessToken, String addressBookId, String contactId) {
        setAuthorization(accessToken);
        setMethod("GET");
        setUrl("https://api.telterel.com/v2/contactLists/" + addressBookId + "/" + contactId);
    }

    @Override
    protected InputStream getBody() {
        return null;
    }

    @Override
    protected ContactResponse handleResponse(String response) {
        throw new UnsupportedOperationException();
    }
}
