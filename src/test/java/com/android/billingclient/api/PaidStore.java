package com.android.billingclient.api;

import org.json.JSONException;

/** Test code only: makes the billing stand-in's store hold a purchase, so the app becomes paid. */
public final class PaidStore {
    private PaidStore() {
    }

    /** The names of the products whose purchase flow the store showed, in order. */
    public static java.util.List<String> flows() {
        return BillingClient.flows;
    }

    public static void buy(String productId, long purchaseTime) throws JSONException {
        BillingClient.purchases.add(new Purchase("{\"productIds\":[\"" + productId + "\"],\"purchaseTime\":" + purchaseTime
                + ",\"purchaseState\":1,\"purchaseToken\":\"token-" + productId + "\"}"));
    }
}
