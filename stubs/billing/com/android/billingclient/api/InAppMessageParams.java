package com.android.billingclient.api;

/** Part of the stand-in for Google Play billing (not served here); see BillingClient. */
public final class InAppMessageParams {
    public interface InAppMessageCategoryId {
        int TRANSACTIONAL = 2;
    }

    private InAppMessageParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder addInAppMessageCategoryToShow(int category) {
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams();
        }
    }
}
