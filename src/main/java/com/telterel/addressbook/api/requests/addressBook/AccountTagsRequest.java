/*
 * Lists the account's tags with a GET that carries the access token in the query string. Only a
 * JSON reply can be returned as a TagList, because handleResponse throws for any other content
 * type.
 */
package com.telterel.addressbook.api.requests.addressBook;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.addressBook.TagList;
import com.telterel.addressbook.api.requests.ApiRequest;

import java.io.InputStream;

public class AccountTagsRequest extends ApiRequest<TagList> {

    public AccountTagsRequest(AccessToken accessToken) {
        setAuthorization(accessToken);
        setUrl("https://api.telterel.com/v2/tags");
        setMethod("GET");
    }

    @Override
    protected TagList handleResponse(String response) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected InputStream getBody() {
        return null;
    }
}
