/*
 * Saves a contact by POSTing its Gson JSON form to the contact's address book. The access token
 * and the optional tag name go in the query string because hasQueryString is set. Since getBody
 * returns a stream, addData writes the JSON and never falls back to form parameters.
 */
package com.telterel.addressbook.api.requests.addressBook;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.addressBook.Contact;
import com.telterel.addressbook.api.entity.addressBook.ContactPutResponse;
import com.telterel.addressbook.api.requests.ApiRequest;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PutContactRequest extends ApiRequest<ContactPutResponse> {

    private final static Gson gson = new Gson();
    /**
     * Serialized only when execute calls getBody, so changes made to this contact after
     * construction are included in the JSON.
     */
    Contact contact = null;

    public PutContactRequest(AccessToken accessToken, Contact updatedContact) {
        setAuthorization(accessToken);
        setMethod("POST");
        // The address book id is read here, so a null contact fails at construction.
        setUrl("https://api.telterel.com/v2/contactLists/" + updatedContact.getAddressBookId());
        setHasQueryString(true);
        setContentType("application/json");
        this.contact = updatedContact;
    }

    public void setTagName(String tagName){
        setRequestProperty("tagName", tagName);
    }




    @Override
    protected InputStream getBody() {
        String json = gson.toJson(contact);
        return new BufferedInputStream(new ByteArrayInputStream(json.getBytes()));
    }

    @Override
    protected ContactPutResponse handleResponse(String response) {
        throw new UnsupportedOperationException();
    }
}
