package com.gartavel.remotedelaycamera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @After
    public void tearDown() {
        BillingClient.reset();
    }

    private boolean subscribed() {
        return ((GlobalVariable) RuntimeEnvironment.getApplication()).getPurchasedMonthSubscription();
    }

    private void registerProducts() throws Exception {
        BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"month_subscription\",\"type\":\"subs\",\"price\":\"$1.99\"}"));
        BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"year_subscription\",\"type\":\"subs\",\"price\":\"$19.99\"}"));
    }

    @Test
    public void pricesAppearAndATapLaunchesThatProductsFlow() throws Exception {
        registerProducts();
        // setup() runs the activity through to resumed, which queues the connection and
        // product-detail answers; idling the looper delivers them and fills in the button prices.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        Button month = activity.findViewById(R.id.month_subscription_button);
        Button year = activity.findViewById(R.id.year_subscription_button);
        assertEquals("$1.99", month.getText().toString());
        assertEquals("$19.99", year.getText().toString());

        year.performClick();
        month.performClick();
        ShadowLooper.idleMainLooper();
        // Both flows are recorded in tap order, and since neither product is owned they answer
        // USER_CANCELED, so the flag stays false.
        assertEquals(Arrays.asList("year_subscription", "month_subscription"), BillingClient.getLaunchedSkus());
        assertFalse(subscribed());

        // the store answers this flow paid
        BillingClient.addPurchase("month_subscription");
        // Now that the product is owned, this same flow answers OK with that purchase.
        month.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(subscribed());
    }

    @Test
    public void anOwnedSubscriptionIsFoundWhenTheScreenOpens() {
        // Owning the product before the screen opens lets queryPurchases list it when the activity
        // starts.
        BillingClient.addPurchase("year_subscription");
        Robolectric.buildActivity(PurchaseActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(subscribed());
    }

    @Test
    public void aTapBeforeTheDetailsArriveDoesNothing() throws Exception {
        registerProducts();
        // With the looper paused the posted answers stay queued, so the tap below comes before any
        // details arrive and the button still shows its string-resource label.
        ShadowLooper.pauseMainLooper();
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class).create();
        PurchaseActivity activity = controller.get();

        activity.findViewById(R.id.month_subscription_button).performClick();

        assertTrue(BillingClient.getLaunchedSkus().isEmpty());
        assertEquals(activity.getString(R.string.month_subscription),
                ((Button) activity.findViewById(R.id.month_subscription_button)).getText().toString());
        // Delivering the queued answers afterwards still buys nothing.
        ShadowLooper.idleMainLooper();
        assertFalse(subscribed());
    }
}
