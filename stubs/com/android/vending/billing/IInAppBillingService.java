/*
 * Stand-in for the interface of the Play Store's in-app billing service (version 3), which apps
 * compile from Google's AIDL file: only the calls the app's IabHelper makes. The Play Store is not
 * here, so there is no cross-process proxy; a binder of this type is used in the app's process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** 0 when the API version and item type ("inapp" or "subs") are supported for the package. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** Details of the SKUs in skusBundle's ITEM_ID_LIST, as JSON strings in DETAILS_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** A BUY_INTENT to start the store's purchase screen for the SKU, or a failing RESPONSE_CODE. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /** The owned items of the type: SKUs, signed purchase JSON and their signatures. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Uses up an owned "inapp" item, so it can be bought again. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /** Base of a service's binder; asInterface gives the service back from the bound binder. */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null for none (no billing service was bound). */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, while the AIDL-generated Stub wraps
            // it in a Proxy.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
