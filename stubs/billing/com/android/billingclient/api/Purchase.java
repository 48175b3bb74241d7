/*
 * The constructor throws JSONException when productIds, purchaseTime, purchaseState or
 * purchaseToken is missing; acknowledged defaults to false.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for Google Play billing (not served here): a purchase, read from its JSON.
 * The stand-in store holds none; only test code can create one.
 */
public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String originalJson;
    private final List<String> products = new ArrayList<>();
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String originalJson) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        JSONArray ids = json.getJSONArray("productIds");
        for (int i = 0; i < ids.length(); i++) {
            products.add(ids.getString(i));
        }
        purchaseTime = json.getLong("purchaseTime");
        purchaseState = json.getInt("purchaseState");
        purchaseToken = json.getString("purchaseToken");
        acknowledged = json.optBoolean("acknowledged", false);
    }

    public List<String> getProducts() {
        return products;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
