/*
 * Sells two subscriptions through the Play Billing library and records an owned subscription in
 * the application object. onCreate connects the BillingClient, and only a successful setup starts
 * the price query and the check for existing purchases. Prices arrive in onSkuDetailsResponse,
 * which keeps the detail list used by the two buttons. A click launches the purchase flow for the
 * matching entry, and the result comes back to onPurchasesUpdated. The connection is ended in
 * onStop.
 */
package com.gartavel.remotedelaycamera2;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends AppCompatActivity implements PurchasesUpdatedListener,
        SkuDetailsResponseListener {
    private BillingClient billingClient;

    private static final String TAG = "PurchaseMainActivity";
    private Button monthSubscriptionButton;
    private Button yearSubscriptionButton;
    /**
     * Set by onSkuDetailsResponse; the click listeners do nothing while it is null.
     */
    List<SkuDetails> mSkuDetailsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase_activity);

        monthSubscriptionButton = (Button) findViewById(R.id.month_subscription_button);
        yearSubscriptionButton = (Button) findViewById(R.id.year_subscription_button);

        monthSubscriptionButton.setOnClickListener(new MonthSubscriptionButtonListener());
        yearSubscriptionButton.setOnClickListener(new YearSubscriptionButtonListener());

        // setListener(this) routes every purchase update for this client to onPurchasesUpdated
        // below.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                if (response == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "接続確認:onBillingSetupFinished() response" + billingResult.getResponseCode());
                    retrieveSubscriptionItems();
                    getPurchasedSubscriptionItems();
                } else {
                    Log.i(TAG, "接続確認:onBillingSetupFinished() error code" + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        // A successful update with a purchase list sets the month flag once per purchase, whatever
        // SKU was bought, the year plan included. An empty list changes nothing, and cancellations
        // and other codes are ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                ((GlobalVariable) getApplication()).setPurchasedMonthSubscription(true);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

        } else {

        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult,
                                     List<SkuDetails> skuDetailsList) {
        // The list is stored before the response code is checked, so an error response also
        // replaces the list the buttons use.
        mSkuDetailsList = skuDetailsList;
        String sku;
        String price;

        // エラー処理
        int response = billingResult.getResponseCode();
        if (response != BillingClient.BillingResponseCode.OK) {
            // 何もせず終了
            return;
        }

        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                sku = skuDetails.getSku();
                price = skuDetails.getPrice();
                // Each known SKU puts the store's formatted price on its button; any other SKU is
                // skipped.
                if ("month_subscription".equals(sku)) {
                    monthSubscriptionButton.setText(price);
                } else if ("year_subscription".equals(sku)) {
                    yearSubscriptionButton.setText(price);
                }
            }
        }
    }

    /**
     * Requests details for the two subscription ids; the results are delivered to
     * onSkuDetailsResponse on this activity.
     */
    private void retrieveSubscriptionItems() {
        List<String> skuList = new ArrayList<>();
        skuList.add("month_subscription");
        skuList.add("year_subscription");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), this);
    }

    private void startBillingFlow(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // Opens the store's purchase screen; the outcome arrives in onPurchasesUpdated.
        billingClient.launchBillingFlow(this, params);
    }

    /**
     * When the subscription query result is not empty, the month flag is set, even if only the
     * year plan is owned.
     */
    private void getPurchasedSubscriptionItems() {
        if (!billingClient.queryPurchases(BillingClient.SkuType.SUBS).isEmpty()) {
            ((GlobalVariable) getApplication()).setPurchasedMonthSubscription(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        billingClient.endConnection();
    }

    /**
     * Starts the flow for the entry whose SKU is month_subscription; nothing happens until the
     * details have loaded.
     */
    private class MonthSubscriptionButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mSkuDetailsList == null) return;
            for (SkuDetails skuDetails : mSkuDetailsList) {
                if ("month_subscription".equals(skuDetails.getSku())) {
                    startBillingFlow(skuDetails);
                }
            }
        }
    }

    /**
     * Same as the month listener, but matches year_subscription.
     */
    private class YearSubscriptionButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mSkuDetailsList == null) return;
            for (SkuDetails skuDetails : mSkuDetailsList) {
                if ("year_subscription".equals(skuDetails.getSku())) {
                    startBillingFlow(skuDetails);
                }
            }
        }
    }

}
