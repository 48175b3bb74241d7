/*
 * The offer token is the product id with -offer appended, e.g. selbevio_premium_1m gives
 * selbevio_premium_1m-offer; any type other than subs gets null offers.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Part of the stand-in for Google Play billing (not served here): a product of the stand-in's
 * catalogue (catalogue.properties), with one offer of one pricing phase for a subscription.
 */
public final class ProductDetails {
    private final String name;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String productType, String name, String formattedPrice, String billingPeriod) {
        this.name = name;
        this.offers = BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(productId + "-offer",
                        new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice, billingPeriod)))))
                : null;
    }

    public String getName() {
        return name;
    }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final String billingPeriod;

        PricingPhase(String formattedPrice, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        /** ISO 8601 period, such as P1M. */
        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
