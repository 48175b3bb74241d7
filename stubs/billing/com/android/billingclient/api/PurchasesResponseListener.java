package com.android.billingclient.api;

import java.util.List;

/** Part of the stand-in for Google Play billing (not served here); see BillingClient. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
