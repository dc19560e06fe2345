/*
 * Copies a Purchase, its SkuDetails and a developer payload supplied by the caller into final
 * public fields. The constructor reads every value once and dereferences both purchase and sku, so
 * neither may be null.
 */
package com.telterel.cardreader.billing;

import java.util.Locale;

public class Payload {

    // Google Receipt Data
    public final String packageName;
    public final long purchaseTime;
    public final boolean autoRenewing;

    public final String developerPayload;

    // Purchase Data
    public final String productId;
    public final String purchaseToken;

    // SKU Details
    public final String currency;
    public final String amount;

    public Payload(Purchase purchase, SkuDetails sku, String developerPayload) {
        this.packageName = purchase.getPackageName();
        this.purchaseTime = purchase.getPurchaseTime();
        this.autoRenewing = purchase.isAutoRenewing();

        this.developerPayload = developerPayload;

        this.productId = purchase.getSku();
        this.purchaseToken = purchase.getToken();

        this.currency = sku.getCurrency();
        // Locale.US forces a dot as the decimal separator whatever the device locale, and %.2f
        // rounds to two places, so an amount of 4.5 becomes "4.50".
        this.amount = String.format(Locale.US, "%.2f", sku.getAmount());
    }
}
