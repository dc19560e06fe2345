/*
 * startSetup must finish before any other call: it binds the service, records whether
 * subscriptions are supported and sets mSetupDone, which checkSetupDone guards. A purchase runs in
 * two halves: launchPurchaseFlow stores the request code, listener and item type in fields, and
 * handleActivityResult reads and clears them when the store screen returns. queryInventory and
 * consume block on the service, while their async forms run them on a new thread and post the
 * outcome through a Handler created on the calling thread. dispose unbinds and clears the shared
 * state.
 */
package com.telterel.cardreader.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API version 3): binds it, queries owned
 * purchases and product details, runs the purchase flow and consumes items. Every purchase the
 * store reports is checked against the app's public key; one whose signature fails is left out of
 * the inventory and never handed to a listener. Listeners of the async calls run on the thread
 * that made the call, which must have a Looper (the UI thread).
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    /**
     * Sent with every service call; setup fails when the service does not support this version for
     * inapp items.
     */
    private static final int API_VERSION = 3;

    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's codes are negative, unlike the service codes defined above (0 and 3), so a
     * result shows whether the helper or the service produced it.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Item type strings sent to the service; subscriptions are queried only when setup found them
     * supported.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Keys of the service's bundles and result intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /** How the Play Store's billing service is bound. */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Restricting the intent to this package means only the store app's service can answer the
     * bind.
     */
    private static final String BIND_PACKAGE = "com.android.vending";

    /**
     * Replaced by the application context in the constructor and cleared by dispose.
     */
    private Context mContext;
    /**
     * Base64 key text; it is decoded again on every verification.
     */
    private final String mSignatureBase64;
    /**
     * Set when the connection comes up, and cleared when it drops or on dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after both support checks have run without a RemoteException; purchase, query and
     * consume calls throw while it is false.
     */
    private boolean mSetupDone;
    /**
     * Decides whether queryInventory also reads subscription purchases and their details.
     */
    private boolean mSubscriptionsSupported;

    // The purchase flow in progress, finished by handleActivityResult
    private int mRequestCode;
    /**
     * Remembered so the purchase built from the result carries the type the flow was started with.
     */
    private String mPurchasingItemType;
    /**
     * Non-null only while a flow waits for its result; handleActivityResult ignores every result
     * while it is null.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * info is non-null only on a success whose signature was verified and whose data parsed.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * inv is null whenever the query threw, which is also exactly when result holds a non-OK code.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Receives the purchase it was asked to consume, whatever the outcome.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * @param base64PublicKey the app's public key from the Play console (X.509, Base64); every
     *                        purchase signature is verified with it
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any activity passed in, so the long-lived service
        // binding keeps no activity alive.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports this API version. The listener is
     * told the outcome once; without a billing service on the device setup fails.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Kept in a field because unbinding in dispose needs this same connection instance.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // inapp support is required; a failure here ends setup with the service's own
                    // code and leaves mSetupDone false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                    // A failed subscription check is not an error; it only turns subscription
                    // queries off.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
                            ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set only after both checks, so a listener told of failure leaves the helper
                // unusable for other calls.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(BIND_PACKAGE);
        // False means no service matched and the listener is told at once; on true the listener is
        // called later from onServiceConnected.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service; the helper cannot be used afterwards. */
    public void dispose() {
        // The null checks let dispose run after a failed or missing setup, or a second time.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        // Clearing the listener drops any pending purchase flow, so a late result makes
        // handleActivityResult return false.
        mSetupDone = false;
        mServiceConn = null;
        mService = null;
        mContext = null;
        mPurchaseListener = null;
    }

    /**
     * Throws instead of reporting through a listener, so a call made before setup fails at once in
     * the caller.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Same flow with item type inapp.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Same flow with item type subs; nothing here checks that setup found subscriptions
        // supported.
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the store's purchase screen for the SKU. Its result comes back to the activity's
     * onActivityResult with requestCode, which must be passed on to handleActivityResult. The
     * extra data is stored with the purchase as its developer payload.
     *
     * @throws IllegalStateException if setup has not finished
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        try {
            // extraData is sent to the service as the payload; a failure code here is reported
            // before any screen opens.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, itemType, extraData);
            // The bundle may omit the code, which getResponseCode treats as OK.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The three fields are set only after a buy intent was obtained, so a refused request
            // leaves earlier flow state unchanged.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The empty fill-in Intent and zero flags leave the store's pending intent unchanged.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Finishes the purchase flow from the result of the store's purchase screen: the purchase is
     * handed to the flow's listener only when its signature checks out.
     *
     * @return true if the result belonged to the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code is left for the caller to handle; a null listener means no flow
        // is waiting.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so each flow reports once and a repeated result returns
        // false.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "Null data in IAB result"), null);
            return true;
        }
        // A missing code counts as OK, as in getResponseCode.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Success needs both RESULT_OK from the screen and an OK code in the data; RESULT_OK with
        // code 3 reports "Problem purchasing item." with code 3.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            // Verification comes before parsing, so a Purchase is built only from data whose
            // signature checks out.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed"), null);
                return true;
            }
            try {
                // The type comes from the stored flow state, not from the result intent.
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The screen finished but the service code is an error, and that code is passed on
            // unchanged.
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel is reported with the helper's own code, whatever code the data carried.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED,
                    "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Reads the owned purchases of both item types and, if querySkuDetails, the details of the
     * owned SKUs and of moreSkus (may be null). It blocks on the billing service.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Checked before any blocking work; it throws IllegalStateException, not IabException.
        checkSetupDone("queryInventory");
        try {
            Inventory inv = new Inventory();
            // Purchases are read first because querySkuDetails asks for details of the SKUs
            // already in the inventory.
            queryPurchases(inv, ITEM_TYPE_INAPP);
            if (querySkuDetails) {
                querySkuDetails(inv, ITEM_TYPE_INAPP, moreSkus);
            }
            // Subscriptions are skipped entirely when setup found them unsupported, so the
            // inventory then holds inapp items only.
            if (mSubscriptionsSupported) {
                queryPurchases(inv, ITEM_TYPE_SUBS);
                if (querySkuDetails) {
                    querySkuDetails(inv, ITEM_TYPE_SUBS, moreSkus);
                }
            }
            return inv;
        } catch (RemoteException e) {
            // Remote and parse failures become IabException with a helper code; an IabException
            // thrown by the query steps passes through unchanged.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /** queryInventory on a background thread; the listener gets the result on this thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // The Handler binds to the calling thread's Looper; creating it here, not in the worker,
        // is what brings the listener back to this thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced only if queryInventory throws, in which case
                // inv stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // Copied into final locals because the posted Runnable, an anonymous class, can
                // capture only final variables.
                final IabResult resultF = result;
                final Inventory invF = inv;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(resultF, invF);
                    }
                });
            }
        }, "iab-query").start();
    }

    /**
     * Consumes an owned "inapp" purchase on a background thread; the listener gets the result on
     * this thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Checks setup on the calling thread, so the exception reaches the caller instead of dying
        // in the worker.
        checkSetupDone("consume");
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepared as success up front and replaced by the exception's result if consume
                // throws.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consume(purchase);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult resultF = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, resultF);
                    }
                });
            }
        }, "iab-consume").start();
    }

    private void consume(Purchase purchase) throws IabException {
        try {
            // The purchase token identifies what to consume; any non-OK code becomes an
            // IabException carrying that code.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /** Adds the owned purchases of the type whose signature checks out; others are left out. */
    private void queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException, IabException {
        Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
        int response = getResponseCode(ownedItems);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // Both lists are required, because they are read in parallel by index below.
        if (purchaseDataList == null || signatureList == null) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
        }
        // Entry i of the data list pairs with entry i of the signature list; a failed check skips
        // only that entry, and the rest are still added.
        for (int i = 0; i < purchaseDataList.size(); ++i) {
            String purchaseData = purchaseDataList.get(i);
            if (verifyPurchase(purchaseData, signatureList.get(i))) {
                // A JSONException thrown here ends the whole query, and queryInventory reports it
                // as IABHELPER_BAD_RESPONSE.
                inv.addPurchase(new Purchase(itemType, purchaseData));
            } else {
                Log.w(TAG, "Purchase signature verification failed, not adding item: " + purchaseData);
            }
        }
    }

    private void querySkuDetails(Inventory inv, String itemType, List<String> moreSkus)
            throws RemoteException, JSONException, IabException {
        // Copies the owned SKUs into a new list, so adding moreSkus leaves the inventory's own
        // data untouched.
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                // Duplicates are skipped: owned [a] with moreSkus [a, b] gives the query list [a,
                // b].
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With no SKUs the service is not called and no details are added.
        if (skuList.isEmpty()) {
            return;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        // A missing details list marks failure; the bundle's code is reported if it is an error,
        // otherwise the bundle counts as malformed.
        ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (responseList == null) {
            int response = getResponseCode(skuDetails);
            // An OK code with no list gives IABHELPER_BAD_RESPONSE; code 3 with no list gives 3.
            throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Error querying SKU details.");
        }
        for (String json : responseList) {
            // Any entry that fails to parse throws JSONException and ends the query with no
            // further details added.
            inv.addSkuDetails(new SkuDetails(json));
        }
    }

    /** The service may leave out RESPONSE_CODE when it is OK. */
    private static int getResponseCode(Bundle bundle) {
        return bundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData by the app's key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Null or empty data or signature fails at once, before any key work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is rebuilt from mSignatureBase64 on each call; bad Base64 or a malformed key
            // lands in the catch branches below and returns false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the exact JSON text, so checking must happen
            // before any parsing or reformatting.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Signature verification failed: " + e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Signature is not Base64: " + e);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java, so this branch is not expected; it is rethrown
            // unchecked rather than returned as false.
            throw new RuntimeException(e);
        }
        // Every caught failure except the encoding case ends here as false.
        return false;
    }
}
