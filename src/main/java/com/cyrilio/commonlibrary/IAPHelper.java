/*
 * Wraps one BillingClient for the given in-app product ids and forwards its answers to an
 * IAPHelperListener. The constructor builds the client with this object as its purchase listener
 * and starts connecting. Once setup reports OK, it fetches product details and runs a purchase
 * query if getPurchasedItems was called before the connection was ready. getPurchasedItems answers
 * at once when the client is connected and otherwise sets purchasesWanted, so the setup callback
 * runs the query instead. launchBillingFLow opens the purchase screen, its results arrive through
 * onPurchasesUpdated, and endConnection closes the client.
 */
package com.cyrilio.commonlibrary;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashMap;
import java.util.List;

/** Talks to the billing client for the in-app products skuIds and reports to an IAPHelperListener. */
public class IAPHelper implements PurchasesUpdatedListener {

    private final Activity activity;
    private final IAPHelperListener listener;
    private final List<String> skuIds;
    private final BillingClient billingClient;
    // A purchase query asked for before the connection was up; it runs once it is.
    private boolean purchasesWanted;

    public IAPHelper(Activity activity, IAPHelperListener listener, List<String> skuIds) {
        this.activity = activity;
        this.listener = listener;
        this.skuIds = skuIds;
        // Passing this to setListener is what routes purchase results into onPurchasesUpdated
        // below.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // When setup fails, nothing is queried, a pending purchasesWanted stays set, and
                // no retry is made here.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                querySkuDetails();
                if (purchasesWanted) getPurchasedItems();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // isReady() is false now: getPurchasedItems waits for the next connection.
            }
        });
    }

    private void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A failed answer or a null list gives the listener no callback at all.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) return;
                HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    // Keyed by product id; if an id came back twice, the last entry would win.
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
                listener.onSkuListResponse(skuDetailsMap);
            }
        });
    }

    /** Hands the owned in-app purchases to onPurchasehistoryResponse. */
    public void getPurchasedItems() {
        if (!billingClient.isReady()) {
            purchasesWanted = true;
            return;
        }
        // Cleared before the query so that a later setup callback does not run it a second time.
        purchasesWanted = false;
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only an OK result reaches the listener; on any other code the caller hears nothing.
            listener.onPurchasehistoryResponse(result.getPurchasesList());
        }
    }

    public void launchBillingFLow(SkuDetails skuDetails) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancel and error codes are dropped. Each purchase in an OK batch is passed on
        // separately, in list order.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
        for (Purchase purchase : purchases) {
            listener.onPurchaseCompleted(purchase);
        }
    }

    public void endConnection() {
        billingClient.endConnection();
    }
}
