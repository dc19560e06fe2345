/*
 * Pairs a Payload with a "android" type tag. The subscription flag is transient, so Java
 * serialization leaves it out.
 */
package com.telterel.cardreader.billing;

public class PurchaseDetails {

    public String type = "android";
    public Payload payload;
    public final transient boolean isSubscription;

    public PurchaseDetails(Payload payload, boolean isSubscription) {
        this.payload = payload;
        this.isSubscription = isSubscription;
    }
}
