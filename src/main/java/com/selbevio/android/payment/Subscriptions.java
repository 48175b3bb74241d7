/*
 * Connects to Google Play Billing to read subscriptions and turn them into an app-wide premium
 * flag. Static fields hold that flag and its details, written only through setPremiumInternal.
 * They are read by getPremium, and a local broadcast goes out whenever the flag flips. The
 * instance path runs init, then establishConnection, then fetchProducts, then recoverPurchases and
 * verifySubPurchase, and fetchProducts also starts an hourly re-check. The static helpers open
 * short-lived clients to launch a purchase or show in-app messages.
 */
package com.selbevio.android.payment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.screen.splash.SplashActivity;
import com.selbevio.android.utils.RunnableWithArg;
import com.selbevio.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Subscriptions {
    /**
     * Shared by every instance and the static helpers. When setPremiumInternal is the writer, true
     * always comes with non-null premium_data.
     */
    private static boolean is_premium;
    private static Map<String, String> premium_data;
    /**
     * Created by init. recoverPurchases, restorePurchases, fetchProducts and verifySubPurchase
     * dereference it, so init must run first.
     */
    private BillingClient billingClient = null;

    /**
     * Cache of product details filled by fetchProducts. restorePurchases treats null or empty as
     * an error, and getSubscriptionInfo only checks it for null.
     */
    List<ProductDetails> productDetailsList;

    /**
     * Ends the connection before showing the cannot-fetch toast, so every error path in the
     * purchase chain releases its client.
     */
    private static void closeAndError(Activity activity, BillingClient billingClient) {
        closeBillingClient(billingClient);
        Utils.toast(activity, MainApplication.Companion.getContext().getString(R.string.premium_cannot_fetch));
    }

    /**
     * endConnection failures are only logged, so error paths that call this keep going.
     */
    public static void closeBillingClient(BillingClient billingClient) {
        if (billingClient != null) {
            try {
                billingClient.endConnection();
            } catch (Exception e) {

                GoBackend.Log("PAYMENTS", e.toString());
            }
        }
    }

    /**
     * Uses a throwaway client whose purchase listener does nothing. It chains connect, then a
     * subscription purchase query, then a product details query, and each non-OK step closes the
     * client and shows a toast. Only the purchase query's response code decides whether to
     * continue. On success the client stays open and is handed to run together with the details,
     * so closing it is up to run.
     */
    public static void connectPlayStoreAndFetchThenRun(RunnableWithArg run, Activity activity) {
        final BillingClient billingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
                .setListener(
                        (billingResult, list) ->
                        {  /* nothing to purchase here*/
                        })
                .build();
        // A dropped connection is ignored here, so the chain simply stops without a toast.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult1) {
                if (billingResult1.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    closeAndError(activity, billingClient);
                } else {
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (billingResult2, list) -> {
                                if (billingResult2.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    closeAndError(activity, billingClient);
                                } else {
                                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                                    getProductsFromServer(products);
                                    // With no configured products this returns without a toast and
                                    // without closing the client.
                                    if (products.isEmpty()) {
                                        return;
                                    }
                                    QueryProductDetailsParams queryProductDetailsParams =
                                            QueryProductDetailsParams.newBuilder()
                                                    .setProductList(products)
                                                    .build();

                                    billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                                            (billingResult3, productDetailsList) -> {
                                                if (billingResult3.getResponseCode() != BillingClient.BillingResponseCode.OK
                                                        || productDetailsList == null) {
                                                    closeAndError(activity, billingClient);
                                                } else {
                                                    if (!productDetailsList.isEmpty()) {
                                                        // The array is passed as the whole varargs array,
                                                        // and the receiver reads index 0 as the client and
                                                        // index 1 as the details list.
                                                        Object[] args = {billingClient, productDetailsList};
                                                        run.run(args);
                                                    } else {
                                                        closeAndError(activity, billingClient);
                                                    }
                                                }
                                            }
                                    );
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * The caller's map is cleared and refilled only when premium is set and both maps are
     * non-null. Otherwise it is left as it was.
     */
    public static boolean getPremium(Map<String, String> info) {
        boolean premium = is_premium;
        if (premium && info != null && premium_data != null) {
            info.clear();
            info.putAll(premium_data);
        }

        return premium;
    }

    /**
     * Parses the startup value as comma-separated "id-TYPE" pairs. For example,
     * "gold-SUBS,coins-INAPP,x" yields gold as SUBS and coins as INAPP. "x" splits into one part
     * and is skipped, as is an id containing "-" (three parts) or any type other than SUBS or
     * INAPP. An empty value splits into [""] and adds nothing.
     */
    private static void getProductsFromServer(List<QueryProductDetailsParams.Product> results) {
        String configured_subscriptions = GoBackend.getValueStartup("vpn_subscriptions", "");
        String[] actual_subscriptions = configured_subscriptions.split(",");
        for (String s : actual_subscriptions) {
            String[] subscription_data = s.split("-");
            if (subscription_data.length != 2)
                continue;
            String type = null;
            switch (subscription_data[1]) {
                case "SUBS":
                    type = BillingClient.ProductType.SUBS;
                    break;

                case "INAPP":
                    type = BillingClient.ProductType.INAPP;
                    break;

                default:
                    continue;
            }
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(subscription_data[0])
                    .setProductType(type)
                    .build();
            results.add(product);
        }
    }

    /**
     * Returns a map with the formatted purchase date and the raw purchase JSON once a non-null
     * product id is found and the JSON is non-empty. Otherwise it returns null. The map's contents
     * come from the purchase itself, so the loop only serves to find a non-null id. A null result
     * later makes setPremiumInternal store false.
     */
    private static Map<String, String> getSubscriptionInfo(Purchase sub, List<ProductDetails> productDetailsList) {
        List<String> skus = sub.getProducts();
        if (skus == null || productDetailsList == null)
            return null;
        for (String sku : skus) {
            if (sku == null)
                continue;
            String json = sub.getOriginalJson();
            if (json != null && json.isEmpty() == false) {
                Map<String, String> map = new HashMap<>();

                Date PurchaseDate = new Date(sub.getPurchaseTime());
                // Going through Calendar gives back the same instant as PurchaseDate.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(PurchaseDate);
                Date date = calendar.getTime();
                // Date.toString is kept as the fallback when system resources, configuration or
                // locales are unavailable.
                String retrun_date = date.toString();
                Resources resources = Resources.getSystem();
                if (resources != null) {
                    Configuration config = resources.getConfiguration();
                    if (config != null) {
                        LocaleListCompat locales = ConfigurationCompat.getLocales(config);
                        if (locales != null) {
                            if (locales.isEmpty()) {
                                // With an empty locale list, uses a fixed day, short-month and
                                // four-digit-year pattern in the default locale.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                                retrun_date = sdf.format(date);
                            } else {
                                Locale locale = locales.get(0);
                                // Otherwise the date uses medium style in the first system locale.
                                DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale);
                                retrun_date = df.format(date);
                            }
                        }
                    }
                }
                map.put("purchased_date", retrun_date);
                map.put("play_store_payload", json);
                return map;
            }
        }

        return null;
    }

    /**
     * run_offer is used directly as an index into the fetched details list. An out-of-range value
     * makes get throw IndexOutOfBoundsException inside the callback.
     */
    public static void launchPurchaseFlow(Activity activity, int run_offer) {
        connectPlayStoreAndFetchThenRun(new RunnableWithArg() {
            @Override
            public void run() {
                BillingClient billingClient = (BillingClient) getArgs()[0];
                List<ProductDetails> productDetailsList = (List<ProductDetails>) getArgs()[1];
                ProductDetails productDetails = productDetailsList.get(run_offer);
                // A product without subscription offers, such as an INAPP product, takes the error
                // path.
                if (productDetails == null || productDetails.getSubscriptionOfferDetails() == null
                        || productDetails.getSubscriptionOfferDetails().isEmpty()) {
                    closeAndError(activity, billingClient);
                } else {
                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams =
                            ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                    .build());
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build();
                    billingClient.launchBillingFlow(activity, billingFlowParams);
                    closeBillingClient(billingClient);
                }
            }
        }, activity);
    }

    /**
     * Sends the enum ordinal under "result". restorePurchases sends only ERROR or
     * NOTHING_TO_RESTORE this way, and a successful restore is signalled through setPremium's
     * PREMIUM_CHANGED broadcast instead.
     */
    private void restorePurchaseResult(RestoreResult result) {
        Intent intent = new Intent("com.selbevio.android.RESTORE_PURCHASE_RESULT_SERVICE");
        intent.putExtra("result", result.ordinal());
        GoBackend.Log("PAYMENTS", "restore result: " + result);
        LocalBroadcastManager.getInstance(MainApplication.Companion.getContext()).sendBroadcast(intent);
    }

    /**
     * Delegates to the splash screen's binding. When that is null, the thrown exception is caught
     * and logged, so nothing reaches the caller.
     */
    public static void restorePurchasesGui() {
        try {
            if (SplashActivity.binding != null) {
                SplashActivity.binding.restorePurchases();
            } else
                throw new Exception("BaseActivity.binding == null");
        } catch (Exception e) {
            GoBackend.Log("splashtop", e.toString());
        }
    }

    /**
     * Broadcasts PREMIUM_CHANGED only when the flag flips. New details with an unchanged flag are
     * stored without notice.
     */
    static void setPremium(boolean set_premium, Map<String, String> info) {
        boolean did_change = setPremiumInternal(set_premium, info);
        if (did_change) {
            //send refresh
            Intent intent = new Intent("com.selbevio.android.PREMIUM_CHANGED_SERVICE");
            LocalBroadcastManager.getInstance(MainApplication.Companion.getContext()).sendBroadcast(intent);
        }
    }

    /**
     * A true request with null details is downgraded to false and logged. For example, previous
     * true with (true, null) stores false and returns true because the flag changed. The details
     * are stored even when the flag is false.
     */
    public static boolean setPremiumInternal(boolean is_premium_, Map<String, String> premium_data_) {
        boolean previous = is_premium;

        if (is_premium_) {
            if (premium_data_ == null) {
                GoBackend.Log("PAYMENTS", "FATAL error info == null and is_premium true");
                is_premium_ = false;
            }
        }
        GoBackend.Log("PAYMENTS", "set_premium: " + (is_premium_ ? "1" : "0"));
        premium_data = premium_data_;
        is_premium = is_premium_;

        boolean did_change = previous != is_premium_;

        return did_change;
    }

    /**
     * Returns the client at once, while connection and message display happen asynchronously.
     * Failed setup and all message responses are ignored, and nothing here ends the connection.
     */
    public static BillingClient waitForInAppMessages(Activity activity) {
        try {
            final BillingClient finalBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
                    .setListener((billingResult, list) -> {
                    })
                    .build();
            finalBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {

                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult1) {

                    if (billingResult1.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                    } else {

                        InAppMessageParams inAppMessageParams = InAppMessageParams
                                .newBuilder()
                                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                                .build();
                        finalBillingClient.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
                            @Override
                            public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                                if (inAppMessageResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                                } else {

                                }
                            }
                        });
                    }


                }
            });
            return finalBillingClient;
        } catch (Exception e) {
            GoBackend.Log("GoBackednd", e.toString());
            return null;
        }
    }

    /**
     * On disconnect, reconnects after 3000 ms. Each successful setup calls fetchProducts again.
     */
    void establishConnection() {
        GoBackend.Log("PAYMENTS", "establish");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult1) {
                GoBackend.Log("PAYMENTS", "finished");
                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    fetchProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Utils.delayedCall(new Runnable() {
                    @Override
                    public void run() {
                        establishConnection();
                    }
                }, 3000);
            }
        });
    }

    /**
     * Runs recoverPurchases immediately and then every 3,600,000 ms (one hour) on a new Timer
     * thread. Exceptions are caught because an uncaught one would cancel the Timer. Each call
     * creates an additional Timer.
     */
    void fetchPeriodically() {
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    recoverPurchases();
                } catch (Exception e) {
                    GoBackend.Log("GoBackend", e.toString());
                    e.printStackTrace();
                }
            }
        }, 0, 1000 * 60 * 60);
    }

    /**
     * Queries details for the configured products. On an OK, non-empty answer it replaces the
     * cache and re-checks purchases. The hourly re-check starts right after the query is issued,
     * whatever its answer, but not when no products are configured.
     */
    void fetchProducts() {
        GoBackend.Log("PAYMENTS", "fetch");
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        getProductsFromServer(products);
        if (products.isEmpty()) {
            return;
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList2) -> {
                    GoBackend.Log("PAYMENTS", billingResult.toString());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList2 != null) {
                        GoBackend.Log("PAYMENTS", billingResult.getDebugMessage());
                        if (!productDetailsList2.isEmpty()) {
                            GoBackend.Log("PAYMENTS", "size: " + String.valueOf(productDetailsList2.size()));
                            // Replaces the cache with a copy of the returned list.
                            productDetailsList = new ArrayList<>();
                            productDetailsList.addAll(productDetailsList2);
                            recoverPurchases();
                        } else {
                            GoBackend.Log("PAYMENTS", "empty product list");
                        }
                    }
                }
        );
        GoBackend.Log("PAYMENTS", "thread id1: " + String.valueOf(Thread.currentThread().getId()));
        fetchPeriodically();
    }

    /**
     * Ends any previous client and builds one on the application context. Its listener verifies
     * each purchase update and clears premium on an OK update with an empty list. Non-OK updates
     * leave the state unchanged.
     */
    public void init() {
        GoBackend.Log("PAYMENTS", "init");
        productDetailsList = new ArrayList<>();
        if (billingClient != null) {
            billingClient.endConnection();
        }
        billingClient = BillingClient.newBuilder(MainApplication.Companion.getContext()).enablePendingPurchases()
                .setListener((billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        if (!list.isEmpty()) {
                            for (Purchase sub : list) {
                                verifySubPurchase(sub);
                            }
                        } else {
                            setPremium(false, null);
                        }
                    }
                })
                .build();
        establishConnection();
    }

    /**
     * Same handling as init's listener. An OK query with no subscriptions clears premium, while a
     * failed query or null list keeps the current flag.
     */
    public void recoverPurchases() {
        GoBackend.Log("PAYMENTS", "recover");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        if (!list.isEmpty()) {
                            for (Purchase sub : list) {
                                GoBackend.Log("PAYMENTS", "verify subpurchase");
                                verifySubPurchase(sub);
                            }
                        } else {
                            setPremium(false, null);
                        }
                    }
                }
        );
    }

    /**
     * ERROR is sent when the query fails or no product details are cached yet. NOTHING_TO_RESTORE
     * is sent when there are no subscriptions or none is in the PURCHASED state. Otherwise the
     * first PURCHASED subscription sets premium and no restore result is sent.
     */
    public void restorePurchases() {
        GoBackend.Log("GoBackend", "restorePurchases()");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        restorePurchaseResult(RestoreResult.ERROR);
                    } else {
                        if (productDetailsList == null || productDetailsList.isEmpty()) {
                            restorePurchaseResult(RestoreResult.ERROR);
                            return;
                        }
                        if (list == null || list.isEmpty()) {
                            restorePurchaseResult(RestoreResult.NOTHING_TO_RESTORE);
                            return;
                        }
                        boolean success = false;
                        for (Purchase sub : list) {
                            if (sub.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                success = true;
                                GoBackend.Log("GoBackend", "restorePurchases() setPremium true");
                                // Stops at the first PURCHASED subscription; later ones are not
                                // examined.
                                setPremium(true, getSubscriptionInfo(sub, productDetailsList));
                                break;
                            }
                        }
                        if (!success) {
                            restorePurchaseResult(RestoreResult.NOTHING_TO_RESTORE);
                        }
                    }
                }
        );
    }

    /**
     * An unacknowledged purchase is acknowledged first, and premium is set only after an OK
     * acknowledgement of a PURCHASED purchase. Timeout, disconnected and unavailable responses
     * repeat the whole step at once, with no delay or limit. Other errors leave premium unchanged.
     * Already acknowledged purchases set premium directly when PURCHASED, and pending ones are
     * ignored.
     */
    void verifySubPurchase(Purchase purchases) {

        if (!purchases.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchases.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                int response = billingResult.getResponseCode();
                if (response == BillingClient.BillingResponseCode.OK) {
                    if (purchases.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        setPremium(true, getSubscriptionInfo(purchases, productDetailsList));
                    }
                } else if (response == BillingClient.BillingResponseCode.SERVICE_TIMEOUT
                        || response == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                        || response == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    verifySubPurchase(purchases);
                }
            });
        } else {

            if (purchases.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                GoBackend.Log("PAYMENTS", "thread id2: " + String.valueOf(Thread.currentThread().getId()));
                setPremium(true, getSubscriptionInfo(purchases, productDetailsList));
            }

        }
    }

    /**
     * Receivers decode the broadcast ordinal, so reordering these constants changes what they
     * read.
     */
    public enum RestoreResult {
        NOTHING_TO_RESTORE,
        ERROR
    }
}
