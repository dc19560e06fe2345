/*
 * Requests an access token by POSTing the API key, email and password as form-encoded parameters,
 * with the email and password set through the chained setters. A JSON reply is mapped by Gson onto
 * AccessToken, and any other reply is taken as the raw token text.
 */
package com.telterel.addressbook.api.requests.account;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.ApiKey;
import com.telterel.addressbook.api.requests.ApiRequest;

import java.io.InputStream;

public class LoginRequest extends ApiRequest<AccessToken> {


    private final String EMAIL_KEY = "email";
    private final String PASSWORD_KEY = "password";

    public LoginRequest(ApiKey apiKey){
        setAuthorization(apiKey);
        setUrl("https://api.telterel.com/auth/token");
        setMethod("POST");
    }

    public String getEmail(){
        return (String)getRequestProperty(EMAIL_KEY);
    }
    public LoginRequest setEmail(String email){
        return (LoginRequest)setRequestProperty(EMAIL_KEY, email);
    }

    public LoginRequest setPassword(String password){
        return (LoginRequest) setRequestProperty(PASSWORD_KEY, password);
    }

    @Override
    protected InputStream getBody() {
        return null;
    }

    @Override
    protected AccessToken  handleResponse(String response){
        // Strips the newline that readStream appends to each line, so a one-line reply of abc
        // becomes the token abc.
        return new AccessToken(response.replaceAll("\n",""));
    }
}
