/*
 * Stand-in for the Play Store's in-app billing service (package com.android.vending), which the
 * app's IabHelper binds with the action below. There is no Play Store under Robolectric, so a run
 * registers this binder for that bind intent (see README). It answers as for a user who has paid
 * nothing: billing is supported, no product is listed, nothing is owned, and a purchase flow ends
 * cancelled without paying. Only a test's own call (addPurchase) puts an owned item here, and the
 * app still checks that item's signature against its key.
 */
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final ComponentName COMPONENT = new ComponentName("com.android.vending",
            "com.android.vending.billing.InAppBillingService");

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Owned items: {type, sku, purchase JSON, signature, token}. */
    private final List<String[]> mOwned = new ArrayList<String[]>();
    /** Tokens of the purchases consumed. */
    private final List<String> mConsumed = new ArrayList<String>();

    /** The intent apps bind the service with. */
    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(COMPONENT.getPackageName());
    }

    /**
     * Test call: the user owns an item of the type ("inapp" or "subs"), given as the store's
     * purchase JSON (productId, purchaseToken, ...) and its signature.
     */
    public synchronized void addPurchase(String type, String purchaseJson, String signature)
            throws JSONException {
        JSONObject purchase = new JSONObject(purchaseJson);
        mOwned.add(new String[]{type, purchase.getString("productId"), purchaseJson, signature,
                purchase.getString("purchaseToken")});
    }

    public synchronized List<String> getConsumed() {
        return new ArrayList<String>(mConsumed);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type))
                ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // skusBundle is ignored, so any SKU gets an empty DETAILS_LIST, whereas the Play Store
        // lists details for each SKU it knows.
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        // The cancel code comes from getBuyIntent itself with no BUY_INTENT, whereas the Play
        // Store returns a BUY_INTENT and reports a cancel only in the purchase screen's result.
        result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // continuationToken is ignored and everything comes in one answer without
        // INAPP_CONTINUATION_TOKEN, whereas the Play Store may split the list into pages.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] item : mOwned) {
            if (item[0].equals(type)) {
                skus.add(item[1]);
                data.add(item[2]);
                signatures.add(item[3]);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] item : mOwned) {
            if (item[0].equals("inapp") && item[4].equals(purchaseToken)) {
                mOwned.remove(item);
                mConsumed.add(purchaseToken);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
