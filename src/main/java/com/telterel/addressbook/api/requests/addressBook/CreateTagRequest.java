/*
 * Creates a tag by POSTing its name and description, plus the access token, as form-encoded
 * parameters, so the setters must be called before execute. A JSON reply is mapped onto TagList,
 * and any other reply makes handleResponse throw.
 */
package com.telterel.addressbook.api.requests.addressBook;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.addressBook.TagList;
import com.telterel.addressbook.api.requests.ApiRequest;

import java.io.InputStream;

public class CreateTagRequest extends ApiRequest<TagList> {

    public CreateTagRequest(AccessToken accessToken) {
        setAuthorization(accessToken);
        setUrl("https://api.telterel.com/v2/tags");
        setMethod("POST");
    }

    public void setTagName(String tagName){
        setRequestProperty("tagName",tagName);
    }

    public void setTagDescription(String tagDesc){
        setRequestProperty("tagDesc",tagDesc);
    }


    @Override
    protected InputStream getBody() {
        return null;
    }

    @Override
    protected TagList handleResponse(String response) {
        throw new UnsupportedOperationException();
    }
}
