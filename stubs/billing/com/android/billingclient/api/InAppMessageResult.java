package com.android.billingclient.api;

/** Part of the stand-in for Google Play billing (not served here): the outcome of showing in-app messages. */
public final class InAppMessageResult {
    private final int responseCode;

    InAppMessageResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
