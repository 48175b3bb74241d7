package com.android.billingclient.api;

/** Part of the stand-in for Google Play billing (not served here); see BillingClient. */
public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
