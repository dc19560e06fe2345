package com.telterel.cardreader.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from its details JSON. The price comes in micros of the
 * currency, so 4990000 is 4.99.
 */
public class SkuDetails {

    private final String mSku;
    private final String mCurrency;
    private final double mAmount;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mCurrency = o.optString("price_currency_code");
        mAmount = o.optLong("price_amount_micros") / 1000000.0;
    }

    public String getSku() {
        return mSku;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public double getAmount() {
        return mAmount;
    }
}
