/*
 * A connected flag, set by startConnection and cleared by endConnection, decides each result code.
 * The queries and the acknowledgement still do their work and deliver it when not connected; only
 * launchBillingFlow holds back its listener call then. Static lists share purchases and shown
 * flows across instances.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Google Play billing client (not served here; billing services are not
 * rebuilt). It connects at once, answers product details for the ids asked for from
 * catalogue.properties beside it, and holds no purchases, so the app stays unpaid: a purchase
 * flow ends without a purchase. Answers arrive on the main thread, as the real client's do.
 */
public final class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The store's purchases: empty, so unpaid. Package-private: only test code can add one. */
    static final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    /** The products of the purchase flows shown, in order. */
    static final List<String> flows = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    private BillingResult connectionResult() {
        return result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static Properties catalogue() {
        Properties catalogue = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.properties")) {
            catalogue.load(in);
        } catch (IOException | RuntimeException e) {
            catalogue.clear();
        }
        return catalogue;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        BillingResult result = connectionResult();
        Properties catalogue = catalogue();
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            String entry = catalogue.getProperty(purchase.getProducts().get(0), "");
            // A purchase counts for a type only when its first product's catalogue entry starts
            // with that type and a semicolon.
            if (entry.startsWith(params.productType + ";")) {
                found.add(purchase);
            }
        }
        handler.post(() -> responseListener.onQueryPurchasesResponse(result, found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        BillingResult result = connectionResult();
        Properties catalogue = catalogue();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            String[] entry = catalogue.getProperty(product.productId, "").split(";");
            // An entry needs exactly four fields: type, name, price and billing period.
            if (entry.length == 4 && entry[0].equals(product.productType)) {
                found.add(new ProductDetails(product.productId, entry[0], entry[1], entry[2], entry[3]));
            }
        }
        handler.post(() -> responseListener.onProductDetailsResponse(result, found));
    }

    /** The flow opens and the user leaves it without buying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = connectionResult();
        flows.add(params.productDetailsParamsList.get(0).productDetails.getName());
        if (listener != null && result.getResponseCode() == BillingResponseCode.OK) {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result;
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener responseListener) {
        handler.post(() -> responseListener.onInAppMessageResponse(new InAppMessageResult(BillingResponseCode.OK)));
        return connectionResult();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        BillingResult result = connectionResult();
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }
}
