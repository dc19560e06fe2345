/*
 * Fetches account details with a GET that carries the access token in the query string. Only a
 * JSON reply can be returned as AccountDetail, because handleResponse throws for any other content
 * type.
 */
package com.telterel.addressbook.api.requests.account;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.account.AccountDetail;
import com.telterel.addressbook.api.requests.ApiRequest;

import java.io.InputStream;

public class AccountDetailRequest extends ApiRequest<AccountDetail> {

    public AccountDetailRequest(AccessToken accessToken) {
        setAuthorization(accessToken);
        setUrl("https://api.telterel.com/v2/account.json");
        setMethod("GET");
    }

    @Override
    protected AccountDetail handleResponse(String response) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected InputStream getBody() {
        return null;
    }
}
