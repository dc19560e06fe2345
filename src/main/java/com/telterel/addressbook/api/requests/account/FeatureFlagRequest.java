/*
 * Checks one named feature with a GET whose path ends in the feature name. The access token
 * travels in a request header, not as an authorization parameter, so the query string is empty.
 */
package com.telterel.addressbook.api.requests.account;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.generic.BasicBooleanResponse;
import com.telterel.addressbook.api.requests.ApiRequest;

import java.io.InputStream;

public class FeatureFlagRequest extends ApiRequest<BasicBooleanResponse> {

    public FeatureFlagRequest(AccessToken accessToken, String featureName) {
        addHeader("X-FullContact-AccessToken", accessToken.getValue());
        setUrl("https://cardreader-app.telterel.com/v1/account/feature/" + featureName);
        setMethod("GET");
    }

    @Override
    protected BasicBooleanResponse handleResponse(String response) {
        // A JSON reply is mapped by the base class and never reaches here, so a reply of any other
        // content type yields null.
        return null;
    }

    @Override
    protected InputStream getBody() {
        return null;
    }
}
