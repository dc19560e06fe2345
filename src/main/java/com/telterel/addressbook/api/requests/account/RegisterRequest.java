/*
 * Registers an account by POSTing email, password, family name and given name, plus the API key,
 * as form-encoded parameters. It returns an access token. Each setter stores its value in the base
 * parameter map and returns this for chaining, and a field that is never set is simply not sent.
 */
package com.telterel.addressbook.api.requests.account;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.ApiKey;
import com.telterel.addressbook.api.requests.ApiRequest;

import java.io.InputStream;

public class RegisterRequest extends ApiRequest<AccessToken> {
    private final String EMAIL_KEY = "email";
    private final String PASSWORD_KEY = "password";
    private final String FAMILYNAME_KEY = "familyName";
    private final String GIVENNAME_KEY = "givenName";

    public RegisterRequest(ApiKey apiKey){
        setAuthorization(apiKey);
        setUrl("https://api.telterel.com/auth/register");
        setMethod("POST");
    }

    public String getEmail(){
        return (String)getRequestProperty(EMAIL_KEY);
    }
    public RegisterRequest setEmail(String email){
        return (RegisterRequest)setRequestProperty(EMAIL_KEY, email);
    }

    public RegisterRequest setPassword(String password){
        return (RegisterRequest) setRequestProperty(PASSWORD_KEY, password);
    }

    public String getFamilyName(){
        return (String)getRequestProperty(FAMILYNAME_KEY);
    }
    public RegisterRequest setFamilyName(String familyName){
        return (RegisterRequest)setRequestProperty(FAMILYNAME_KEY, familyName);
    }

    public String getGivenName(){
        return (String)getRequestProperty(GIVENNAME_KEY);
    }
    public RegisterRequest setGivenName(String givenName){
        return (RegisterRequest)setRequestProperty(GIVENNAME_KEY, givenName);
    }

    @Override
    protected InputStream getBody() {
        return null;
    }

    @Override
    protected AccessToken  handleResponse(String response){
        // A non-JSON reply is the token text itself, and every newline is removed, including any
        // inside a multi-line body.
        return new AccessToken(response.replaceAll("\n",""));
    }
}
