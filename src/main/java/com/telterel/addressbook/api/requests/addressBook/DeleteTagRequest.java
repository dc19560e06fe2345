/*
 * Deletes one tag with a DELETE that carries the access token in the query string.
 */
package com.telterel.addressbook.api.requests.addressBook;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.ApiResponse;
import com.telterel.addressbook.api.requests.ApiRequest;

import java.io.InputStream;

public class DeleteTagRequest extends ApiRequest<ApiResponse> {

    public DeleteTagRequest(AccessToken accessToken){
        setAuthorization(accessToken);
        setMethod("DELETE");
        setHasQueryString(true);
    }

    /**
     * Must be called before execute. The constructor sets no URL, so send throws
     * RequestNotConfiguredException until this has run.
     */
    public void setTagUuid(String tagUUID){
        setUrl("https://api.telterel.com/v2/tags/" + tagUUID);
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
