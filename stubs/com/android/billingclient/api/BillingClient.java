// Stand-in for Play Billing's BillingClient, which no registry here serves. It answers as the store
// does for a user who has bought nothing: the connection is set up, product details are those a
// test registered with addSkuDetails (none otherwise), no purchase is found, and a billing flow
// buys nothing (its listener hears USER_CANCELED). Only a test's own addPurchase makes the user own
// a product: then queryPurchases lists it and its billing flow answers OK with it. Answers come on
// the main thread, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<SkuDetails> registeredSkuDetails = new ArrayList<>();
    private static final List<String> launchedSkus = new ArrayList<>();
    private static final List<String> ownedSkus = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /** Registers a product that the store offers, as a test sets it up. */
    public static void addSkuDetails(SkuDetails skuDetails) {
        registeredSkuDetails.add(skuDetails);
    }

    /** Makes the user own a product, as a test sets it up. */
    public static void addPurchase(String sku) {
        ownedSkus.add(sku);
    }

    /** The products whose billing flow was launched, oldest first. */
    public static List<String> getLaunchedSkus() {
        return new ArrayList<>(launchedSkus);
    }

    public static void reset() {
        registeredSkuDetails.clear();
        launchedSkus.clear();
        ownedSkus.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : registeredSkuDetails) {
            if (params.skusList.contains(skuDetails.getSku()) && skuDetails.getType().equals(params.skuType)) {
                found.add(skuDetails);
            }
        }
        handler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        launchedSkus.add(sku);
        if (ownedSkus.contains(sku)) {
            final List<Purchase> purchases = new ArrayList<>();
            purchases.add(new Purchase(sku));
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        } else {
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public List<Purchase> queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : ownedSkus) {
            purchases.add(new Purchase(sku));
        }
        return purchases;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
