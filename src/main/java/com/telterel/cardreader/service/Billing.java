/*
 * Wraps an in-app billing helper for three products: two consumable card packs and one yearly
 * subscription. init creates the helper with the saved token and, once setup succeeds, notifies
 * the listener and queries inventory for all three SKUs. Purchases go through buy, whose finish
 * callback syncs every owned SKU with the server via syncAndConsumePurchases. After the sync, a
 * subscription refreshes account info, while a pack is consumed and then the account detail is
 * refreshed. init must run before any call that uses mHelper, and teardown releases it.
 */
package com.telterel.cardreader.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telterel.addressbook.api.entity.account.AccountDetail;
import com.telterel.cardreader.AccountInfoAsyncTask;
import com.telterel.cardreader.billing.IabException;
import com.telterel.cardreader.billing.IabHelper;
import com.telterel.cardreader.billing.IabResult;
import com.telterel.cardreader.billing.Inventory;
import com.telterel.cardreader.billing.Payload;
import com.telterel.cardreader.billing.Purchase;
import com.telterel.cardreader.billing.PurchaseDetails;
import com.telterel.cardreader.billing.SkuDetails;
import com.telterel.cardreader.utils.PurchaseAsyncTask;
import com.telterel.cardreader.utils.UpdateAccountDetailAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes a simplified API wrapper over IabHelper, as well as providing
 * a way of synchronizing purchases with the server. Note that purchases must be finished
 * on the client first, then synched and consumed (if applicable).
 */
public class Billing {
    private static final String TAG = "FullContact/Billing";

    /**
     * Every SKU the class queries and syncs, filled in the constructor; mSubSkus holds the subset
     * treated as subscriptions, so a SKU added only to mAllSkus is consumed after syncing.
     */
    private ArrayList<String> mAllSkus = new ArrayList<String>();
    private ArrayList<String> mSubSkus = new ArrayList<String>();
    private IabHelper mHelper;
    /**
     * Token saved by init and passed to each purchase flow as its last argument.
     */
    private String mToken;

    public static final String SKU_50_CARDS = "50pack";
    public static final String SKU_500_CARDS = "500pack";
    public static final String SKU_YEARLY = "annual_subscription_99.99";

    /**
     * Key string handed to the IabHelper constructor in init.
     */
    private static final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg+/XpmJ7aJlWcfqp6vjud17iR0QspgUL54UvifFdQoYAd7dtMt6BWizv9fGbaVnJsRll2xnmBh5YtFFRRe7WdUbUF/hfOqKyqyeBWDt9PjwTsQnroFVDrlMjLNXOpZ3mQZeuR2zzCHW1UwMFhzBYRyK8Io3puvfW2VE8BDkj9ZVziWXLixu+xS42BU2IvI4ncnD91KlkQ0/PRQZcXXlCZOnj6R/EQZQWDMf7h/SyHKlt6IWue3L6ZPKOVM9PGOAo3q3BYz66EzFolbJ0wIUU+rfDYM0WepLi25X3SXfbjMsQ/Z4DgvqzqWCoLulAJAsjhCnjsv54YgtBLCnuybrviwIDAQAB";

    /**
     * Request codes separate consumable and subscription flows; results carrying them come back
     * through handleActivityResult.
     */
    public static final int REQUEST_CODE_CONSUMABLE = 10001;
    public static final int REQUEST_CODE_SUBSCRIPTION = 10002;

    /**
     * Causes passed to PurchaseListener.onFailure: 1 when the store purchase fails, 2 when the
     * inventory query or server sync fails.
     */
    public static final int FAIL_CAUSE_PURCHASING = 1;
    public static final int FAIL_CAUSE_SYNCING = 2;

    public Billing() {
        mAllSkus.add(SKU_50_CARDS);
        mAllSkus.add(SKU_500_CARDS);
        mAllSkus.add(SKU_YEARLY);
        mSubSkus.add(SKU_YEARLY);
    }

    /**
     * A setup failure is only logged, and no listener callback fires. On success onInitCompleted
     * runs before the inventory query starts, and because InitListener is an InventoryListener the
     * same object later gets onInventory or onInventoryFail.
     */
    public void init(final Context ctx, final String token, final InitListener listener) {
        Log.d(TAG, String.format("initialize: token=%s", token));
        mToken = token;
        mHelper = new IabHelper(ctx, KEY);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.w(TAG, "Cannot setup IAB: " + result);
                }
                else {
                    Log.d(TAG, "Initialized IAB, querying inventory");
                    if (listener != null) {
                        listener.onInitCompleted();
                    }
                    downloadExistingInventory(listener);
                }
            }
        });
    }

    /**
     * Nulling mHelper after dispose makes a second call do nothing.
     */
    public void teardown() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    public void buy50Cards(Activity act, final PurchaseListener listener) {
        buy(act, listener, SKU_50_CARDS, REQUEST_CODE_CONSUMABLE, false);
    }

    public void buy500Cards(Activity act, final PurchaseListener listener) {
        buy(act, listener, SKU_500_CARDS, REQUEST_CODE_CONSUMABLE, false);
    }

    public void buyYearly(Activity act, final PurchaseListener listener) {
        buy(act, listener, SKU_YEARLY, REQUEST_CODE_SUBSCRIPTION, true);
    }

    /**
     * Builds the finish callback first, then launches the subscription or one-time flow; with a
     * null listener the result is only logged.
     */
    private void buy(final Activity act, final PurchaseListener listener, final String sku, int requestCode, boolean isSubscription) {
        Log.d(TAG, "starting purchase flow");
        final IabHelper.OnIabPurchaseFinishedListener finished = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, final Purchase p) {
                Log.d(TAG, String.format("purchase finished: result=%s; p=%s", result, p));
                if (listener != null) {
                    if (result.isSuccess()) {
                        // syncAndConsumePurchases runs before onPurchased, and when it finds
                        // nothing to sync it calls onSuccess at once, so onSuccess can arrive
                        // before onPurchased.
                        syncAndConsumePurchases(act, listener);
                        listener.onPurchased(p);
                    }
                    else {
                        listener.onFailure(FAIL_CAUSE_PURCHASING);
                    }
                }
            }
        };

        try {
            if (isSubscription) {
                mHelper.launchSubscriptionPurchaseFlow(act, sku, requestCode, finished, mToken);
            }
            else {
                mHelper.launchPurchaseFlow(act, sku, requestCode, finished, mToken);
            }
        }
        catch (IllegalStateException e) {
        }
    }

    /**
     * Sync the purchases with the server and mark as consumed (if applicable)
     */
    public void syncAndConsumePurchases(final Activity act, final PurchaseListener purchaseListener) {
        // Queries owned purchases directly from the helper; if this throws IabException, i stays
        // null, no SKU qualifies and the method ends by reporting onSuccess.
        Inventory i = null;
        try {
            i = mHelper.queryInventory(true, null);
        } catch (IabException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            purchaseListener.onFailure(FAIL_CAUSE_SYNCING);
        }

        // Counts SKUs handed to the server; each one starts its own PurchaseAsyncTask, so with two
        // owned SKUs the listener can receive two results, one per task.
        int purchasesToSync = 0;
        for (String sku : mAllSkus) {
            if (i != null && i.hasPurchase(sku)) { // sync purchases only
                purchasesToSync++;
                final Purchase purchase = i.getPurchase(sku);
                SkuDetails skuDetails = i.getSkuDetails(sku);

                // The payload pairs the purchase with its store details and developer payload, and
                // the subscription flag picks the branch taken in onSuccess below.
                Payload payload = new Payload(purchase, skuDetails, purchase.getDeveloperPayload());
                final PurchaseDetails purchaseDetails = new PurchaseDetails(payload, isSubscription(sku));
                new PurchaseAsyncTask(act) {
                    @Override
                    protected void onSuccess() {
                        // synced with the server; subscriptions refresh the account, others get consumed
                        if (purchaseDetails.isSubscription) {
                            // onSuccess is held back until this account refresh reaches
                            // onPostExecute.
                            new AccountInfoAsyncTask(act) {
                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    purchaseListener.onSuccess();
                                }
                            }.execute();
                        }
                        else {
                            // Consumption starts only after the server accepted the purchase, and
                            // the account detail is refreshed whatever result the consume returns,
                            // since onConsumeFinished does not check it.
                            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    new UpdateAccountDetailAsyncTask(act) {
                                        @Override
                                        protected void onAccountDetailReceived(AccountDetail accountDetail) {
                                            super.onAccountDetailReceived(accountDetail);
                                            purchaseListener.onSuccess();
                                        }
                                    }.execute();
                                }
                            });
                        }
                    }

                    @Override
                    protected void onFailure() {
                        purchaseListener.onFailure(FAIL_CAUSE_SYNCING);
                    }
                }.execute(purchaseDetails);
            }
        }

        // nothing of our stuff to sync
        if (purchasesToSync == 0) {
            // Only reached with a count of zero; otherwise the started tasks report the outcome.
            purchaseListener.onSuccess();
        }
    }

    /**
     * A SKU counts as a subscription only if listed in mSubSkus, which holds SKU_YEARLY alone.
     */
    public boolean isSubscription(String sku) {
        return mSubSkus.contains(sku);
    }

    /**
     * Collects results in mAllSkus order; a SKU without details or without a purchase is simply
     * left out of that list, so either list may be empty.
     */
    public void downloadExistingInventory(final InventoryListener listener) {
        final IabHelper.QueryInventoryFinishedListener queryFinished = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isSuccess()) {
                    Log.d(TAG, "Got inventory");
                    ArrayList<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
                    ArrayList<Purchase> purchases = new ArrayList<Purchase>();
                    for (String s : mAllSkus) {
                        if (inventory.hasDetails(s))
                            skuDetails.add(inventory.getSkuDetails(s));
                        if (inventory.hasPurchase(s))
                            purchases.add(inventory.getPurchase(s));
                    }
                    if (listener != null) {
                        listener.onInventory(skuDetails, purchases);
                    }
                }
                else {
                    if (listener != null) {
                        listener.onInventoryFail();
                    }
                    Log.w(TAG, "Failed to get inventory: " + result);
                }
            }
        };

        mHelper.queryInventoryAsync(true, mAllSkus, queryFinished);
    }

    /**
     * Passes activity results to the helper, which is how flows launched by buy reach their finish
     * callback; init must have run first.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every callback has an empty default, so callers override only the ones they need.
     */
    public static class PurchaseListener {
        public void onPurchased(Purchase p) {}
        public void onFailure(final int failCause) {}
        public void onSuccess() {}
    }

    public static class InventoryListener {
        public void onInventory(List<SkuDetails> skuDetails, List<Purchase> purchases) {}
        public void onInventoryFail() {}
    }

    /**
     * Extending InventoryListener lets init pass the same object on to downloadExistingInventory.
     */
    public static class InitListener extends InventoryListener {
        public void onInitCompleted() {}
    }
}
