package com.telterel.cardreader.billing;

import android.util.Log;

import com.google.gson.Gson;
import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.generic.BasicBooleanResponse;
import com.telterel.addressbook.api.exceptions.FullContactApiException;
import com.telterel.addressbook.api.exceptions.RequestNotConfiguredException;
import com.telterel.addressbook.api.requests.ApiRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * POST of one store purchase to the account, so the server credits it. The token is sent as the
 * accessToken query parameter and the purchase details as a JSON body ({type, payload}).
 */
public class PurchaseRequest extends ApiRequest<BasicBooleanResponse> {

    private static final String TAG = "PurchaseRequest";

    private final PurchaseDetails mPurchaseDetails;

    public PurchaseRequest(AccessToken accessToken, PurchaseDetails purchaseDetails) {
        mPurchaseDetails = purchaseDetails;
        setAuthorization(accessToken);
        setHasQueryString(true);
        setContentType("application/json");
        setUrl("https://api.telterel.com/v2/account/purchases");
        setMethod("POST");
    }

    /**
     * Sends the request.
     *
     * @return true when the server accepted the purchase; a failure is logged, not thrown
     */
    public boolean exec() {
        try {
            execute();
            return true;
        } catch (RequestNotConfiguredException e) {
            Log.w(TAG, "Purchase not sent", e);
        } catch (IOException e) {
            Log.w(TAG, "Purchase not sent", e);
        } catch (FullContactApiException e) {
            Log.w(TAG, "Purchase refused", e);
        }
        return false;
    }

    @Override
    protected InputStream getBody() {
        try {
            return new ByteArrayInputStream(new Gson().toJson(mPurchaseDetails).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected BasicBooleanResponse handleResponse(String response) {
        return new BasicBooleanResponse();
    }
}
