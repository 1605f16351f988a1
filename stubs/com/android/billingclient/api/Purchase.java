// Stand-in for Play Billing's Purchase, which no registry here serves. The stand-in client makes
// one only for a product that a test's own BillingClient.addPurchase says the user owns.
package com.android.billingclient.api;

public class Purchase {
    final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }
}
